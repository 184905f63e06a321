/*
 * Lifecycle callbacks named after the activity ones with a 2 suffix, so an activity can hand them
 * to whichever implementation it chose; only onStart2 and onPostResume2 default to doing nothing.
 */
package com.lanrilor.workspace.ui.activity.delegate;

import android.content.Intent;
import android.os.Bundle;

/**
 * Declaration of lifecycle method types.
 */
public interface ActivityDelegate {

    void onCreate2(Bundle savedInstanceState);

    void onResume2();

    void onNewIntent2(Intent intent);

    default void onStart2() {
    }

    default void onPostResume2() {
    }

    void onSaveInstanceState2(Bundle outState);

    void onPause2();

    void onDestroy2();
}
