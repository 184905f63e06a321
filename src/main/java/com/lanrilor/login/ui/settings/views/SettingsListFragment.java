/*
 * Shows the settings categories as a vertical list of SdkHeaderCategoryView sections and wires
 * their header rows to a click listener. The host activity must implement SettingsListProvider, or
 * attaching throws. The category views are built once per fragment instance and registered with
 * the provider; since the instance is retained, later view creations reuse them, moving each from
 * its old parent into the new container. The click listener is the fragment whose tag arrives in
 * the parent_frag_tag argument, and it is given only to headers that have none yet.
 */
package com.lanrilor.login.ui.settings.views;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.SettingsListProvider;
import com.lanrilor.login.ui.settings.SettingsTitleProvider;
import com.lanrilor.login.ui.settings.model.CustomHeader;
import com.lanrilor.login.ui.settings.model.SettingsHeaderBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment displays list of settings categories.
 */
public class SettingsListFragment extends Fragment implements SettingsTitleProvider {
    private LinearLayout container;
    private SettingsListProvider provider;
    private final List<SdkHeaderCategoryView> categoryViews = new ArrayList<>(2);
    private CustomHeader.HeaderClickListener headerListener; // grabbed from [currentFragment]

    private void loadCategories(final Context context) {
        // The empty check stops a retained instance from building and registering categories again
        // when its view is recreated.
        if (categoryViews.size() == 0) {
            categoryViews.addAll(SettingsHeaderBuilder.createCategoryHeaders(context));
            provider.registerCategories(categoryViews);
            attachHeaderListener();
        }
    }

    private void attachHeaderListener() {
        final Bundle args = getArguments();
        // Without arguments no listener is found, and headers keep whatever listener they already
        // have.
        if (args != null) {
            final FragmentActivity activity = getActivity();
            final Fragment currentFragment = activity.getSupportFragmentManager()
                    .findFragmentByTag(args.getString("parent_frag_tag"));
            if ((currentFragment != null) &&
                    (currentFragment instanceof CustomHeader.HeaderClickListener)) {
                headerListener = (CustomHeader.HeaderClickListener) currentFragment;
            }
        }
    }

    private void addCategoryViews() {
        for (SdkHeaderCategoryView view : categoryViews) {
            // A reused view may still belong to the previous container; a view can have only one
            // parent, so adding it without removing it first throws IllegalStateException.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
    }

    private void applyHeaderListener() {
        if (headerListener != null) {
            for (SdkHeaderCategoryView view : categoryViews) {
                for (CustomHeader header : view.getCustomHeaders()) {
                    // Headers that already have a listener keep it, so repeated applications never
                    // replace one.
                    if (header.getClickListener() == null) {
                        header.setClickListener(headerListener);
                    }
                }
            }
        }
    }

    @Override
    public int getTitleResId() {
        return AppResources.ComplianceErrorCodes.settings_title;
    }

    /**
     * Repeated calls only move the same views back into the container and skip headers that
     * already have a listener.
     */
    public void refresh() {
        applyHeaderListener();
        addCategoryViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SettingsListProvider) {
            provider = (SettingsListProvider) activity;
        } else {
            // Fails at attach time rather than later when the provider is used.
            throw new RuntimeException("SettingsListFragment: Activity needs to implement ISettingsListProvider");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(AppResources.Layout.settings_list_fragment, container, false);
        this.container = (LinearLayout) view.findViewById(AppResources.Id.categories_container);
        // Retained so the built category views and listener survive configuration changes.
        setRetainInstance(true);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the activity and the listener fragment once detached.
        headerListener = null;
        provider = null;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Categories are loaded before refresh so there are views to wire and add.
        loadCategories(getContext());
        refresh();
    }
}
