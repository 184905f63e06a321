/*
 * A settings section made of a title, a vertical container of header rows and optional top and
 * bottom shadows, inflated from a layout into itself. Every constructor runs initialize, which
 * looks up the child views and applies XML attributes for the title and shadow visibility.
 * setCustomHeadersList rebuilds the container from CustomHeader models, each of which creates its
 * own row view, and keeps the list so callers can later read it back through getCustomHeaders.
 */
package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilor.core.AppResources;
import com.lanrilor.login.ui.settings.model.CustomHeader;

import java.util.ArrayList;
import java.util.List;

public class SdkHeaderCategoryView extends FrameLayout
{
    private LayoutInflater inflater;
    /**
     * Starts as an empty list, so getCustomHeaders returns an empty list before any headers are
     * set.
     */
    private List<CustomHeader> customHeaders;

    protected TextView titleView;
    protected LinearLayout customHeadersContainer;
    protected View topShadow;
    protected View bottomShadow;

    public SdkHeaderCategoryView(Context context) {
        // Passes null attributes, so the attribute block in initialize is skipped and the title
        // and shadows keep what the layout gives them.
        super(context, null);
        initialize(context, null);
    }

    public SdkHeaderCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public SdkHeaderCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's views become children of this FrameLayout and the
        // findViewById calls below search them.
        inflater.inflate(AppResources.Layout.header_category_view, this, true);
        titleView = (TextView) findViewById(android.R.id.title);
        customHeadersContainer = (LinearLayout) findViewById(AppResources.Id.custom_headers_container);
        topShadow = findViewById(AppResources.Id.top_shadow);
        bottomShadow = findViewById(AppResources.Id.bottom_shadow);

        customHeaders = new ArrayList<>();

        if(attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.SdkHeaderCategoryView, 0, 0);
            String title = a.getString(AppResources.StyleableAttrs.SdkHeaderCategoryView_title);
            if(title != null)
            {
                setTitle(title);
            }
            // Both shadow flags default to true, so when attributes are present but a flag is
            // absent that shadow is shown.
            boolean showTopShadow = a.getBoolean(AppResources.StyleableAttrs.SdkHeaderCategoryView_showTopShadow, true);
            topShadow.setVisibility(showTopShadow ? View.VISIBLE : View.GONE);
            boolean showBottomShadow = a.getBoolean(AppResources.StyleableAttrs.SdkHeaderCategoryView_showBottomShadow, true);
            bottomShadow.setVisibility(showBottomShadow ? View.VISIBLE : View.GONE);
            // The TypedArray is recycled only after every attribute has been read.
            a.recycle();
        }
    }

    public List<CustomHeader> getCustomHeaders()
    {
        // Returns the stored list itself; SettingsListFragment iterates it to attach click
        // listeners to each header.
        return customHeaders;
    }

    public void setBottomShadowVisibility(boolean isVisible) {
        bottomShadow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setCustomHeadersList(List<CustomHeader> customHeaders)
    {
        // Clearing first makes repeated calls replace the rows rather than append to them.
        customHeadersContainer.removeAllViews();
        for(CustomHeader customHeader : customHeaders)
        {
            customHeadersContainer.addView(customHeader.createView(inflater, customHeadersContainer));
        }
        // Keeps a reference to the caller's list, so later changes to it show through
        // getCustomHeaders but add no rows to the container.
        this.customHeaders = customHeaders;
    }

    public void setTitle(int resourceId){
        titleView.setText(resourceId);
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    public void setTopShadowVisibility(boolean isVisible) {
        topShadow.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }
}
