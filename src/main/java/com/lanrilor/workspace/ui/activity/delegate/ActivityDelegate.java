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

    void onStart();

    void onSaveInstanceState2(Bundle outState);

    void onPause2();

    void onDestroy2();
}
