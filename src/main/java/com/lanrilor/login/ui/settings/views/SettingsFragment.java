/*
 * Hosts the settings screen and swaps child fragments inside it, with a two-pane layout on tablets
 * and a single pane on phones. On a fresh start it places the category list in the main container
 * and, on tablets, a placeholder in the detail container. A header click shows the named fragment
 * class in the detail container on tablets or over the list in the main container on phones,
 * clearing the child back stack first. On phones the toolbar title follows the visible fragment,
 * and after a saved state the top back-stack entry is taken as current instead of rebuilding.
 */
package com.lanrilor.login.ui.settings.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.AvailableAppSettingDetails;
import com.lanrilor.login.ui.settings.EmptySelectionDefaultFragment;
import com.lanrilor.login.ui.settings.SettingsHeaderListener;
import com.lanrilor.login.ui.settings.SettingsTitleProvider;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.util.DeviceUtil;

/**
 * Adaptive fragment for both tablet and phone.
 * This fragment handle swapping of child fragments.
 */
public class SettingsFragment extends Fragment implements SettingsHeaderListener {

    private Fragment currentFragment;
    private boolean isTablet;

    /**
     * Written on every save; its presence in the saved Bundle is what makes onViewCreated restore
     * rather than rebuild.
     */
    private final String orientationKey = "is_orientation_changed";

    private static SettingsFragment instance;

    public SettingsFragment() {
        super();
    }

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls still yield a
     * single object. Instances made through the public constructor are separate from it.
     */
    public static synchronized SettingsFragment getInstance(){
        if(instance == null){
            instance = new SettingsFragment();
        }
        return instance;
    }

    private void updateTitle(final Fragment fragment) {
        // Only fragments implementing SettingsTitleProvider change the title; any other fragment
        // leaves the current title.
        if (fragment != null && fragment instanceof SettingsTitleProvider) {
            final int id = ((SettingsTitleProvider) fragment).getTitleResId();
            setToolbarTitle(getString(id));
        }
    }

    private void setToolbarTitle(CharSequence title) {
        final FragmentActivity activity = getActivity();
        // Assumes the host is an AppCompatActivity; any other host throws ClassCastException here.
        final AppCompatActivity appActivity = (AppCompatActivity) activity;
        if (appActivity.getSupportActionBar() != null) {
            appActivity.getSupportActionBar().setTitle(title);
        }
    }

    private void navigateTo(final String fragName) {
        // if you're already there, no need to do anything...
        if ( !(currentFragment != null && !TextUtils.isEmpty(currentFragment.getTag()) && currentFragment.getTag().equals(fragName)) ) {
            getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(fragName);
        }
    }

    private void showFragment(final String fragName) {
        if (!TextUtils.isEmpty(fragName)) {
            final FragmentManager fm = getChildFragmentManager();
            // Reuses a fragment the child manager still holds under this tag, and creates a new
            // one only when none exists.
            currentFragment = fm.findFragmentByTag(fragName);
            if (currentFragment == null) {
                currentFragment = createFragment(fragName);
            }

            // On tablets the detail pane changes and the list stays visible; on phones the list is
            // replaced, so the title is updated to match.
            if (isTablet) {
                fm.beginTransaction()
                        .replace(AppResources.Id.settings_detail_container, currentFragment, fragName)
                        .addToBackStack(fragName)
                        .commit();
            } else{
                updateTitle(currentFragment);
                fm.beginTransaction()
                        .replace(AppResources.Id.settings_main_container, currentFragment, fragName)
                        .addToBackStack(fragName)
                        .commit();
            }
        }
    }

    // This is used to specify which fragment is responsible for the header click implementation.
    private Fragment createFragment(final String fragName) {
        // The arguments carry this class's name under parent_frag_tag; SettingsListFragment looks
        // that tag up in the activity's fragment manager to find its click listener, which
        // succeeds only if a fragment was added there under that tag.
        final Bundle args = new Bundle(1);
        final String fragClassName = getClass().getName();
        args.putString("parent_frag_tag", fragClassName);
        // Instantiates by class name through reflection, so fragName must name a Fragment subclass
        // with a public no-argument constructor.
        return Fragment.instantiate(getActivity(), fragName, args);
    }

