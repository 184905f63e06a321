package com.lanrilor.crypto.openssl;

/** The crypto library could not be loaded. */
public class OpenSSLLoadException extends Exception {
    private final LibLoadState state;

    public OpenSSLLoadException(LibLoadState state) {
        super(state.name());
        this.state = state;
    }

    public LibLoadState getState() {
        return state;
    }
}
