/*
 * A settings row showing a title, summary and optional icon from a CustomHeader model. bind looks
 * up child views by the platform title, summary and icon ids, stores the header and fills each
 * part, and a disabled header dims the parts that are visible. bindSummary is protected so a
 * subclass can refresh only the summary after changing the model.
 */
package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrilor.login.ui.settings.model.CustomHeader;

public class SdkHeaderView extends LinearLayout {
    protected TextView titleView;
    protected TextView summaryView;
    protected ImageView iconView;

    private CustomHeader header;

    public SdkHeaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SdkHeaderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private void findViews(){
        titleView = (TextView) findViewById(android.R.id.title);
        summaryView = (TextView) findViewById(android.R.id.summary);
        iconView = (ImageView) findViewById(android.R.id.icon);
    }

    /**
     *  Sets the text of a TextView to the text passed in; hides the TextView
     *  if the text is empty.
     */
    private void setTextOrHide(TextView view, CharSequence text, boolean shouldDim){
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(GONE);
        }
        else {
            view.setVisibility(VISIBLE);
            view.setText(text);
            // Dimming is applied only when the text is shown; hidden views are left untouched.
            if(shouldDim){
                view.setAlpha(0.45F);
            }
        }
    }

    private void bindTitle(){
        CharSequence title = header.getTitle(getResources());
        setTextOrHide(titleView, title, header.disabled);
    }

    private void bindIcon(){
        // A styleResId of 0 means no icon; any other value is used as a drawable resource id.
        if(header.styleResId == 0){
            iconView.setVisibility(GONE);
        } else {
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(header.styleResId);
            // A nonzero extraFlags value is applied as a color filter on the icon.
            if(header.extraFlags != 0){
                iconView.setColorFilter(header.extraFlags);
            }
            if(header.disabled){
                iconView.setAlpha(0.45F);
            }
        }
    }

    public void bind(final CustomHeader customHeader){
        // Views are looked up on every bind, so bind must only be called after this row's children
        // exist.
        findViews();
        header = customHeader;
        bindTitle();
        bindSummary();
        bindIcon();
    }

    protected void bindSummary(){
        CharSequence summary = header.getSubtitle(getResources());
        setTextOrHide(summaryView, summary, header.disabled);
    }
}
