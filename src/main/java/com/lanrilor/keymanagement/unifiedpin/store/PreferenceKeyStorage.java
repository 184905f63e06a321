/*
 * Keeps the key settings as strings in one private SharedPreferences file: byte arrays as Base64
 * without line breaks, numbers and flags as their decimal or true/false text, and a null value as
 * a removed key. Each setter applies its change at once, so the getters read the preferences
 * directly and load has nothing to do. A transaction is a JSON snapshot of every stored pair,
 * taken by beginTransaction. cancelTransaction clears the file and writes the snapshot back, while
 * endTransaction only drops it. migrate opens such a transaction before it sets the migrated flag.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

/**
 * TokenSettings kept in private preferences: the key blobs of positions 1 and 2 (string and
 * name of each), the salts, the escrow blob (host), the token's user id, version and auth
 * metadata. Every write is stored at once; a transaction keeps a copy of the state to restore
 * on cancel.
 */
public class PreferenceKeyStorage implements TokenSettings {
    private static final String TAG = "PreferenceKeyStorage";
    /**
     * The name of the private preferences file; reset and restoreKeyState clear every key in it.
     */
    private static final String PREFS = "pbe_key_storage";
    /**
     * Prefix of the per-position keys, so position 1 is stored under "ep_1" and position 2 under
     * "ep_2"; names use "ep_name_1" and "ep_name_2".
     */
    private static final String STRING_AT = "ep_";
    private static final String NAME_AT = "ep_name_";
    private static final String DK_SALT = "dk_salt";
    private static final String RS1 = "rs1";
    private static final String RS2 = "rs2";
    private static final String PZ_LEBOX = "pz_lebox";
    private static final String HOST = "host";
    private static final String USER_ID = "user_id";
    private static final String VERSION = "version";
    private static final String KEY_VERSION = "key_version";
    private static final String ENCRYPTION_MODE = "encryption_mode";
    private static final String AUTH_META = "auth_meta";
    private static final String ESCROWED = "escrowed";
    private static final String MIGRATED = "migrated";

    private final SharedPreferences prefs;
    /**
     * Snapshot made by getKeyState while a transaction is open. It is null when none is open, and
     * then cancelTransaction restores nothing.
     */
    private byte[] transactionState;

