/*
 * Shows a waiting message and, in onActivityCreated, picks one of three paths: if the state is
 * locked with a rotation pending, a rotation check runs on a task queue; if unlocked, a fragment
 * is chosen by auth type; otherwise the fragment comes from the fragment_type argument. The
 * background result either finishes the activity with RESULT_OK, restarts into the resolved
 * fragment while keeping the silent-rotation flag, or hands off to the token handler. The fragment
 * type is cached in a field so later lookups still work when the arguments lack it. Request codes
 * 8 and 9 returned to onActivityResult start the background check again.
 */
package com.lanrilor.workspace.ui.fragment.securepin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.task.TaskCallback;
import com.lanrilor.task.TaskQueueManager;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.R;
import com.lanrilor.workspace.state.ApplicationStateManager;
import com.lanrilor.workspace.state.key.rotation.RequestAndRotateTokenHandler;
import com.lanrilor.workspace.state.launch.StateListener;
import com.lanrilor.workspace.ui.activity.securepin.SecurePinInterface;

import java.util.concurrent.Callable;

/**
 * Shows a waiting message while it looks for the token. If the app is locked and a rotation is
 * pending, the token is requested in the background; otherwise it redirects to the fitting
 * secure pin fragment.
 */
public class SecurePinPreProcessingFragment extends Fragment {

    /**
     * -1 until a non -1 fragment_type argument is read; then holds that last value.
     */
    private int fragmentType = -1;
    private RequestAndRotateTokenHandler tokenProvider;
    /**
     * Read just before the background fetch so restartFragment can pass it on.
     */
    private boolean silentRotation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps the token handler and cached type alive across
        // configuration changes while the background check runs.
        setRetainInstance(true);

        return inflater.inflate(R.layout.fragment_secure_pin_pre_processing, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView userMessage = (TextView) getActivity().findViewById(R.id.secure_pin_user_message);
        userMessage.setText(R.string.look_for_token);

        // Called only to fill the fragmentType cache; its result is not used here.
        readFragmentType();
        if (ApplicationStateManager.getInstance().isLocked() &&
                ApplicationStateManager.getInstance().isRotationPending((Context) WorkspaceApp.getAppInstance())) {
            fetchTokenInBackground();
        } else if(!ApplicationStateManager.getInstance().isLocked()) {
            showFragmentForAuthType();
        } else {
            showFragment(resolveFragmentId());
        }
    }

    private void showFragmentForAuthType() {
        // Null metadata falls back to the argument-based fragment; authType 2 opens the password
        // fragment and any other value the passcode fragment.
        if (ApplicationStateManager.getInstance().getAuthMetaData() == null) {
            showFragment(resolveFragmentId());
        } else {
            switch (ApplicationStateManager.getInstance().getAuthMetaData().authType) {
                case 2:
                    showFragment(SecurePinInterface.SecurePinFragmentID.FRAGMENT_ENTER_PASSWORD);
                    break;
                default:
                    showFragment(SecurePinInterface.SecurePinFragmentID.FRAGMENT_ENTER_PASSCODE);
                    break;
            }
        }
    }

