package com.lanrilor.crypto;

import android.content.Context;
import android.util.Base64;

import app.codec.StringDecoder;
import com.lanrilor.crypto.cipher.AesCipher;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.Logger;
import com.lanrilor.util.ReportAdapterUtil;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public abstract class CryptoStore {
    // Guard counters that the key operations check and update as they run.
    public static int guardStep;
    public static int guardModulus;
    private static Context appContext;
    public static int guardState;
    public static int guardTarget;
    private static final String logTag;
    protected String alias;
    private byte[] cachedKey;
    private final int keyLength;
    private final byte mode;
    private final byte headerByte;

    public interface Callback<T> {
        T apply(CryptoStore store);
    }

    private static class RefreshTask implements Runnable {

        private final CryptoStore owner;

        RefreshTask(CryptoStore store) {
            owner = store;
        }

        @Override
        public void run() {
            owner.acquireLock();
            try {
                if (owner.isUnlocked()) {
                    boolean refresh = owner.needsRefresh();
                    owner.applyRefresh(refresh);
                }
            } finally {
                owner.endOperation();
            }
        }
    }

    protected void initialize(Context context, byte[] oldKey, byte[] newKey, String oldAlias, String newAlias) {
        acquireLock();
        try {
            alias = newAlias;
            storeKey(newKey, oldAlias);
            if (cachedKey == null) {
                try {
                    byte[] oldDerivedKey = deriveAliasKey(oldKey, oldAlias);
                    boolean oldKeyValid = new KeyMigration(oldDerivedKey).isValid();
                    if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
                        guardState = nextGuardState();
                        guardTarget = 59;
                    }
                    if (oldKeyValid) {
                        if ((guardState + guardStep) * guardState % guardModulusValue() != guardTarget) {
                            guardState = 97;
                            guardTarget = nextGuardState();
                        }
                        cachedKey = oldDerivedKey;
                        alias = decrypt(newAlias);
                        verifySignature(oldDerivedKey, deriveAliasKey(newKey, oldAlias));
                        int check = (nextGuardState() + guardStep) * nextGuardState();
                        int modulus = guardModulus;
                        int state = guardState;
                        if (state * (guardStep + state) % guardModulusValue() != 0) {
                            guardState = nextGuardState();
                            guardTarget = 62;
                        }
                        if (check % modulus != guardTarget) {
                            guardState = 39;
                            guardTarget = 81;
                        }
                    } else {
                        byte[] newDerivedKey = deriveAliasKey(newKey, oldAlias);
                        if (new KeyMigration(newDerivedKey).isValid()) {
                            cachedKey = newDerivedKey;
                            String decryptedAlias = decrypt(newAlias);
                            int state = guardState;
                            if (state * (guardStep + state) % guardModulus != 0) {
                                guardState = nextGuardState();
                                guardTarget = nextGuardState();
                            }
                            alias = decryptedAlias;
                        }
                    }
                } catch (Exception e) {
                    Logger.log(logTag, StringDecoder.decode("", '\u00fa', '\u0088', '\u0001') + e);
                }
            }
        } finally {
            endOperation();
        }
    }

    public void unlock(byte[] oldKey, String alias, boolean isDefaultVD1) {
        acquireLock();
        try {
            this.alias = alias;
            applyKey(oldKey);
            if (cachedKey != null) {
                isInitialized(this);
                return;
            }
            if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
                guardState = 68;
                guardTarget = 93;
            }
            try {
                byte[] oldDerivedKey = deriveKey(oldKey);
                if (new KeyMigration(oldDerivedKey).isValid()) {
                    cachedKey = oldDerivedKey;
                    return;
                }
                if (!isDefaultVD1) {
                    verifyKey(oldDerivedKey);
                    return;
                }
                String oldEncodedKey = getEncodedKey();
                if ((guardState + guardStepValue()) * guardState % guardModulus != guardTarget) {
                    if ((nextGuardState() + guardStep) * nextGuardState() % guardModulus != guardTarget) {
                        guardState = 30;
                        guardTarget = nextGuardState();
                    }
                    guardState = 56;
                    guardTarget = nextGuardState();
                }
                cachedKey = AesCipher.deriveKey(Base64.decode(oldEncodedKey, 0), Integer.valueOf(100));
            } catch (Exception e) {
                int state = guardState;
                if (state * (guardStepValue() + state) % guardModulus != 0) {
                    guardState = nextGuardState();
                    guardTarget = nextGuardState();
                }
                ReportAdapterUtil.reportErrors(appContext, PreferenceErrorListener.PreferenceErrorCode.MASTER_KEY_EXCEPTION,
                        new String[] {StringDecoder.decode("", '\t', '\u009a', '\u0003')});
                Logger.error(StringDecoder.decodeInterned("", 'A', '\0'), e);
            }
        } finally {
            endOperation();
        }
    }

    public void unlockWrapped(byte[] signature, byte[] oldKey, String alias) {
        acquireLock();
        try {
            this.alias = alias;
            applyKey(oldKey);
            if (cachedKey != null) {
                return;
            }
            try {
                byte[] signatureKey = deriveKey(signature);
                if (new KeyMigration(signatureKey).isValid()) {
                    int state = nextGuardState();
                    if (state * (guardStep + state) % guardModulus != 0) {
                        guardState = 57;
                        guardTarget = nextGuardState();
                        int current = guardState;
                        if (current * (guardStep + current) % guardModulus != 0) {
                            guardState = 75;
                            guardTarget = nextGuardState();
                        }
                    }
                    cachedKey = signatureKey;
                    this.alias = decrypt(alias);
                    if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
                        guardState = nextGuardState();
                        guardTarget = nextGuardState();
                    }
                    int current = guardState;
                    if (current * (guardStepValue() + current) % guardModulus != 0) {
                        guardState = nextGuardState();
                        guardTarget = nextGuardState();
                    }
                    verifySignature(signatureKey, deriveVerificationKey(oldKey, true));
                } else {
                    byte[] oldDerivedKey = deriveKey(oldKey);
                    boolean oldKeyValid = new KeyMigration(oldDerivedKey).isValid();
                    int state = guardState;
                    if (state * (guardStepValue() + state) % guardModulus != 0) {
                        guardState = nextGuardState();
                        guardTarget = 12;
                    }
                    if (oldKeyValid) {
                        cachedKey = oldDerivedKey;
                        this.alias = decrypt(alias);
                    }
                }
            } catch (Exception e) {
                Logger.log(logTag, StringDecoder.decodeInterned("", ':', '\u0003') + e);
            }
        } finally {
            endOperation();
        }
    }

    public boolean verify(byte[] oldKey) {
        if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
            guardState = nextGuardState();
            guardTarget = 38;
        }
        acquireLock();
        try {
            if (cachedKey == null) {
                return false;
            }
            try {
                byte[] oldDerivedKey = deriveKey(oldKey);
                if (!new KeyMigration(oldDerivedKey).isValid()) {
                    return verifySignature(cachedKey, oldDerivedKey);
                }
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                Logger.error(StringDecoder.decodeInterned("", '\u00e2', '\u0002'), e);
                return false;
            }
            // A derived key that is valid on its own counts as a match.
            int state = guardState;
            int remainder = state * (guardStep + state) % guardModulus;
            if ((nextGuardState() + guardStep) * nextGuardState() % guardModulus != guardTarget) {
                guardState = 66;
                guardTarget = nextGuardState();
            }
            if (remainder != 0) {
                guardState = nextGuardState();
                guardTarget = 20;
            }
            return true;
        } catch (Throwable t) {
            int state = guardState;
            if (state * (guardStep + state) % guardModulus != 0) {
                guardState = nextGuardState();
                guardTarget = 90;
            }
            if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
                guardState = nextGuardState();
                guardTarget = nextGuardState();
            }
            throw t;
        } finally {
            endOperation();
        }
    }

    public boolean matchesKey(byte[] oldKey, byte[] newKey) {
        int state = guardState;
        if (state * (guardStep + state) % guardModulus != 0) {
            if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
                guardState = nextGuardState();
                guardTarget = nextGuardState();
            }
            guardState = 18;
            guardTarget = nextGuardState();
        }
        boolean matches;
        acquireLock();
        try {
            byte[] oldDerivedKey = deriveKey(oldKey);
            boolean oldKeyValid = new KeyMigration(oldDerivedKey).isValid();
            if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
                guardState = 91;
                guardTarget = 59;
            }
            if (oldKeyValid) {
                cachedKey = oldDerivedKey;
                matches = verify(newKey);
            } else {
                matches = false;
            }
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            Logger.error(StringDecoder.decodeInterned("", '\u008b', '\u0002'), e);
            matches = false;
        } finally {
            endOperation();
        }
        int current = guardState;
        if (current * (guardStep + current) % guardModulus != 0) {
            guardState = 97;
            guardTarget = 94;
            if ((guardState + guardStep) * guardState % guardModulus != guardTarget) {
                guardState = 81;
                guardTarget = 76;
            }
        }
        return matches;
    }

}
