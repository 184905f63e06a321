/*
 * Wraps the list of stored passcode entries under the JSON key historyList and holds the given
 * list as is.
 */
package com.lanrilor.login.ui.jsonmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PasscodeHistory {

    @SerializedName("historyList")
    public List<String> historyList;

    public PasscodeHistory(List<String> historyList) {
        this.historyList = historyList;
    }
}
