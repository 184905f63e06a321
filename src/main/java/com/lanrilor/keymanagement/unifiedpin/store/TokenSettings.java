/*
 * Declares persisted pin settings: indexed string and name slots, salts, rs1, pzLebox, host, user
 * id, version and auth metadata, plus load, commit, save, migrate and transaction calls. The token
 * storages read slots 1 and 2 and the other values to build the current token.
 */
package com.lanrilor.keymanagement.unifiedpin.store;

import com.lanrilor.login.ui.jsonmodel.AuthMetaData;

/**
 * Pin Storage
 */
public interface TokenSettings {

    /**
     * pos selects a slot; the storages in this package use only 1 and 2.
     */
    boolean hasAt(int pos);
    String getStringAt(int pos);
    String getNameAt(int pos);

    byte[] getDkSalt();
    byte[] getRs1();
    byte[] getPzLebox();
    String getHost();
    Long getUserId();
    int getVersion();
    AuthMetaData getAuthMetaData();

    boolean isLocked();
    boolean isMigrated();

    void load();
    void commit();
    void removeAt(int pos);
    void clearAt(int pos);
    void clearAll();

    void setRs1(byte[] rs1);
    void setToken(TokenBase tokenData);
    void setStringAt(int pos, String token);
    void setNameAt(int pos, String name);

    void setDkSalt(byte[] salt);
    void setPzLebox(byte[] pzLebox);
    void setHost(String host);
    void setUserId(long id);
    void setAuthMetaData(AuthMetaData authMetaData);
    void setEscrowed(boolean escrowed);
    void setVersion(int version);

    void save();
    /**
     * Can throw reflection exceptions; RotateTokenTask calls it before building a new token.
     */
    void migrate() throws IllegalAccessException, NoSuchMethodException;

    boolean isReady();
    boolean isEnabled();
    byte[] getSalt();
    void reset();
    void setRs2(byte[] rs2);
    void setKeyVersion(int version);
    void setTokenVersion(int version);
    void setEncryptionMode(int mode);

    /** A copy of all stored values, for {@link #restoreKeyState(byte[])}. */
    byte[] getKeyState();
    void restoreKeyState(byte[] state);

    /** Writes made after beginTransaction are undone by cancelTransaction and kept by endTransaction. */
    void beginTransaction();
    void endTransaction();
    void cancelTransaction();

}
