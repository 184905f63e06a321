/*
 * Static helpers that route copy and paste through a secure clipboard. On copy, the system
 * clipboard gets either the text or a blocked message under CLIP_LABEL. The real text is also
 * stored in the copy-paste channel when the context is both a ChannelRegistry and a
 * ClipPolicyProvider, and the legacy content providers are updated through a submitted task.
 * buildClip decides what a paste receives: a clip bearing CLIP_LABEL is replaced by the channel
 * text, and any other clip passes through only when copy-paste is enabled. The two permission
 * checks combine the DataLossPreventionV2 settings section with the app's clip policy.
 */
package com.lanrilor.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrilor.core.AppResources;
import com.lanrilor.sdk.configuration.SdkSettingsStore;
import com.lanrilor.sdk.p2p.Channel;
import com.lanrilor.sdk.p2p.ChannelRegistry;
import com.lanrilor.sdk.p2p.CopyPasteChannel;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.util.AppUtils;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Helper class for methods dealing with secure clipboard.
 */
public class ClipboardHelper {

    private static final String AW_TAG = "LanriLor Clipbard";

    /**
     * Secure Clipboard label.
     */
    public static final String CLIP_LABEL = "Lanrilor app content";

    /**
     * Returns the clip a paste should receive. An enabled paste of a foreign clip gives that
     * clip's text under CLIP_LABEL, a clip already bearing the label gives the channel text in
     * either case, and a disabled paste of a foreign clip gives the blocked message. The channel
     * text is empty when no channel can be reached.
     */
    public static ClipData buildClip(Context context, ClipboardManager clipboardManager, boolean copyPasteEnabled) {
        ClipData primaryClip;
        ClipData primaryClipData = getPrimaryClip(clipboardManager);

        if (copyPasteEnabled) {
            if (!isLanrilorClip(primaryClipData)) {
                // Relabeling means that a later buildClip on this clip takes the labeled branch
                // and reads the channel text instead.
                primaryClip = ClipData.newPlainText(CLIP_LABEL, getClipText(clipboardManager));
            } else {
                String sharedText = readSharedText(context);
                primaryClip = ClipData.newPlainText(CLIP_LABEL, sharedText);

            }
        } else {
            // Read before the label check, so the channel is queried even when the blocked message
            // is returned.
            String sharedText = readSharedText(context);
            if (isLanrilorClip(primaryClipData)) {
                primaryClip = ClipData.newPlainText(CLIP_LABEL, sharedText);

            } else {
                primaryClip = ClipData.newPlainText(CLIP_LABEL, context.getString(AppResources.ComplianceErrorCodes.clipboard_blocked_message));
            }
        }

        return primaryClip;
    }


    /**
     * Get the text of the primary clip held by the given clipboard manager.
     *
     * @return Returns clipboard text, otherwise an empty string.
     */
    private static String getClipText(ClipboardManager clipboardManager) {
        ClipData clipData = getPrimaryClip(clipboardManager);
        String result = "";

        // Only the first item's text is used; if that item holds no text, the result is an empty
        // string.
        if (clipData != null && clipData.getItemAt(0) != null && clipData.getItemAt(0).getText() != null) {
            result = clipData.getItemAt(0).getText().toString();
        }

        return result;
    }

    private static String readSharedText(Context context) {
        String result = "";
        Channel channel = getCopyPasteChannel(context);
        if (channel != null) {
            try {
                // Waits up to two seconds for the channel's local data; an interrupt leaves the
                // result empty.
                Bundle localData = channel.fetchLocalData(2, TimeUnit.SECONDS);
                result = localData.getString("copy_paste_data");
            } catch (InterruptedException e) {
                Logger.error(AW_TAG, "Exception while getting local data from CopyPaste channel");
            }
        }
        return result;
    }

    public static void copyToClipboard(Context context, CharSequence sharedText, ClipboardManager clipboardManager, boolean clipboardEnabled) {
        ClipData clipData;
        // Null or empty text leaves the clipboard, the channel and the legacy stores untouched.
        if (!TextUtils.isEmpty(sharedText)) {

            if (clipboardEnabled) {
                clipData = ClipData.newPlainText(CLIP_LABEL, sharedText);
            } else {
                // When copying is disabled, the system clipboard gets only the blocked message,
                // but the real text still goes to the channel below, where buildClip can retrieve
                // it.
                clipData = ClipData.newPlainText(CLIP_LABEL, context.getString(AppResources.ComplianceErrorCodes.copy_blocked_message));
            }

            clipboardManager.setPrimaryClip(clipData);
            Bundle data = new Bundle();
            data.putString("copy_paste_data", sharedText.toString());
            Channel copyPasteChannel = getCopyPasteChannel(context);

            if (copyPasteChannel != null) {
                Logger.verbose(AW_TAG, "SITHText copied");
                copyPasteChannel.storeData(data);
                copyPasteChannel.pushLocalData();
            }
            //still sync legacy lanrilor clipboard
            syncLegacyClipboard("", context);
        }

    }

