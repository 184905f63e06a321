/*
 * Stands in for the platform ClipboardManager as a process-wide singleton: reads and writes go to
 * the wrapped platform clipboard, but only through ClipboardHelper, which applies the copy and
 * paste permissions taken from the SDK settings store. a(Context, ClipboardManager,
 * SdkSettingsStore) must run before a() returns anything but null.
 */
package android.content;

import android.os.Handler;
import android.os.Looper;
import android.os.ServiceManager;

import com.lanrilor.clipboard.ClipPolicyProvider;
import com.lanrilor.clipboard.ClipboardHelper;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.util.Logger;

/**
 * The secure clipboard that AWApplication hands out for CLIPBOARD_SERVICE: it keeps the platform
 * clipboard underneath and applies the data loss prevention settings through ClipboardHelper.
 */
public class a_2 extends ClipboardManager {
    /**
     * Null until the three-argument a succeeds; if construction throws, the field keeps whatever
     * value it had before.
     */
    private static a_2 instance;
    private final Context context;
    private final ClipboardManager platform;
    private final SdkSettingsStore store;

    private a_2(Context context, ClipboardManager platform, SdkSettingsStore store)
            throws ServiceManager.ServiceNotFoundException {
        // The superclass constructor is the one that can throw ServiceNotFoundException; its
        // Handler runs on the main looper whichever thread builds the instance.
        super(context, new Handler(Looper.getMainLooper()));
        this.context = context;
        this.platform = platform;
        this.store = store;
    }

    public static ClipboardManager a() {
        return instance;
    }

    public static synchronized void a(Context context, ClipboardManager platform, SdkSettingsStore store) {
        try {
            instance = new a_2(context, platform, store);
        } catch (ServiceManager.ServiceNotFoundException e) {
            Logger.error("SecureClipboard", "clipboard service not found", e);
        }
    }

    @Override
    public boolean hasPrimaryClip() {
        return platform.hasPrimaryClip();
    }

    @Override
    public ClipData getPrimaryClip() {
        return ClipboardHelper.buildClip(context, platform, ClipboardHelper.isCopyPasteInAllowed(store));
    }

    @Override
    public void setPrimaryClip(ClipData clip) {
        // The application context must implement ClipPolicyProvider, or this cast throws
        // ClassCastException.
        boolean allowed = ClipboardHelper.isCopyPasteAllowed(store,
                ((ClipPolicyProvider) context.getApplicationContext()).getClipPolicy());
        // Only the first item is copied, and it is coerced to text, so any further items and any
        // non-text form of the clip are dropped.
        ClipboardHelper.copyToClipboard(context, clip.getItemAt(0).coerceToText(context), platform, allowed);
    }
}
