/*
 * Base for login fragments that run an SDK action. A next action first calls prepareSdkAction to
 * update the UI and then completeSdkAction, and an SDK failure callback leads to onSdkFailure.
 * Both paths return early unless the fragment is attached to an activity, so subclasses do not
 * touch views or resources after detaching. getErrorMessage turns an SDKStatusCode into a
 * localized message.
 */
package com.lanrilor.login.ui.enrollment;

import android.widget.TextView;

import com.lanrilor.core.AppResources;
import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.simplifiedenrollment.views.AWInputField;

/**
 * Common base class for login screen fragments facilitating most of the common SDK interaction.
 */
public abstract class SdkStatusFragment extends BrandedFragment
    implements AWSdkContextOps.ResultCallback, AWInputField.OnNextActionListener
{
    /**
     * Prepares the UI for triggering an SDK action
     */
    protected abstract void prepareSdkAction();

    /**
     * Called to perform an SDK action
     */
    protected abstract void completeSdkAction();

    /**
     * Called when an SDK action fails
     */
    protected abstract void onSdkFailure();

    /**
     * @return True if the fragment is alive and ready to receive results from the SDK
     */
    protected boolean isFragmentReady()
    {
        // Callbacks can arrive after the fragment has left its activity, and this check lets them
        // be dropped.
        return getActivity() != null && isAdded();
    }

    /**
     * Ten status codes have their own text, and every other code maps to unknown_error. The method
     * uses getString, so call it only while the fragment is attached.
     */
    protected String getErrorMessage(SDKStatusCode status)
    {
        String message;
        switch (status)
        {
            case SDK_CONTEXT_NO_NETWORK:
                message = getString(AppResources.ComplianceErrorCodes.no_network);
                break;

            case SDK_SERVER_COMMUNICATION_FAILED:
                message = getString(AppResources.ComplianceErrorCodes.server_communication_failed);
                break;

            case SDK_AUTH_ENDPOINT_INVALID_CREDS:
                message = getString(AppResources.ComplianceErrorCodes.invalid_credentials);
                break;

            case SDK_AUTH_ENDPOINT_ACCOUNT_LOCKED:
                message = getString(AppResources.ComplianceErrorCodes.account_locked);
                break;

            case SDK_AUTH_ENDPOINT_INACTIVE_ACCOUNT:
                message = getString(AppResources.ComplianceErrorCodes.inactive_account);
                break;

            case SDK_AUTH_ENDPOINT_DEVICE_NOT_MDM_ENROLLED:
                message = getString(AppResources.ComplianceErrorCodes.device_not_enrolled);
                break;

            case SDK_AUTH_ENDPOINT_INVALID_TOKEN:
                message = getString(AppResources.ComplianceErrorCodes.invalid_token);
                break;

            case SDK_AUTH_ENDPOINT_DEVICE_NOT_FOUND:
                message = getString(AppResources.ComplianceErrorCodes.device_not_found);
                break;

            case SDK_AUTH_ENDPOINT_CONFIGURATION_ERROR:
                message = getString(AppResources.ComplianceErrorCodes.configuration_error);
                break;

            case SDK_CERT_PINNING_FAILED:
                message = getString(AppResources.ComplianceErrorCodes.cert_pinning_failed);
                break;

            default:
                message = getString(AppResources.ComplianceErrorCodes.unknown_error);
                break;

        }

        return message;
    }

    @Override
    public void onNextAction(TextView source)
    {
        // Ignores the action when the fragment is not attached, so neither abstract step runs.
        if (!isFragmentReady())
        {
            return;
        }

        // Update the UI
        prepareSdkAction();
        // Perform the SDK action
        completeSdkAction();
    }

    @Override
    public void onFailure(LanriLorSDKException exception)
    {
        if (!isFragmentReady())
        {
            return;
        }

        // The exception is not passed on, so subclasses learn only that the action failed.
        onSdkFailure();
    }
}