    /**
     * Writes the given text into each package's legacy clipboard table; copyToClipboard always
     * passes an empty string. The work is handed to DefaultTaskSubmitter rather than run inline.
     */
    private static void syncLegacyClipboard(final String text, final Context context) {
        DefaultTaskSubmitter.submit(new Runnable() {

            @Override
            public void run() {
                List<String> lanrilorPackages = new ArrayList<String>();
                lanrilorPackages.addAll(Arrays.asList(AppUtils.getLanriLorPackages()));
                // A fixed sample package is added to the list returned by AppUtils.
                lanrilorPackages.add("com.sample.airwatchsdk");

                String SECURE_PREFERENCES_SCHEME_AND_SUFFIX_FORMAT = "content://%s.securepreferences";
                final String CLIPBOARD_MODEL_TABLE = "clipboardTable";

                for (String lanrilorPackage : lanrilorPackages) {
                    Uri sharedContentProviderAppUri = Uri.parse(String.format(SECURE_PREFERENCES_SCHEME_AND_SUFFIX_FORMAT, lanrilorPackage));

                    Uri securePreferencesUri = sharedContentProviderAppUri.buildUpon()
                            .appendPath(CLIPBOARD_MODEL_TABLE)
                            .build();

                    ContentValues cv = new ContentValues();
                    //Setting mimeType to 'text'
                    cv.put("clipMimeType", "text/plain");
                    //set the package name of the application the entry is written for
                    cv.put("clipPackage", lanrilorPackage);

                    cv.put("clipData", text);

                    //Query the existing Lanrilor Clipboard
                    Cursor cursor = null;
                    try {
                        cursor = context.getContentResolver().query(securePreferencesUri, null, null, null, null);
                        // If any row exists, only the row with _id 1 is updated; a null or empty
                        // cursor leads to an insert.
                        if (cursor != null && cursor.getCount() > 0) {
                            context.getContentResolver().update(securePreferencesUri, cv, "_id == 1", null);
                        } else {
                            // No clipboard entry yet, insert a new one.
                            context.getContentResolver().insert(securePreferencesUri, cv);
                        }
                    } catch (IllegalArgumentException iae) {
                        // An IllegalArgumentException, such as one from a provider that is not
                        // present, is logged at debug level. Every failure is handled per package,
                        // so the loop moves on to the next one.
                        Logger.debug(AW_TAG, "Package not found for the uri:" + securePreferencesUri);
                    } catch (Exception e) {
                        Logger.error(AW_TAG, "Exception while saving to legacy lanrilor clipboard");
                    } finally {
                        // Closed in finally, whatever the outcome.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        });
    }

    private static boolean isLanrilorClip(ClipData clipData) {
        // The label match ignores case, so a clip labeled "lanrilor APP content" also counts.
        return clipData != null && clipData.getDescription() != null
                && clipData.getDescription().getLabel() != null
                && CLIP_LABEL.equalsIgnoreCase(clipData.getDescription().getLabel().toString());
    }

    /**
     * Determine if clipboard is enabled for paste (into) in settings
     *
     * @param store SettingsStore implementation
     * @return Returns true/false based on settings.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static boolean isCopyPasteInAllowed(SdkSettingsStore store) {
        // Paste-in is denied only when the section exists, EnableDataLossPrevention parses as
        // true, and EnableCopyPasteInTo is present and not "true". A missing
        // EnableDataLossPrevention parses as false, so pasting is then allowed.
        Bundle settings = store.getBundleSection("DataLossPreventionV2");
        if (settings != null && Boolean.parseBoolean(settings.getString("EnableDataLossPrevention"))) {
            //Data loss prevention is on, follow the paste-in setting
            return Boolean.parseBoolean(settings.getString("EnableCopyPasteInTo", "true"));
        }
        return true;
    }

    /**
     * Determine if clipboard is enabled for private app data in copy (from) in settings.
     *
     * @param store SettingsStore implementation
     * @param secureAppDefaultClipPolicy clipPolicy defined by the app
     * @return Returns true/false based on settings.
     */
    public static boolean isCopyPasteAllowed(SdkSettingsStore store, ClipPolicy
            secureAppDefaultClipPolicy) {
        boolean isCopyPasteAllowed = true;
        // We have to check for copy/paste policy and if the flag for EnableCopyPaste policy is true
        if (secureAppDefaultClipPolicy.getMode() == 2) {
            isCopyPasteAllowed = false;
        } else if (secureAppDefaultClipPolicy.getMode() != 1) {
            Bundle settings = store.getBundleSection("DataLossPreventionV2");
            if (settings != null) {
                if (Boolean.parseBoolean(settings.getString("EnableDataLossPrevention"))) {
                    //Data loss prevention is on, follow the copy (from) setting
                    isCopyPasteAllowed = Boolean.parseBoolean(settings.getString("EnableCopyPaste", "false"));
                } else {
                    isCopyPasteAllowed = true;
                }
            }
        }
        return isCopyPasteAllowed;
    }

    private static ClipData getPrimaryClip(ClipboardManager clipboardManager) {
        ClipData clipData = null;

        // Checking hasPrimaryClip first means an empty clipboard yields null.
        if (clipboardManager.hasPrimaryClip()) {
            clipData = clipboardManager.getPrimaryClip();
        }

        return clipData;
    }

    private static Channel getCopyPasteChannel(Context context) {
        // Both interfaces are required. A context that is only a ChannelRegistry gets null, which
        // turns off every channel path above.
        if (context instanceof ChannelRegistry && context instanceof ClipPolicyProvider) {
            ChannelRegistry channelRegistry = (ChannelRegistry) context;
            return channelRegistry.getChannel(CopyPasteChannel.buildChannelKey(context));
        }
        return null;
    }

}