    public PreferenceKeyStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return prefs.getString(key, null);
    }

    /**
     * A null value removes the key instead of storing it, so a cleared field reads back as null.
     * Each call applies its own editor: the in-memory change is immediate and the disk write is
     * asynchronous.
     */
    private void put(String key, String value) {
        if (value == null) {
            prefs.edit().remove(key).apply();
        } else {
            prefs.edit().putString(key, value).apply();
        }
    }

    /**
     * A missing or empty value reads as null rather than as an empty array.
     */
    private byte[] getBytes(String key) {
        String value = get(key);
        return TextUtils.isEmpty(value) ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    private void putBytes(String key, byte[] value) {
        put(key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }

    /**
     * A missing or empty value gives defaultValue; getVersion uses this to report 1 before any
     * version is written.
     */
    private int getInt(String key, int defaultValue) {
        String value = get(key);
        return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value);
    }

    @Override
    public boolean hasAt(int pos) {
        // An empty string counts as no entry, the same as a removed key.
        return !TextUtils.isEmpty(getStringAt(pos));
    }

    @Override
    public String getStringAt(int pos) {
        return get(STRING_AT + pos);
    }

    @Override
    public String getNameAt(int pos) {
        return get(NAME_AT + pos);
    }

    @Override
    public byte[] getDkSalt() {
        return getBytes(DK_SALT);
    }

    @Override
    public byte[] getRs1() {
        return getBytes(RS1);
    }

    @Override
    public byte[] getPzLebox() {
        return getBytes(PZ_LEBOX);
    }

    @Override
    public String getHost() {
        return get(HOST);
    }

    @Override
    public Long getUserId() {
        String value = get(USER_ID);
        // Without a stored id the result is 0, not null.
        return TextUtils.isEmpty(value) ? 0L : Long.parseLong(value);
    }

    @Override
    public int getVersion() {
        return getInt(VERSION, 1);
    }

    @Override
    public AuthMetaData getAuthMetaData() {
        return AuthMetaData.getAuthMetaDataFromString(get(AUTH_META));
    }

    /** A migrated storage also keeps the key blobs of position 1. */
    @Override
    public boolean isLocked() {
        return isMigrated();
    }

    @Override
    public boolean isMigrated() {
        // parseBoolean gives false for a missing key, so only stored text equal to "true"
        // (ignoring case), as migrate writes it, counts.
        return Boolean.parseBoolean(get(MIGRATED));
    }

    /** Values are read from the preferences on each call. */
    @Override
    public void load() {
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void commit() {
        // Commits, synchronously, an editor with no edits of its own; the values themselves were
        // already applied by each put.
        prefs.edit().commit();
    }

    @Override
    public void removeAt(int pos) {
        // Drops both the string and the name, so hasAt(pos) turns false; clearAt drops only the
        // name and keeps the string.
        put(STRING_AT + pos, null);
        put(NAME_AT + pos, null);
    }

    @Override
    public void clearAt(int pos) {
        put(NAME_AT + pos, null);
    }

    /** Drops the names of both positions; they are written again with the next master key. */
    @Override
    public void clearAll() {
        clearAt(1);
        clearAt(2);
    }

    @Override
    public void setRs1(byte[] rs1) {
        putBytes(RS1, rs1);
    }

    /** Takes the stored fields of the token, as the token storages build it from this storage. */
    @Override
    public void setToken(TokenBase tokenData) {
        // Each setter writes its own key at once. If an exception is thrown part way, the fields
        // written before it stay stored unless the call runs inside a transaction that is
        // cancelled.
        setUserId(tokenData.timestamp);
        setStringAt(1, tokenData.encodeField(1));
        setNameAt(1, tokenData.decodeField(1));
        setRs1(tokenData.getDkSalt());
        setPzLebox(tokenData.getPzLebox());
        setAuthMetaData(tokenData.getAuthMetaData());
        setStringAt(2, tokenData.encodeField(2));
        setNameAt(2, tokenData.decodeField(2));
        setVersion(tokenData.getVersion());
    }

    @Override
    public void setStringAt(int pos, String token) {
        put(STRING_AT + pos, token);
    }

    @Override
    public void setNameAt(int pos, String name) {
        put(NAME_AT + pos, name);
    }

    @Override
    public void setDkSalt(byte[] salt) {
        putBytes(DK_SALT, salt);
    }

    @Override
    public void setPzLebox(byte[] pzLebox) {
        putBytes(PZ_LEBOX, pzLebox);
    }

    @Override
    public void setHost(String host) {
        put(HOST, host);
    }

    @Override
    public void setUserId(long id) {
        // Stored as decimal text, which getUserId reads back with parseLong.
        put(USER_ID, Long.toString(id));
    }

    @Override
    public void setAuthMetaData(AuthMetaData authMetaData) {
        put(AUTH_META, authMetaData == null ? null : authMetaData.convertToString());
    }

    @Override
    public void setEscrowed(boolean escrowed) {
        put(ESCROWED, Boolean.toString(escrowed));
    }

    @Override
    public void setVersion(int version) {
        put(VERSION, Integer.toString(version));
    }

    @Override
    public void save() {
        commit();
    }

    /** Moves the storage to the layout with position 1 and starts a transaction. */
    @Override
    public void migrate() {
        beginTransaction();
        // The snapshot is taken before the flag is written, so cancelTransaction also removes the
        // migrated flag.
        put(MIGRATED, Boolean.TRUE.toString());
    }

    /** Ready once the salt of the passcode key exists. */
    @Override
    public boolean isReady() {
        return getRs1() != null;
    }

    /** Enabled while a master key blob is stored under the passcode. */
    @Override
    public boolean isEnabled() {
        return hasAt(2) || hasAt(1);
    }

    @Override
    public byte[] getSalt() {
        return getRs1();
    }

    @Override
    public void reset() {
        // Clears every key of the file. Dropping the snapshot means a later cancelTransaction
        // restores nothing.
        prefs.edit().clear().apply();
        transactionState = null;
    }

    @Override
    public void setRs2(byte[] rs2) {
        putBytes(RS2, rs2);
    }

    @Override
    public void setKeyVersion(int version) {
        put(KEY_VERSION, Integer.toString(version));
    }

    @Override
    public void setTokenVersion(int version) {
        setVersion(version);
    }

    @Override
    public void setEncryptionMode(int mode) {
        put(ENCRYPTION_MODE, Integer.toString(mode));
    }

    @Override
    public byte[] getKeyState() {
        // Every value is copied as its String.valueOf text; this class writes only strings, so its
        // own values round-trip unchanged.
        JSONObject state = new JSONObject();
        try {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                state.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "could not copy the key state", e);
        }
        // UTF-8 bytes of the JSON text, the form restoreKeyState parses.
        return state.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void restoreKeyState(byte[] state) {
        // Null means there is no snapshot, as after endTransaction or reset; the stored values are
        // left as they are.
        if (state == null) {
            return;
        }
        try {
            JSONObject values = new JSONObject(new String(state, StandardCharsets.UTF_8));
            // clear() in the same editor as the puts removes keys written after the snapshot, so
            // the file ends up equal to the snapshot. commit writes it before cancelTransaction
            // returns. On a JSON error the editor is never committed and nothing changes.
            SharedPreferences.Editor editor = prefs.edit().clear();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                editor.putString(key, values.getString(key));
            }
            editor.commit();
        } catch (JSONException e) {
            Logger.error(TAG, "could not restore the key state", e);
        }
    }

    @Override
    public void beginTransaction() {
        // Writes after this point still reach the preferences at once; only cancelTransaction
        // brings this copy back.
        transactionState = getKeyState();
    }

    @Override
    public void endTransaction() {
        // Keeps the current values and forgets the snapshot.
        transactionState = null;
    }

    @Override
    public void cancelTransaction() {
        restoreKeyState(transactionState);
        transactionState = null;
    }
}
