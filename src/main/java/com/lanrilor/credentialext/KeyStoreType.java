/*
 * Lists three credential key-store purposes plus UNKNOWN. Each constant is given an alias string
 * and a display name at construction, and both stay fixed.
 */
package com.lanrilor.credentialext;

public enum KeyStoreType {
    AUTHENTICATION ("LanriLorDerivedCredentialAuthentication", "Authentication"),
    SIGNATURE ("LanriLorDerivedCredentialSignature", "Signature"),
    ENCRYPTION ("LanriLorDerivedCredentialEncryption", "Encryption"),
    UNKNOWN ("", "Unknown");

    private String alias;
    private String displayName;

    KeyStoreType(String alias, String dname){
        this.alias = alias;
        this.displayName = dname;
    }
}
