package com.lanrilor.crypto;

/**
 * Abstracts the access to persist the master key and storage vector.
 */
interface KeyStorage {

    /**
     * Sets the version number of the keystore.
     */
    void setKeystoreVersion(int version);

    /**
     * Gets the version number of the keystore.
     */
    int getKeystoreVersion();

    /**
     * Stores the storage vector.
     */
    void setVector(String vector);

    /**
     * Stores flag for if the master key is escrowed or not.
     */
    void setKeyEscrowed(boolean isKeyEscrowed);

    /**
     * Retrieve the stored vector.
     */
    String getVector();

    /**
     * Stores the konami code.
     */
    void setKonamiCode(String konamiCode);

    /**
     * Retrieve the konami code.
     */
    String getKonamiCode();

    /**
     * Stores the master key.
     */
    void setMasterKey(String masterKey);

    /**
     * Retrieve the master key.
     */
    String getMasterKey();

    /**
     * Clears the master key, escrow flag, konami code and vector.
     */
    void clearAll();

    /**
     * Clear only Vector in KeyStorage.
     */
    void clearVector();
}
