package com.lanrilor.login.fingerprint;

import com.lanrilor.task.SuccessCallback;

public interface DialogResultCallback {

    /**
     * Called with the dialog's result code once fingerprint authentication succeeds.
     * The implementation reports through the success callback whether the result was accepted.
     */
    void onDialogResult(int resultCode, SuccessCallback<Boolean> successCallback);

}
