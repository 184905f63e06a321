/*
 * Stateless static helpers that look up channels in the application's registry, list peer packages
 * in two ways, and convert channel data between Bundle, ContentValues and Cursor. The v1 list
 * comes from the broadcast receivers of the pull action, and the v2 list from installed packages
 * that declare a provider whose authority is their own package name plus ".p2p". The two
 * conversions map the same six value types plus byte[] in both directions, and anything else
 * becomes a string.
 */
package com.lanrilor.sdk.p2p;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the peer packages of the P2P channels and converts channel data between the forms the
 * provider and the resolver pass (Bundle, ContentValues, Cursor).
 * V1 peers take the pull/push broadcasts (other packages only); v2 peers publish a
 * "&lt;package&gt;.p2p" provider (this app included).
 */
public final class PeerPackages {

    /**
     * No instances are made, so every member is static and no state is shared between calls.
     */
    private PeerPackages() {
    }

    /** The channel registered under the key in the application's registry, or null. */
    public static Channel getChannel(Context context, String key) {
        Context app = context.getApplicationContext();
        // A null key, or an application context that is not a ChannelRegistry, gives null;
        // PbeChannelHelper turns that null into an empty channel id.
        if (key == null || !(app instanceof ChannelRegistry)) {
            return null;
        }
        return ((ChannelRegistry) app).getChannel(key);
    }

    /** The packages that receive the v1 broadcasts. */
    public static List<String> getPeerPackages(Context context) {
        return getV1Packages(context);
    }

    public static List<String> getV1Packages(Context context) {
        List<String> packages = new ArrayList<>();
        // The receivers are resolved with flags 0, and results are kept in the order the package
        // manager returns them.
        List<ResolveInfo> receivers = context.getPackageManager()
                .queryBroadcastReceivers(new Intent("com.lanrilor.p2p.intent.action.PULL_DATA"), 0);
        if (receivers != null) {
            for (ResolveInfo info : receivers) {
                // Resolve results without activityInfo are skipped rather than dereferenced.
                String name = info.activityInfo == null ? null : info.activityInfo.packageName;
                // This app's own package is left out, and a package with several matching
                // receivers is listed only once.
                if (name != null && !name.equals(context.getPackageName()) && !packages.contains(name)) {
                    packages.add(name);
                }
            }
        }
        return packages;
    }

    public static List<String> getV2Packages(Context context) {
        List<String> packages = new ArrayList<>();
        // The GET_PROVIDERS flag is needed so that info.providers is filled in; without it no
        // package would match.
        List<PackageInfo> installed = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
        if (installed != null) {
            for (PackageInfo info : installed) {
                // A package that declares no providers has a null array and is skipped.
                if (info.providers == null) {
                    continue;
                }
                for (ProviderInfo provider : info.providers) {
                    // The match must be exact. For example, package "org.sample.app" counts only
                    // for authority "org.sample.app.p2p", and this app is not excluded.
                    if ((info.packageName + ".p2p").equals(provider.authority)) {
                        packages.add(info.packageName);
                        // The loop stops at the first match, so each package is added at most
                        // once.
                        break;
                    }
                }
            }
        }
        return packages;
    }

    /** The packages that pushed data goes to. */
    public static List<String> getPushTargets(Context context) {
        return getV2Packages(context);
    }

    public static boolean isEmpty(Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }

    /** A one-row cursor that carries the bundle as its extras. */
    public static Cursor toCursor(Bundle bundle) {
        // The cursor has one "_id" column and a single row holding 0, so it is never empty; the
        // actual data travels in the extras.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"}, 1);
        cursor.addRow(new Object[]{0});
        cursor.setExtras(bundle);
        return cursor;
    }

    public static ContentValues toContentValues(Bundle bundle) {
        ContentValues values = new ContentValues();
        // The bundle must not be null. Short, Byte, String, other arrays and nested bundles all
        // fall through to toString, so only the listed types keep their type.
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof Integer) {
                values.put(key, (Integer) value);
            } else if (value instanceof Long) {
                values.put(key, (Long) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value);
            } else if (value instanceof Float) {
                values.put(key, (Float) value);
            } else if (value instanceof Double) {
                values.put(key, (Double) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else {
                values.put(key, value.toString());
            }
        }
        return values;
    }

    public static Bundle toBundle(ContentValues values) {
        Bundle bundle = new Bundle();
        // A null ContentValues gives an empty bundle instead of failing.
        if (values == null) {
            return bundle;
        }
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value == null) {
                // A null value keeps its key as a null String, so the original type is lost.
                bundle.putString(key, null);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof byte[]) {
                bundle.putByteArray(key, (byte[]) value);
            } else {
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
