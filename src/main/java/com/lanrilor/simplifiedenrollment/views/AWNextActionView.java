/*
 * Bottom action bar with a primary button, an optional secondary button, a message and a progress
 * spinner, all inflated from a layout and bound in onFinishInflate. At inflation the primary
 * button gets the default next label and the secondary button is hidden. setProgressVisible swaps
 * the buttons for the spinner and back, and setAction and setSecondaryAction both end by hiding
 * the spinner. setVisibility slides the bar in from, or out to, one height below. It applies the
 * final visibility only when the animation ends, then notifies an optional listener.
 */
package com.lanrilor.simplifiedenrollment.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Keep;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrilor.core.AppResources;

@Keep
public class AWNextActionView extends RelativeLayout
{
    Button actionButton;
    Button secondaryButton;
    TextView messageText;
    ProgressBar progressBar;
    RelativeLayout root;

    private Animator.AnimatorListener animationListener;

    public AWNextActionView(Context context)
    {
        super(context);
        inflateLayout(context);
    }

    public AWNextActionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        inflateLayout(context);
    }

    public AWNextActionView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        inflateLayout(context);
    }

    @TargetApi(21)
    public AWNextActionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflateLayout(context);
    }

    private void inflateLayout(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(AppResources.layout.aw_next_action_view, this);
    }

    protected void setDefaultAction()
    {
        // Uses the action_next string resource as the primary button's label.
        final String next = getResources().getString(AppResources.string.action_next);
        setAction(next);
    }

    public void setProgressVisible(boolean isVisible)
    {
        // Showing progress hides both buttons. Hiding it shows the primary button, and shows the
        // secondary one only if it has text, leaving its visibility unchanged otherwise.
        if(isVisible) {
            progressBar.setVisibility(VISIBLE);
            actionButton.setVisibility(GONE);
            secondaryButton.setVisibility(GONE);
        } else {
            progressBar.setVisibility(GONE);
            actionButton.setVisibility(VISIBLE);
            
            if(!TextUtils.isEmpty(secondaryButton.getText())) {
                secondaryButton.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        root = (RelativeLayout) findViewById(AppResources.id.next_action_root);
        actionButton = (Button) findViewById(AppResources.id.next_action_button);
        secondaryButton = (Button) findViewById(AppResources.id.secondary_action_button);
        messageText = (TextView) findViewById(AppResources.id.next_action_message);
        progressBar = (ProgressBar) findViewById(AppResources.id.next_action_progress);

        final Drawable progressDrawable = progressBar.getIndeterminateDrawable();
        // Tints the spinner's indeterminate drawable with the configured progress color.
        progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), AppResources.color.next_action_progress_color), PorterDuff.Mode.SRC_IN);

        // setDefaultAction goes through setAction, which calls setProgressVisible(false) and so
        // needs every view above already bound; the secondary button is hidden afterwards whatever
        // its text.
        setDefaultAction();

        secondaryButton.setVisibility(GONE);
    }

    public void setAction(CharSequence action)
    {
        actionButton.setText(action);
        setProgressVisible(false);
    }

    public void setActionColor(int color)
    {
        actionButton.setTextColor(color);
        secondaryButton.setTextColor(color);
        messageText.setTextColor(color);
    }

    public void setAnimationListener(Animator.AnimatorListener listener)
    {
        animationListener = listener;
    }

    @Override
    public void setBackgroundColor(int color)
    {
        // The color goes to the inner root layout, not to this view's own background.
        root.setBackgroundColor(color);
    }

    public void setMessage(CharSequence message)
    {
        messageText.setText(message);
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener)
    {
        // Only the primary button receives clicks set here; the secondary one uses
        // setOnClickListenerSecondaryAction.
        actionButton.setOnClickListener(onClickListener);
    }

    public void setOnClickListenerSecondaryAction(OnClickListener onClickListener)
    {
        secondaryButton.setOnClickListener(onClickListener);
    }

    public void setSecondaryAction(CharSequence action)
    {
        // The button is made visible even if the given text is empty.
        secondaryButton.setVisibility(VISIBLE);
        secondaryButton.setText(action);
        setProgressVisible(false);
    }

    @Override
    public void setVisibility(final int visibility)
    {
        // Nothing happens when the requested visibility equals the current one.
        if (getVisibility() != visibility)
        {
            // The view is made visible first so the slide can be seen in both directions.
            super.setVisibility(VISIBLE);

            ViewPropertyAnimator propertyAnimator;
            if (visibility == VISIBLE)
            {
                // Showing starts one height below and moves up by that height: with a height of
                // 120 the bar goes from 120 to 0 over 200 ms.
                setTranslationY(getHeight());
                propertyAnimator = animate().translationYBy(-getHeight()).setDuration(200);
            }
            else
            {
                // Hiding slides the bar down until its offset equals its height.
                propertyAnimator = animate().translationY(getHeight()).setDuration(200);
            }

            propertyAnimator.setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // The requested visibility is applied only after the animation, through the
                    // superclass so this override is not entered again.
                    AWNextActionView.super.setVisibility(visibility);

                    if(animationListener != null)
                    {
                        animationListener.onAnimationEnd(animation);
                    }
                }
            });
            propertyAnimator.start();
        }
    }

}
