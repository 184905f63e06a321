package com.lanrilor.crypto;

import android.content.Context;

import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.util.Logger;

import java.io.ByteArrayOutputStream;

import app.codec.StringDecoder;

public abstract class CryptoStore {
    protected static CryptoStore instance;
    private static final String logTag = CryptoStore.class.getSimpleName();
    public static int counter;
    public static int one;
    public static int modulus;
    public static int checksum;

    private KeyStorage config;
    protected String alias;
    private byte[] cachedKey;

    private final int keyLength = 20000;
    private final byte headerByte = 0x20;
    private final byte mode = headerByte;

    private static Context appContext;
    private static class RefreshTask implements Runnable {
        private final CryptoStore owner;

        RefreshTask(CryptoStore store) {
            this.owner = store;
        }

        @Override
        public void run() {
            CryptoStore.startOperation(owner);
            try {
                if (owner.isUnlocked()) {
                    boolean flag = owner.needsRefresh();
                    owner.applyRefresh(flag);
                }
            } finally {
                CryptoStore.finishOperation(owner);
            }
        }
    }

    static {
        counter = 29;
        one = 1;
        modulus = 2;
        if ((counter + one) * counter % modulus != checksum) {
            counter = generateFactor();
            checksum = 36;
        }
        int seed = generateFactor() + one;
        if (seed * generateFactor() % modulus != checksum) {
            if (counter * (one + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = generateFactor();
            }
            counter = generateFactor();
            checksum = generateFactor();
            if ((counter + one) * counter % modulus != checksum) {
                if (counter * (one + counter) % modulus != 0) {
                    counter = 5;
                    checksum = generateFactor();
                }
                counter = 90;
                checksum = generateFactor();
            }
        }
    }

    public CryptoStore(Context context) {
        appContext = context.getApplicationContext();
        Logger.debug(StringDecoder.decode("", 'w', '\u0005'));
        config = createStore(context);
    }

    public static int generateFactor() {
        return 98;
    }

    protected CryptoStore(Context context, boolean unlocked, byte[] payload, String storeId, String password) {
        this(context);
        refreshKey(payload, password);

        if (password != null) {
            validatePassword(payload, password);
        }

        unlock(payload, storeId, unlocked);
    }

    protected CryptoStore(byte[] input, byte[] payload, String storeId, Context context, String password) {
        this(context);
        refreshKey(input, password);

        if (password != null) {
            validatePassword(input, password);
        }

        unlockWrapped(input, payload, storeId);
    }

    protected CryptoStore(Context context, byte[] key, byte[] payload, String storeId, String password) {
        this(context);
        refreshKey(key, storeId);
        initialize(context, key, payload, storeId, password);
    }

    // Schedules a refresh of the given store on a background task when it is unlocked.
    public static boolean isInitialized(CryptoStore store) {
        if ((counter + one) * counter % modulus != checksum) {
            counter = generateFactor();
            checksum = generateFactor();
        }
        if (counter * (one + counter) % modulus != 0) {
            int factor = generateFactor();
            if (counter * (one + counter) % modulus != 0) {
                counter = 39;
                checksum = generateFactor();
            }
            counter = factor;
            checksum = 89;
            if (counter * (one + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = generateFactor();
                if (counter * (one + counter) % modulus != 0) {
                    counter = generateFactor();
                    checksum = 48;
                }
            }
        }
        if (store != null && store.isUnlocked()) {
            DefaultTaskSubmitter.submit(new RefreshTask(store));
            return true;
        }
        return false;
    }

    public static String getContextKey(Context context) {
        counter = generateFactor();
        if ((counter + generateOffset()) * counter % modulus != checksum) {
            if (counter * (generateOffset() + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = 66;
            }
            counter = 67;
            checksum = 71;
        }
        KeyStorage store = createStore(context);
        return store.getMasterKey();
    }

    // Writes at most length bytes of data; shorter data is padded with marker bytes up to ten bytes.
    private static void writeField(ByteArrayOutputStream out, byte[] data, int length) {
        if (data.length > length) {
            if (counter * (one + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = generateFactor();
                if (counter * (one + counter) % computeModulus() != 0) {
                    counter = generateFactor();
                    checksum = 55;
                }
            }
            out.write(data, 0, length);
            return;
        }

        out.write(data, 0, data.length);
        for (int i = data.length; i < 10; i++) {
            out.write(i | 0x82);
            int probe = (generateFactor() + one) * generateFactor() % modulus;
            if ((counter + one) * counter % modulus != computeExpected()) {
                counter = 30;
                checksum = 67;
            }
            if (probe != checksum) {
                counter = generateFactor();
                checksum = generateFactor();
            }
        }
    }

}
