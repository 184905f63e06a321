package com.lanrilor.clipboard;

import android.widget.TextView;

/**
 * SDK apps can implement this interface to communicate LanriLor what are the clipboard policies of the app.
 */
public interface ClipPolicy {

    /**
     * To indicate what is the current Clipboard Policy set by the App.
     *
     * @return int Mode of the policy: 1 always allows copy, 2 never allows copy, any other value follows the
     * data loss prevention settings.
     */
    int getMode();


    /**
     * Checks if the secure application is allowed or not allowed to perform a clip action on a Text View.
     *
     * @param textView   The TextView on which the clip action is applied.
     * @param actionMode The clip action requested on the text view.
     * @return boolean True/False depending on if the clip action is allowed or not allowed on the provided text view.
     */
    boolean isActionAllowed(TextView textView, int actionMode);

    /**
     * To indicate if Clipboard policy is set to enabled by the App.
     *
     * @return boolean True/False value
     */
    boolean isEnabled();

}