    private void restoreFragment() {
        final FragmentManager fm = getChildFragmentManager();
        final int stackCount = fm.getBackStackEntryCount();
        if (stackCount > 0) {
            // Back-stack entry names equal the tags used in showFragment, so this finds the
            // fragment on top; with an empty stack currentFragment stays null.
            final String fragName = fm.getBackStackEntryAt(stackCount - 1).getName();
            currentFragment = fm.findFragmentByTag(fragName);
            if (!isTablet) {
                updateTitle(currentFragment);
            }
        }
    }

    private void showDefaultFragments() {
        // Added without addToBackStack, so back presses can never pop the list, nor the tablet
        // placeholder below.
        getChildFragmentManager().beginTransaction()
                .replace(AppResources.Id.settings_main_container, createFragment(SettingsListFragment.class.getName()), SettingsListFragment.class.getName())
                .commit();
        if (isTablet) {
            getChildFragmentManager().beginTransaction()
                    .replace(AppResources.Id.settings_detail_container, new EmptySelectionDefaultFragment(), EmptySelectionDefaultFragment.class.getName())
                    .commit();
        }
    }

    private boolean isTabletLayout() {
        return DeviceUtil.getDeviceType(getContext()).equals(DeviceUtil.DeviceType.TABLET9);
    }

    private void openWorkspaceApp() {
        // Returns null when that package is not installed, in which case the in-app details screen
        // is shown instead.
        Intent usageApp = getContext().getPackageManager().getLaunchIntentForPackage("com.lanrilor.vmworkspace");
        if (usageApp != null) {
            startActivity(usageApp);
        } else {
            navigateTo(AvailableAppSettingDetails.class.getName());
        }
    }

    @Override
    public void onHeaderClick(final CustomHeader header) {
        // The AvailableAppSettingDetails header opens the external app when present; every other
        // header navigates to its className.
        if (AvailableAppSettingDetails.class.getName().equals(header.className)) {
            openWorkspaceApp();
        } else {
            navigateTo(header.className);
        }
    }

    /**
     * Returns true only when a pop happened, so the caller can fall back to its own back handling
     * otherwise.
     */
    public boolean handleBackPress() {
        boolean isHandled = false;

        final FragmentManager fm = getChildFragmentManager();

        final int stackCount = fm.getBackStackEntryCount();

        // With two or more entries the one below the top becomes visible after the pop, so its
        // title is used; e.g. stack [A, B] reads index 0 and shows A's title, then pops B.
        if (stackCount > 1) {
            final int index = stackCount - 2;
            final String fragName = fm.getBackStackEntryAt(index).getName();
            if (!isTablet) {
                updateTitle(fm.findFragmentByTag(fragName));
            }
            isHandled = fm.popBackStackImmediate();
        } else if (stackCount == 1) {
            if (!isTablet) {
                currentFragment = null;
                updateTitle(fm.findFragmentByTag(SettingsListFragment.class.getName()));
                isHandled = fm.popBackStackImmediate();
            }
        }

        return isHandled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained across configuration changes, so its fields outlive the
        // recreated view.
        setRetainInstance(true);
        return inflater.inflate(AppResources.Layout.settings_fragment, container, false);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(orientationKey, true);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        currentFragment = null;
        // Recomputed each time a view is created, since the device type decides which containers
        // are used.
        isTablet = isTabletLayout();
        setToolbarTitle(getString(AppResources.ComplianceErrorCodes.settings_title));
        if ((savedInstanceState != null) && savedInstanceState.getBoolean(orientationKey)) {
            restoreFragment();
        } else {
            showDefaultFragments();
        }
    }
}
