/*
 * Frame holding a text label and an indeterminate progress bar, where setProgressing shows one and
 * hides the other. Constructors that receive attributes read the text and both colors from the
 * theme before inflating the layout. onFinishInflate then applies those stored values to the bound
 * children and starts with the progress bar gone.
 */
package com.lanrilor.simplifiedenrollment.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrilor.core.AppResources;

/**
 * A text view that is swapped for an indeterminate progress bar while work is in progress.
 */
public class AWPreferenceProgressButton extends FrameLayout
{
    protected TextView textView;
    protected ProgressBar progressBar;

    private int progressColor;
    private int textColor;
    private String text;

    /**
     * No attributes are read here, so onFinishInflate applies a null text and colors of 0.
     */
    public AWPreferenceProgressButton(Context context) {
        super(context);
        inflateLayout(context);
    }

    public AWPreferenceProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        inflateLayout(context);
    }

    public AWPreferenceProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        inflateLayout(context);
    }

    @TargetApi(21)
    public AWPreferenceProgressButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
        inflateLayout(context);
    }

    protected void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(AppResources.layout.aw_preference_progress_button, this);
    }

    protected void readAttributes(Context context, AttributeSet attrs) {
        // Missing color attributes fall back to the preference progress and text color resources;
        // a missing text attribute gives null.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, AppResources.StyleableAttrs.progressButton, 0, 0);
        try
        {
            text = ta.getString(AppResources.StyleableAttrs.progressButton_text);
            progressColor = ta.getColor(AppResources.StyleableAttrs.progressButton_progressColor, ContextCompat.getColor(getContext(), AppResources.color.preference_progress_color));
            textColor = ta.getColor(AppResources.StyleableAttrs.progressButton_textColor, ContextCompat.getColor(getContext(), AppResources.color.preference_text_color));
        }
        finally
        {
            // The TypedArray is recycled even if reading throws.
            ta.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        textView = (TextView) findViewById(AppResources.id.progress_button_text);
        // Stored attribute values are applied here, after the child views exist.
        setText(text);
        setTextColor(textColor);
        progressBar = (ProgressBar) findViewById(AppResources.id.progress_button_progress);
        setProgressColor(progressColor);
        // Starts GONE; the first setProgressing call switches it to INVISIBLE or VISIBLE instead.
        progressBar.setVisibility(GONE);
    }

    public void setProgressColor(int color)
    {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setProgressing(boolean progressing)
    {
        // INVISIBLE rather than GONE keeps the hidden child measured, so the frame keeps its size
        // while toggling.
        textView.setVisibility(progressing ? INVISIBLE : VISIBLE);
        progressBar.setVisibility(progressing ? VISIBLE : INVISIBLE);
    }

    public void setText(String text)
    {
        textView.setText(text);
    }

    public void setTextColor(int color)
    {
        textView.setTextColor(color);
    }
}
