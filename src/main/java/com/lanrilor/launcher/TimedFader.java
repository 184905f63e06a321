/*
 * Drives a progress value between 0 and 1 over a fixed duration on a Handler and reports it to a
 * GestureListener. animateTo starts frames only when the direction changes. frameRunnable then
 * recomputes progress from elapsed time on a 33 ms grid and reposts itself until the duration has
 * passed, sharing startTime, forward and animating with animateTo.
 */
package com.lanrilor.launcher;

import android.os.Handler;
import android.os.SystemClock;

/**
 * This class is responsible for controlling and updating the
 * progress value for a given animation
 */
class TimedFader {
    boolean forward;
    int duration;
    boolean animating;
    GestureListener callback;
    float progress;
    Handler handler;
    long startTime;

    public TimedFader(boolean forward, int duration, GestureListener callback) {
        this.progress = (forward) ? 1.0f : 0.0f;
        this.forward = forward;
        this.duration = duration;
        this.callback = callback;
        this.handler = new Handler();
    }

    public void animateToNow(boolean forwards) {
        animateTo(forwards, SystemClock.uptimeMillis());
    }

    public void animateTo(boolean forwards, long startTime) {
        if (forwards != this.forward) {
            if (!this.animating) {
                this.startTime = startTime;
                this.animating = true;
                this.callback.onAnimationStart();
                // The first frame runs 33 ms after now, not after the given start time.
                this.handler.postAtTime(this.frameRunnable, SystemClock.uptimeMillis() + 33);
            } else {
                // mirror the elapsed time so a reversal continues from the current progress
                long dt = SystemClock.uptimeMillis();
                // Example: duration 300, started at 1000, reversed at 1100. The new start is 900,
                // so elapsed becomes 200, and 1 - 200/300 gives the same 1/3 as before.
                this.startTime = dt + (dt - this.startTime) - this.duration;

            }
            this.forward = forwards;
        }
    }

    Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            long startTime = TimedFader.this.startTime;
            long dt = SystemClock.uptimeMillis() - startTime;
            int duration = TimedFader.this.duration;

            float progress = (float) dt / (float) duration;

            // Backward runs count down from 1 toward 0; clamping makes late frames land exactly on
            // 0 or 1.
            if (!forward) progress = 1.0f - progress;

            if (progress > 1.0f)
                progress = 1.0f;
            else if (progress < 0.0f)
                progress = 0.0f;

            float oldProg = TimedFader.this.progress;
            TimedFader.this.progress = progress;

            TimedFader.this.callback.onAnimationProgress(progress, oldProg);

            // next frame on a 33 ms grid from the start time
            long nextUpdate = startTime + (((int) (dt / 33)) + 1) * 33;

            if ((dt < duration)) {

                TimedFader.this.handler.postAtTime(frameRunnable, nextUpdate);
            }

            // Once elapsed reaches the duration, no frame is posted and animating clears, so a
            // later direction change starts fresh.
            if ((dt >= duration)) {
                TimedFader.this.callback.onAnimationEnd();
                TimedFader.this.animating = false;
            }


        }
    };
}
