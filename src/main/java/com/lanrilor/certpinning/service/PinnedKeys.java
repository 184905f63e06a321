/*
 * Parses a JSON object that maps each host name to an array of key strings into a list of
 * HostKeys, one entry per host.
 */
package com.lanrilor.certpinning.service;

import android.support.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class PinnedKeys {
    public static class HostKeys {
        public final String host;
        public final List<String> keys;

        public HostKeys(String host, List<String> keys) {
            this.host = host;
            this.keys = keys;
        }
    }

    public final List<HostKeys> entries;

    PinnedKeys(JSONObject json) throws JSONException {
        ArrayList<HostKeys> entries = new ArrayList<>();
        // Entries follow the iteration order of json.keys().
        Iterator<String> hosts = json.keys();
        while (hosts.hasNext()) {
            String host = hosts.next();
            // A value that is not an array throws JSONException and aborts the whole constructor;
            // the calling messages catch it and leave pinnedKeys null.
            JSONArray keys = json.getJSONArray(host);
            int size = keys.length();
            ArrayList<String> strKeys = new ArrayList<>(size);
            // The HostKeys entry shares strKeys, so filling the list below fills the entry.
            HostKeys pinnedKeys = new HostKeys(host, strKeys);
            for(int i = 0; i < size; i++)
                strKeys.add(keys.getString(i));
            entries.add(pinnedKeys);
        }
        this.entries = entries;
    }
}
