/*
 * Base for objects that pair a client id with a way to compute a device identifier; subclasses
 * supply resolveId, and resolveAsync hands a provider to ClientInfoSender.send on a new background
 * thread and returns at once.
 */
package com.lanrilor.workspace.easclientinfo;

import android.content.Context;

public abstract class ClientInfoProvider {
    protected final Context context;
    private final String clientId;

    public ClientInfoProvider(Context context, String clientId) {
        this.context = context;
        this.clientId = clientId;
    }

    public abstract String resolveId();

    /**
     * Rejects null, text that is blank after trimming, and the literal android_id in any letter
     * case.
     */
    protected boolean isUsableId(String string) {
        return string != null && !string.trim().equalsIgnoreCase("") && !string.trim().equalsIgnoreCase("android_id");
    }

    public String getClientId() {
        return clientId;
    }

    public static void resolveAsync(final ClientInfoProvider provider) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                ClientInfoSender.send(provider);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
