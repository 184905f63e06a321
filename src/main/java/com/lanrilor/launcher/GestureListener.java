package com.lanrilor.launcher;

/**
 * Receives the frames of a {@link TimedFader} animation.
 */
interface GestureListener {

    void onAnimationStart();

    /**
     * @param progress the new progress, 0 to 1
     * @param oldProgress the progress of the previous frame
     */
    void onAnimationProgress(float progress, float oldProgress);

    void onAnimationEnd();
}
