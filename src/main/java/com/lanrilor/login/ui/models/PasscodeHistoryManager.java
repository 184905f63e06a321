/*
 * Keeps a bounded list of passcode entries, oldest first, and checks a candidate key against it
 * through the PIN state. The list is the same object held by the given PasscodeHistory, and
 * getHistory wraps that same list again, so changes made here show in both.
 */
package com.lanrilor.login.ui.models;

import android.content.Context;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.login.ui.jsonmodel.PasscodeHistory;

import java.util.List;

/**
 * Manager keeping a list of passcode entries
 */
public class PasscodeHistoryManager {
    private List<String> entries;
    private int maxSize;

    public PasscodeHistoryManager(PasscodeHistory settings, int maxSize) {
        this.entries = settings.historyList;
        this.maxSize = maxSize;
        // Trims to maxSize - 1 entries, not maxSize: maxSize 3 keeps the newest 2, and maxSize 1
        // or less empties the list.
        trimHistory(maxSize - 1);
    }

    private void trimHistory(int index) {
        if (index <= 0) {
            entries.clear(); // clear out history
            return;
        }
        while (index < entries.size()) {
            entries.remove(0);
        }
    }

    public PasscodeHistory getHistory() {
        return new PasscodeHistory(entries);
    }

    /**
     * Nothing is recorded when maxSize is 0 or less. Otherwise the oldest entries are dropped to
     * make room: with maxSize 3 and 3 entries, one is removed before appending.
     */
    public void addEntry(String hash) {
        if (maxSize > 0) {
            while (entries.size() >= maxSize) {
                entries.remove(0);
            }
            entries.add(hash);
        }
    }

    public boolean isInHistory(byte[] key, Context context) {
        if (maxSize > 0 && ((UnifiedPinAppContext) context).getPinState().encryptBytes(key) != null) {
            return true;
        }
        // Each entry must hold two space-separated parts for verifyCredentials; an entry with no
        // space throws ArrayIndexOutOfBoundsException.
        for (String rawKey : entries) {
            String[] keyString = rawKey.split(" ");
            boolean isVerified = ((UnifiedPinAppContext) context).getPinState().verifyCredentials(key, keyString[0], keyString[1]);
            if (isVerified) {
                return true;
            }
        }
        return false;
    }
}
