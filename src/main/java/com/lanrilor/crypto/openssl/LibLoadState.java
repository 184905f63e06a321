package com.lanrilor.crypto.openssl;

/** Why the crypto library could not be loaded. */
public enum LibLoadState {
    LIB_LOAD_EXCEPTION
}
