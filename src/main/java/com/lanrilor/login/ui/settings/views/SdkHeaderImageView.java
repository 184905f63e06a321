/*
 * An ImageView that caps its measured size at a maximum width and height, taken from XML
 * attributes or else from dimension resources. The limits are mirrored in fields: the setters
 * store them before passing them to ImageView, and the getters return those fields. onMeasure
 * turns a loose or unconstrained measure spec into an AT_MOST spec at the cap before letting
 * ImageView measure.
 */
package com.lanrilor.login.ui.settings.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanrilor.core.AppResources;

public class SdkHeaderImageView extends ImageView {

    private int defaultMaxWidth;
    private int defaultMaxHeight;

    public SdkHeaderImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        initialize(context, attrs);
    }

    public SdkHeaderImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        final Resources res = getResources();
        // Defaults are read first so they apply when no attributes are given; getDimension returns
        // pixels as a float, truncated by the cast.
        this.defaultMaxWidth = (int) res.getDimension(AppResources.Dimen.header_image_max_width);
        this.defaultMaxHeight = (int) res.getDimension(AppResources.Dimen.header_image_max_height);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.SdkHeaderImageView, 0, 0);
            // Goes through the overridden setter, so both the field and ImageView's own limit
            // change.
            setMaxWidth( a.getDimensionPixelSize(AppResources.StyleableAttrs.SdkHeaderImageView_maxWidth, this.defaultMaxWidth ) );
            setMaxHeight( a.getDimensionPixelSize(AppResources.StyleableAttrs.SdkHeaderImageView_maxHeight, this.defaultMaxHeight ) );
            a.recycle();
        }
    }

    @Override
    public int getMaxHeight() {
        return defaultMaxHeight;
    }

    @Override
    public int getMaxWidth() {
        return defaultMaxWidth;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // EXACTLY specs are left as they are, so a fixed size from the parent wins over the cap.
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int maxWidth = getMaxWidth();
            // Example with maxWidth 200: AT_MOST 300 becomes AT_MOST 200; AT_MOST 150 is kept
            // because the parent's limit is already tighter; UNSPECIFIED becomes AT_MOST 200. A
            // cap of Integer.MAX_VALUE means no cap.
            boolean widthSet = maxWidth != Integer.MAX_VALUE && (maxWidth < widthSize || widthMode == MeasureSpec.UNSPECIFIED);
            widthMeasureSpec = widthSet ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST) : widthMeasureSpec;
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            int maxHeight = getMaxHeight();
            // Same rule as for width, e.g. maxHeight 80 with AT_MOST 120 becomes AT_MOST 80.
            boolean heightSet =  maxHeight != Integer.MAX_VALUE && (maxHeight < heightSize || heightMode == MeasureSpec.UNSPECIFIED);
            heightMeasureSpec = heightSet ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) : heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setMaxHeight(int maxHeight) {
        // The field is stored before the super call so getMaxHeight, which onMeasure reads,
        // reports the new value.
        this.defaultMaxHeight = maxHeight;
        super.setMaxHeight(maxHeight);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        this.defaultMaxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }
}
