/*
 * Fetches the escrowed master key in the background and passes the result to onKeyFetched.
 * doInBackground uses the first Context argument's application context, which must implement
 * UnifiedPinAppContext. It asks that context's escrow manager for the key, using the pin store
 * given at construction, and decodes it with the token crypto. Null is delivered when no context
 * is passed, preferences are unavailable or the fetched key is empty.
 */
package com.lanrilor.keymanagement.unifiedpin.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinAppContext;
import com.lanrilor.keymanagement.unifiedpin.api.UnifiedPinStore;
import com.lanrilor.keymanagement.unifiedpin.escrow.EscrowKeyManager;
import com.lanrilor.keymanagement.unifiedpin.store.TokenCrypto;
import com.lanrilor.task.BackgroundTask;
import com.lanrilor.util.Logger;

public class FetchEscrowedKeyTask extends BackgroundTask<Context, Integer, byte[]> {

    private final UnifiedPinStore pinStore;

    public FetchEscrowedKeyTask(final String taskName, final UnifiedPinStore dataModel) {
        super(taskName);
        this.pinStore = dataModel;
    }

    @Override
    protected byte[] doInBackground(Context... args) {
        byte[] masterKey;
        Logger.debug("PBEChannelToken", "Fetching Escrowing key");
        // Without a context there is no application to query, so null is the result.
        if (args == null || args.length == 0) {
            return null;
        }
        Context applicationContext = args[0].getApplicationContext();
        UnifiedPinAppContext application = (UnifiedPinAppContext) applicationContext;
        EscrowKeyManager escrowManager = application.getEscrowManager();
        TokenCrypto cryptoUtil = application.getPinState();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        masterKey = null;
        if (sharedPreferences != null) {
            String escrowKey = escrowManager.fetchEscrowKey(applicationContext, pinStore);

            if (!TextUtils.isEmpty(escrowKey)) {
                // The escrowed key is fetched as a Base64 string; its decoded bytes become the
                // result.
                masterKey = cryptoUtil.decodeBase64(escrowKey);
            } else {
                Logger.error("PBEChannelToken", "unable to fetch the escrowed key");
            }
        } else {
            Logger.error("PBEChannelToken", "unable to fetch key");
        }

        return masterKey;
    }

    @Override
    protected void onPostExecute(byte[] masterKey) {
        onKeyFetched(masterKey);
    }

    /** Gets the fetched master key on the main thread, or null when none was fetched. */
    protected void onKeyFetched(byte[] masterKey) {
    }
}