    private void fetchTokenInBackground() {
        // Without a context nothing is started, since both the handler and the check need the
        // application context.
        if (getContext() != null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                silentRotation = arguments.getBoolean("perform_silent_rotation", false);
            }
            // The listener ignores state changes; outcomes arrive through the task callback
            // instead.
            tokenProvider = new RequestAndRotateTokenHandler(getContext() .getApplicationContext(), new StateListener() {
                @Override
                public void onStateChanged(int newState) {
                    //Nothing needs to happen here
                }
            });
            // The check runs on the queue named "PreProcessingFragmentQueue", and its Integer
            // result is delivered to onSuccess.
            TaskQueueManager.getInstance().submit("PreProcessingFragmentQueue", new Callable() {
                @Override
                public Object call() throws Exception {
                    return callRotationCheck();
                }

                public Integer callRotationCheck() throws Exception {
                    return tokenProvider.checkRotationToUserPinNeeded(getContext() .getApplicationContext());
                }
            }).addCallback(new TaskCallback<Integer>() {
                @Override
                public void onFailure(Exception exception) {
                    //Something failed so restart process.
                    restartFragment();
                }

                @Override
                public void onSuccess(Integer integer) {
                    Logger.debug("SecurePinPreProcessingFragment", "RequestTokenFromChannel callable result " + integer);
                    // 0 finishes the activity, 1 restarts, 3 retries or hands off; any other value
                    // does nothing, while an exception restarts.
                    switch (integer) {
                        case 0:
                            Logger.debug("SecurePinPreProcessingFragment", "Token Fetch successful");
                            finishWithResult();
                            break;
                        case 1:
                            restartFragment();
                            break;
                        case 3:
                            retryOrProceed();
                            break;
                    }
                }
            });

        }
    }

    /**
     * The new fragment's bundle carries only the silent-rotation flag; the target comes from the
     * cached type.
     */
    private void restartFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("perform_silent_rotation", silentRotation);
        showFragment(resolveFragmentId(), bundle);
    }

    /**
     * Reports RESULT_OK with an empty intent and showErrorCount(-1), then finishes; does nothing
     * if detached.
     */
    private void finishWithResult() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent());
            ((SecurePinInterface) activity).showErrorCount(-1);
            activity.finish();
        }
    }

    private void showFragment(SecurePinInterface.SecurePinFragmentID fragmentID) {
        showFragment(fragmentID, null);
    }

    /**
     * A detached fragment makes this a no-op.
     */
    private void showFragment(SecurePinInterface.SecurePinFragmentID fragmentID, Bundle bundle) {
        SecurePinInterface activity = (SecurePinInterface) getActivity();
        if (activity != null) {
            activity.replaceFragment(fragmentID, bundle);
        }
    }

    /**
     * Maps types 0–4, 6 and 7; 5, -1 (no type ever read) and any other value throw
     * IllegalArgumentException.
     */
    private SecurePinInterface.SecurePinFragmentID resolveFragmentId() {
        int type = readFragmentType();
        SecurePinInterface.SecurePinFragmentID id;

        switch (type) {
            case 0:
                id = SecurePinInterface.SecurePinFragmentID.FRAGMENT_CREATE_PASSWORD;
                break;
            case 1:
                id = SecurePinInterface.SecurePinFragmentID.FRAGMENT_ENTER_PASSCODE;
                break;
            case 2:
                id = SecurePinInterface.SecurePinFragmentID.FRAGMENT_FORGOT_PASSCODE;
                break;
            case 3:
                id = SecurePinInterface.SecurePinFragmentID.FRAGMENT_SHOW_MESSAGE;
                break;
            case 4:
                id = SecurePinInterface.SecurePinFragmentID.FRAGMENT_CREATE_SSO_PASSCODE;
                break;
            case 6:
                id = SecurePinInterface.SecurePinFragmentID.FRAGMENT_ENTER_PASSWORD;
                break;
            case 7:
                id = SecurePinInterface.SecurePinFragmentID.FRAGMENT_ENTER_SSO_PASSCODE_AND_CREATE_TOKEN;
                break;
            default:
                throw new IllegalArgumentException("getSecurePinFragmentInstance failed " + type);
        }

        return id;
    }

    /**
     * A present, non -1 argument wins and is cached: with fragment_type 2 this returns 2, and if a
     * later bundle lacks the key it still returns 2.
     */
    private int readFragmentType() {
        Bundle arguments = getArguments();
        int localFragmentType;

        if (arguments == null) {

            localFragmentType = fragmentType;
        } else {

            localFragmentType = arguments.getInt("fragment_type", -1);

            if (localFragmentType == -1) {
                localFragmentType = fragmentType;
            } else {
                fragmentType = localFragmentType;
            }
        }

        return localFragmentType;
    }

    /**
     * If a token has already been requested, init proceeds with it; otherwise the remote app is
     * involved with a type-based request code and the handler's source package.
     */
    private void retryOrProceed() {
        if (tokenProvider != null) {
            if (RequestAndRotateTokenHandler.hasRequestedToken()) {
                tokenProvider.performInitWithRequestedToken();
            } else {
                tokenProvider.handleRemoteAppResult(getActivity(), getRequestCodeForFragment(), tokenProvider.getSourcePackage());
            }
        }
    }

    /**
     * Type 0 gives 8, types 4 and 7 give 9, and any other type throws.
     */
    private int getRequestCodeForFragment() {
        int type = readFragmentType();
        int request_code;

        switch (type) {
            case 0:
                request_code = 8;
                break;
            case 4:
            case 7:
                request_code = 9;
                break;
            default:
                throw new IllegalArgumentException("getSecurePinFragmentInstance failed " + type);
        }

        return request_code;
    }

    /**
     * Results for 8 and 9 start the background check again whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 8:
            case 9:
                fetchTokenInBackground();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
