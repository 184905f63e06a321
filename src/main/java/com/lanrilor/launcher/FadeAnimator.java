package com.lanrilor.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * This class is a ValueAnimator that is set up to do basic fade animations.
 * Fade animations correspond to 2 states: shown and hidden,
 * so calling show() will start the show animation, and call hide() will start the hide animation.
 * Note that a second call to show() (or hide()) received while the first call's animation is in progress,
 * the animation will continue from wherever it was at instead of resetting back to an initial state.
 */
public class FadeAnimator {

    private long duration;
    private float startValue, endValue;
    private boolean fresh = true; //used to track if it's the first animation
    private Object tag = null;
    //state of the animator
    private static final int STATE_SHOWING = 1;
    private static final int STATE_HIDING = 2;
    private static final int STATE_NONE = 0;

    private int state = STATE_NONE; /*the current state of the animator
                                      stays at the state for the entire animation,
                                      will only change at the end of a cycle
                                    */
    private ValueAnimator animator = new ValueAnimator();

    /**
     * The constructor for FadeAnimator, see class comment for more details.
     *
     * @param view       the view to operate on.
     * @param duration   the duration of the animation to hide/show the button.
     * @param startValue the start value of the view for the animation.
     * @param endValue   the end end value of the view for the animation.
     */
    public FadeAnimator(View view, long duration, float startValue, float endValue) {
        animator.setFloatValues(startValue, endValue);
        animator.setDuration(duration);
        this.duration = duration;
        this.startValue = startValue;
        this.endValue = endValue;
        // The state returns to STATE_NONE whenever a run ends or is cancelled.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //set the state at the end of the animation
                state = STATE_NONE;
            }
        });
    }

    /**
     * Retargets the animator toward tempState's end value from wherever the last run stopped, so a
     * reversal mid-fade does not jump. Example: duration 300 ms with 120 ms already played gives a
     * new run of 180 ms.
     */
    private void startAnimation(int tempState) {
        long currentPlayTime = animator.getCurrentPlayTime();       //how long we've already been running, this is needed to offset for the interrupted animation case later
        float finalValue = endValue;                                //default to the end value
        float initialValue;                                         //initial value determined later
        if (tempState == STATE_SHOWING) {
            finalValue = endValue;
        } else {
            finalValue = startValue;
        }
        // The first call has no animated value yet, so it starts from startValue. Later calls read
        // the current value, which is a Float because setFloatValues was used.
        if (fresh) {
            initialValue = startValue;
        } else {
            initialValue = (Float) animator.getAnimatedValue();
        }

        // The play time and value are read above, before cancel, so they describe the interrupted
        // run.
        cancel();                                                   //stop the current animation if it is running
        // This must follow cancel(), which resets the state to STATE_NONE.
        state = tempState;                                          //the new state now represents the state the new animation
        long newDuration = duration - currentPlayTime;              //how much is needed to complete duration
        // Clamped to [0, duration] so a play time past duration yields 0. A negative value would
        // make setDuration throw.
        newDuration = Math.min(newDuration, duration);
        newDuration = Math.max(0, newDuration);
        animator.setDuration(newDuration);                          //never longer than the full duration
        animator.setFloatValues(initialValue, finalValue);          //set the float values to the new value
        animator.start();
        fresh = false;
    }

    /**
     * Cancel the animation
     */
    public void cancel() {
        // The state is reset here as well as in the end listener, so it is STATE_NONE even when
        // nothing was running.
        animator.cancel();
        state = STATE_NONE;
    }

    /**
     * Gradually show the button
     */
    public void show() {
        startAnimation(STATE_SHOWING);
    }

    /**
     * Gradually hide the button
     */
    public void hide() {
        startAnimation(STATE_HIDING);
    }

    /**
     * Sets the tag.
     * @param tag the tag to set.
     */
    public void setTag(Object tag){
        this.tag = tag;
    }

    /**
     * @return the stored tag.
     */
    public Object getTag(){
        return tag;
    }

    /**
     * @return the underlying ValueAnimator for this FadeAnimator.
     */
    public ValueAnimator getAnimator(){
        return animator;
    }
}
