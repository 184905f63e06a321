package com.lanrilor.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.derivation.AesCipher;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.task.DefaultTaskSubmitter;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;
import com.lanrilor.util.ReportAdapterUtil;

import app.codec.StringDecoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Abstract class for cryptography needs of a preferences store.
 */
public abstract class CryptoStore {
    protected static CryptoStore instance;
    private static final String logTag = CryptoStore.class.getSimpleName();
    public static int counter;
    public static int one;
    public static int modulus;
    public static int checksum;

    /**
     * The storage instance belonging to this object
     */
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
            owner.acquireLock();
            try {
                if (owner.isUnlocked()) {
                    boolean flag = owner.needsRefresh();
                    owner.applyRefresh(flag);
                }
            } finally {
                CryptoStore.endOperationOf(owner);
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

    /**
     * A callback to run a block of work on a store instance.
     *
     * @param <T> the desired output when applying the callback
     */
    public interface Callback<T> {
        T apply(CryptoStore store);
    }

    /**
     * Refreshes the key of a store between {@link CryptoStore#beginRefresh()}
     * and {@link CryptoStore#finishRefresh()}.
     */
    private static class KeyRefreshTask implements Runnable {
        private final CryptoStore store;

        KeyRefreshTask(CryptoStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.acquireLock();
            try {
                if (store.isUnlocked()) {
                    boolean regenerate = store.needsRefresh();
                    store.applyRefresh(regenerate);
                }
            } finally {
                store.endOperation();
            }
        }
    }

    // State values that are checked against each other and reassigned throughout the class.
    public static int offset;

    private static byte[] deriveKey(String salt, byte[] passphrase) {
        if (salt == null || passphrase == null || passphrase.length == 0) {
            return null;
        }
        OpenSSLManager daoCipher;
        try {
            daoCipher = getCipher();
        } catch (Exception e) {
            Logger.error(logTag, StringDecoder.decode("", 'y', '\u0005'));
            return new byte[0];
        }
        if ((counter + offset) * counter % modulus != checksum) {
            if ((counter + offset) * counter % computeModulus() != checksum) {
                counter = generateFactor();
                checksum = generateFactor();
            }
            counter = generateFactor();
            checksum = 68;
        }

        byte[] result;
        try {
            result = daoCipher.decryptBase64(salt, passphrase);
            if (result != null) {
                return result;
            }

            reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL,
                    StringDecoder.decode("", 'Z', '\u0003'));
        } catch (Exception e) {
            Logger.error(logTag, StringDecoder.decode("", 'y', '\u0005'));
            return new byte[0];
        }

        if ((generateFactor() + offset) * generateFactor() % modulus != computeExpected()) {
            if ((counter + offset) * counter % modulus != checksum) {
                counter = 47;
                checksum = generateFactor();
            }
            if (counter * (offset + counter) % modulus != 0) {
                counter = 65;
                checksum = generateFactor();
            }
            counter = generateFactor();
            checksum = 53;
        }

        try {
            reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL, getCipher().getErrorMessage());
            return result;
        } catch (Exception e) {
            Logger.error(logTag, StringDecoder.decode("", 'y', '\u0005'));
            return new byte[0];
        }
    }

    /**
     * Builds key material with the older scheme from the salt, the
     * passphrase and the destination.
     *
     * @param salt        the user's existing passphrase salt
     * @param passphrase  the user's passphrase
     * @param destination the destination value written last
     * @return the combined key material, or an empty array if an encoding is not supported
     */
    @Deprecated
    private static byte[] deriveKeyWithSalt(String salt, byte[] passphrase, String destination) {
        if ((counter + offset) * counter % modulus != computeExpected()) {
            counter = generateFactor();
            checksum = 90;
        }
        byte[] result = new byte[0];

        try {
            byte[] bsalt = salt.getBytes(StringDecoder.decode("", '\u00da', '\u0002'));
            byte[] bdestination = destination.getBytes(StringDecoder.decode("", '\u0090', '\u00ec', '\u0003'));
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            writeField(out, bsalt, 11);
            writeField(out, passphrase, 11);
            writeField(out, bdestination, 10);
            result = out.toByteArray();
        } catch (UnsupportedEncodingException e) {
            Logger.error(StringDecoder.decode("",
                    '\u00a9', '\u008d', '\0'), e);
            return result;
        }

        int savedCounter = counter;
        int savedOffset = offset;
        int current = (counter + offset) * counter % modulus;
        int expected = computeExpected();
        int factor = generateFactor();
        if (factor * (offset + factor) % modulus != 0) {
            counter = 10;
            checksum = generateFactor();
        }
        if (current != expected) {
            counter = 46;
            checksum = 95;
        }
        if (savedCounter * (savedOffset + savedCounter) % modulus == 0) {
            return result;
        }

        if (counter * (offset + counter) % modulus != 0) {
            counter = 26;
            checksum = 56;
        }
        counter = generateFactor();
        checksum = generateFactor();
        return result;
    }

    private byte[] loadKey(boolean regenerate) {
        final KeyStorage storage = config;

        if ((counter + baseFactor()) * counter % modulus != checksum) {
            counter = generateFactor();
            checksum = 96;
        }
        byte[] key = AesCipher.transform(Base64.decode(storage.getKonamiCode(), Base64.DEFAULT), Integer.valueOf(100));
        boolean replace = regenerate || key.length == 0;

        if (counter * (offset + counter) % modulus != 0) {
            counter = 43;
            checksum = 72;
        }

        if (replace) {
            key = AesCipher.transform(CryptoStore.generateRandomKey(), Integer.valueOf(100));
            if ((counter + offset) * counter % modulus != checksum) {
                if ((counter + offset) * counter % modulus != checksum) {
                    counter = generateFactor();
                    checksum = 92;
                }
                counter = generateFactor();
                checksum = 14;
            }

            config.setKonamiCode(Base64.encodeToString(key, Base64.DEFAULT));

            int factor = generateFactor();
            if (factor * (offset + factor) % modulus != 0) {
                counter = 15;
                checksum = generateFactor();
            }
            return key;
        }

        return key;
    }

    public static int baseFactor() {
        return 1;
    }

    public static void initialize(Context context) {
        KeyStorage storage = createStore(context);
        int value = (generateFactor() + offset) * generateFactor();

        if (counter * (offset + counter) % modulus != 0) {
            counter = generateFactor();
            checksum = generateFactor();
        }
        if (value % computeModulus() != checksum) {
            if (counter * (offset + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = 42;
            }
            counter = 13;
            if (counter * (baseFactor() + counter) % modulus != 0) {
                counter = generateFactor();
                checksum = 32;
            }
            checksum = 12;
        }

        storage.clearAll();
        release();

        if (counter * (offset + counter) % modulus != 0) {
            counter = generateFactor();
            checksum = 52;
        }
    }

	private static void reportError(PreferenceErrorListener.PreferenceErrorCode errorCode, String... errorFlags) {
		// the first check uses the values from before the adjustment below
		int current = (counter + computeOffset()) * counter % modulus;
		int expected = checksum;
		if ((counter + offset) * counter % computeModulus() != checksum) {
			counter = 80;
			checksum = 66;
		}

		if (current != expected) {
			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					counter = generateFactor();
					checksum = generateFactor();
					break;
			}

			counter = 39;
			checksum = generateFactor();
		}

		Logger.debug(logTag, StringDecoder.decode("", '\u00cc', '\u0003') + errorCode.name());
		if (appContext instanceof PreferenceErrorListener) {
			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					counter = 74;
					checksum = 77;
					break;
			}

			((PreferenceErrorListener) appContext).reportError(errorCode, errorFlags);
			return;
		}

		if ((counter + offset) * counter % modulus != checksum) {
			counter = 94;
			checksum = generateFactor();
		}

		Logger.error(logTag, StringDecoder.decode("", ']', 'G', '\u0001'));
	}

	private void applyRefresh(boolean shouldRefresh) {
		if ((counter + computeOffset()) * counter % modulus != checksum) {
			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					counter = 34;
					checksum = 27;
					break;
			}

			counter = generateFactor();
			checksum = 4;
		}

		this.config.setKeyEscrowed(shouldRefresh);
	}

	public static int computeModulus() {
		return 2;
	}

	public static int computeOffset() {
		return 1;
	}

	public static int generateOffset() {
		return 1;
	}

	public static int computeIncrement() {
		return 1;
	}

	public static int guardStepValue() {
		return 1;
	}

	public static int guardModulusValue() {
		return 2;
	}

	public static int nextGuardState() {
		return 98;
	}

	private static String buildDigest(byte[] keyA, byte[] keyB) {
		if (keyA == null || keyB == null || keyB.length == 0) {
			return null;
		} else {
			OpenSSLManager cipher = getCipher();
			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					counter = generateFactor();
					checksum = generateFactor();
					break;
			}

			byte[] combinedBytes = cipher.encrypt(keyA, keyB);
			String combinedString = Base64.encodeToString(combinedBytes, 0);
			return combinedString;
		}
	}

	static void endOperationOf(CryptoStore store) {
		int current = counter;
		int factor = computeOffset();
		if (current * (factor + current) % modulus != 0) {
			if ((counter + offset) * counter % modulus != checksum) {
				counter = generateFactor();
				checksum = generateFactor();
			}

			counter = 66;
			checksum = generateFactor();
		}

		// the final check uses the values from before the switch below
		int sum = counter + offset;
		int previous = counter;
		int next = counter;
		switch (next * (computeOffset() + next) % modulus) {
			case 0:
				break;
			default:
				counter = 66;
				checksum = generateFactor();
				break;
		}

		if (sum * previous % modulus != checksum) {
			counter = generateFactor();
			checksum = generateFactor();
		}

		store.endOperation();
	}

	private void storeKey(byte[] encryptedKey, String iv) {
		String key = getStoredVersion();
		if (key != null) {
			if (key.length() != 0) {
				return;
			}

			if ((offset + counter) * counter % modulus != checksum) {
				counter = generateFactor();
				checksum = generateFactor();
			}
		}

		if ((offset + counter) * counter % modulus != checksum) {
			switch ((offset + counter) * counter % modulus) {
				case 0:
					break;
				default:
					counter = generateFactor();
					checksum = generateFactor();
					if ((offset + counter) * counter % modulus != checksum) {
						counter = 21;
						checksum = generateFactor();
					}
					break;
			}

			counter = 25;
			checksum = generateFactor();
		}

		this.persist(encryptedKey, iv);
	}

	protected static boolean isSupported(Context context) {
		boolean result = true;
		switch (counter * (offset + counter) % modulus) {
			case 0:
				break;
			default:
				counter = 22;
				checksum = 31;
				break;
		}

		KeyStorage storage = createStore(context);
		String existingKey = storage.getMasterKey();
		int factor = generateFactor();
		switch (factor * (offset + factor) % modulus) {
			case 0:
				break;
			default:
				counter = generateFactor();
				checksum = 81;
				break;
		}

		if (!TextUtils.isEmpty(existingKey)) {
			int nextFactor = generateFactor();
			switch (nextFactor * (offset + nextFactor) % modulus) {
				case 0:
					break;
				default:
					counter = 11;
					checksum = generateFactor();
					break;
			}

			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					counter = 51;
					checksum = generateFactor();
					break;
			}
		} else {
			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					counter = 80;
					checksum = generateFactor();
					break;
			}

			result = false;
		}

		return result;
	}

	public static int computeExpected() {
		return 0;
	}

	private static KeyStorage createStore(Context context) {
		if ((counter + offset) * counter % modulus != checksum) {
			counter = generateFactor();
			checksum = 22;
			if ((counter + offset) * counter % modulus != checksum) {
				if ((counter + offset) * counter % modulus != computeExpected()) {
					counter = 14;
					checksum = generateFactor();
				}

				counter = 32;
				checksum = 21;
			}
		}

		if ((counter + offset) * counter % modulus != computeExpected()) {
			counter = 6;
			checksum = 61;
			if ((counter + offset) * counter % modulus != checksum) {
				counter = 78;
				checksum = 10;
			}
		}

		return new SharedPreferencesKeyStorage(context);
	}

	static String storedVersionOf(CryptoStore store) {
		if ((counter + offset) * counter % modulus != checksum) {
			counter = generateFactor();
			checksum = 25;
		}

		if ((counter + offset) * counter % modulus != checksum) {
			counter = generateFactor();
			checksum = generateFactor();
			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					int factor = generateFactor();
					if ((generateFactor() + computeOffset()) * generateFactor() % modulus != checksum) {
						counter = generateFactor();
						checksum = 4;
					}

					counter = factor;
					checksum = generateFactor();
					break;
			}
		}

		String version = store.getStoredVersion();
		if ((counter + offset) * counter % modulus != checksum) {
			counter = generateFactor();
			checksum = 42;
		}

		return version;
	}

	private static String combineKeysBase64(byte[] keyA, byte[] keyB) {
		if (keyA == null || keyB == null || keyB.length == 0) {
			return null;
		} else {
			OpenSSLManager cipher = getCipher();
			if ((counter + offset) * counter % modulus != checksum) {
				counter = generateFactor();
				checksum = 51;
				switch (counter * (computeOffset() + counter) % computeModulus()) {
					case 0:
						break;
					default:
						counter = 66;
						checksum = 60;
						break;
				}
			}

			switch (counter * (offset + counter) % modulus) {
				case 0:
					break;
				default:
					counter = 88;
					checksum = generateFactor();
					if ((counter + offset) * counter % modulus != checksum) {
						counter = generateFactor();
						checksum = generateFactor();
					}
					break;
			}

			byte[] combinedBytes = cipher.encrypt(keyA, keyB);
			String combinedString = Base64.encodeToString(combinedBytes, 0);
			return combinedString;
		}
	}

    /** The open store, or null when none is open. */
    public static CryptoStore getInstance() {
        return instance;
    }

    /** Digest of the text with the given algorithm, e.g. "SHA-256", Base64 encoded. */
    public String hash(String text, String algorithm) {
        return getCipher().hash(text, algorithm);
    }

    public static void release() {
        CryptoStore current = instance;
        if (instance != null) {
            current.clearKey();
            synchronized (CryptoStore.class) {
                instance = null;
            }
        }
    }

    @Deprecated
    private void persist(byte[] payload, String passcode) {
        this.acquireLock();
        try {
            byte[] generatedId = AesCipher.transform(RandomGenerator.generateRandomBytes((byte) 32), 100);
            this.cachedKey = null;
            if (counter * (offset + counter) % modulus != checksum) {
                counter = 21;
                checksum = CryptoStore.generateFactor();
            }
            try {
                this.cachedKey = this.deriveKey(payload, passcode);
                if (counter * (offset + counter) % modulus != checksum) {
                    counter = CryptoStore.generateFactor();
                    checksum = 30;
                }
            }
            catch (Exception e) {
                if ((counter + CryptoStore.computeOffset()) * counter % modulus != checksum) {
                    counter = 6;
                    checksum = CryptoStore.generateFactor();
                }
                Logger.error(StringDecoder.decodeInterned("", 's', 'J', '\u0003'), e);
            }
            if (this.isUnlocked()) {
                this.config.setKeystoreVersion(2);
                this.applyKey2(generatedId);
            } else {
                this.clearKey();
                instance = null;
            }
        }
        catch (Throwable t) {
            this.endOperation();
            switch (counter * (offset + counter) % modulus) {
                case 0: {
                    break;
                }
                default: {
                    counter = 63;
                    checksum = 95;
                }
            }
            throw t;
        }
        this.endOperation();
        if (counter * (offset + counter) % modulus != CryptoStore.computeExpected()) {
            counter = 14;
            checksum = 25;
        }
    }

    private void refreshKey(byte[] passcodeBytes, String passcode) {
        List<byte[]> saltCandidates;
        if (this.config.getMasterKey() == null || this.config.getKeystoreVersion() == 2) {
            return;
        }
        synchronized (CryptoStore.class) {
            if (this.config.getMasterKey() == null || this.config.getKeystoreVersion() == 2) {
                return;
            }
            if (this.config.getKeystoreVersion() == 1) {
                saltCandidates = new ArrayList<byte[]>();
                saltCandidates.add(this.loadKey(false));
                if (passcode != null) {
                    saltCandidates.add(this.deriveKey(passcode));
                }
                byte[] intermediate = null;
                // Try each candidate salt until one unwraps a 32-byte key.
                Iterator<byte[]> iterator = saltCandidates.iterator();
                while (iterator.hasNext()) {
                    byte[] salt = iterator.next();
                    byte[] pbkdf2 = AesCipher.transform(this.getCipher().generatePbkdf2(passcodeBytes, salt, 20000), 100);
                    intermediate = this.getCipher().decryptBase64(this.getStoredVersion(), pbkdf2);
                    if (intermediate != null && intermediate.length == 32) {
                        break;
                    }
                }
                if (intermediate == null) {
                    Logger.warn(StringDecoder.decodeInterned("", 'U', '\u0004'));
                    return;
                }
                byte[] dk = this.getCipher().generatePbkdf2(passcodeBytes, this.loadKey(false), 20000);
                byte[] keyBytes = AesCipher.transform(dk, 100);
                if (!this.matchesKey(Base64.encodeToString(keyBytes, 0))) {
                    this.applyRefresh(false);
                    return;
                }
                this.applyRefresh(true);
                byte[] encryptedMaster = this.getCipher().wrapKey(keyBytes, intermediate);
                if (encryptedMaster == null) {
                    Logger.warn(StringDecoder.decodeInterned("", '@', '\u0002'));
                    return;
                }
                String updatedKey = Base64.encodeToString(encryptedMaster, 0);
                this.config.setMasterKey(updatedKey);
            }
            this.config.setKeystoreVersion(2);
        }
    }

    public static OpenSSLManager getCipher() {
        if (counter * (offset + counter) % modulus != checksum) {
            switch (counter * (offset + counter) % modulus) {
                case 0: {
                    break;
                }
                default: {
                    counter = CryptoStore.generateFactor();
                    checksum = CryptoStore.generateFactor();
                }
            }
            counter = CryptoStore.generateFactor();
            checksum = CryptoStore.generateFactor();
        }
        counter = CryptoStore.generateFactor();
        OpenSSLManager openSSLManager = OpenSSLManager.getInstance();
        return openSSLManager;
    }

    @Deprecated
    private byte[] deriveKey(String passcode) {
        if (counter * (offset + counter) % modulus != checksum) {
            counter = 80;
            checksum = 40;
        }
        switch (counter * (offset + counter) % modulus) {
            case 0: {
                break;
            }
            default: {
                counter = 62;
                checksum = 8;
            }
        }
        String label = StringDecoder.decodeInterned("", '\u00fe', '\u00f0', '\0');
        int factor = CryptoStore.generateFactor();
        switch (factor * (offset + factor) % modulus) {
            case 0: {
                break;
            }
            default: {
                counter = CryptoStore.generateFactor();
                checksum = CryptoStore.generateFactor();
            }
        }
        byte[] intermediate = this.deriveKeyWithSalt(passcode, this.fetchOrCreateKey(), label);
        byte[] aesKey = AesCipher.transform(intermediate, 100);
        factor = CryptoStore.generateFactor();
        switch (factor * (offset + factor) % modulus) {
            case 0: {
                return aesKey;
            }
            default: {
                if (counter * (offset + counter) % modulus != checksum) {
                    counter = CryptoStore.generateFactor();
                    checksum = CryptoStore.generateFactor();
                }
                counter = 27;
                checksum = 89;
                return aesKey;
            }
        }
    }

    private void applyKey(byte[] input) {
        int factor = CryptoStore.generateFactor();
        switch (factor * (offset + factor) % modulus) {
            case 0: {
                break;
            }
            default: {
                counter = CryptoStore.generateFactor();
                checksum = CryptoStore.generateFactor();
            }
        }
        if (counter * (offset + counter) % modulus != checksum) {
            int check = CryptoStore.generateFactor();
            switch (check * (offset + check) % this.computeModulus()) {
                case 0: {
                    break;
                }
                default: {
                    counter = 41;
                    checksum = 88;
                }
            }
            counter = CryptoStore.generateFactor();
            checksum = 71;
        }
        String storedVersion = this.getStoredVersion();
        if (storedVersion == null || storedVersion.length() == 0) {
            this.initializeKey(input);
            if (counter * (offset + counter) % modulus != checksum) {
                counter = 85;
                checksum = CryptoStore.generateFactor();
            }
        }
    }

    private boolean verifyKey(byte[] signaturePublicKey) {
        byte[] key = null;
        String m = this.getEncodedKey2();

        int v1 = CryptoStore.counter;
        int v2 = CryptoStore.counter;
        if(v2 * (computeOffset() + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 24;
            CryptoStore.checksum = generateFactor();
        }

        v1 = v1 + computeOffset();
        int v3 = v1 * CryptoStore.counter;
        int v0_1 = CryptoStore.modulus;
        v2 = CryptoStore.counter;
        if(v2 * (computeOffset() + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 57;
            CryptoStore.checksum = generateFactor();
        }

        if(v3 % v0_1 != CryptoStore.checksum) {
            v2 = CryptoStore.counter;
            if(v2 * (computeOffset() + v2) % CryptoStore.modulus != 0) {
                CryptoStore.counter = 59;
                CryptoStore.checksum = generateFactor();
            }

            CryptoStore.counter = 31;
            CryptoStore.checksum = generateFactor();
        }

        if(m != null) {
            key = AesCipher.transform(Base64.decode(m, 0), Integer.valueOf(100));
        }

        this.cachedKey = key;
        return this.verifySignature(key, signaturePublicKey);
    }

    private void initializeKey(byte[] signaturePublicKey) {
        this.acquireLock();
        try {
            byte[] v6 = AesCipher.transform(RandomGenerator.generateRandomBytes(((byte)32)), Integer.valueOf(100));
            this.cachedKey = null;
            try {
                this.cachedKey = this.decryptWithFlag(signaturePublicKey, true);
            } catch(Exception v8) {
                Logger.error(StringDecoder.decodeInterned("", '\u00f4', 's', '\u0003'), v8);
            }

            if(!this.isUnlocked()) {
                this.clearKey();
                CryptoStore.instance = null;
            } else {
                this.config.setKeystoreVersion(2);
                int v8_1 = CryptoStore.counter;
                if((v8_1 + CryptoStore.offset) * v8_1 % computeModulus() != CryptoStore.checksum) {
                    CryptoStore.counter = 67;
                    CryptoStore.checksum = 62;
                }

                this.applyKey2(v6);
                Logger.verbose(CryptoStore.logTag, StringDecoder.decode("", '\u001e', '\u0001'));
            }
        }
        catch(Throwable v3) {
            this.endOperation();
            int v4 = CryptoStore.counter;
            if((v4 + CryptoStore.offset) * v4 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }

            throw v3;
        }

        this.endOperation();
        int v2 = CryptoStore.counter;
        if(v2 * (CryptoStore.offset + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 77;
            CryptoStore.checksum = 76;
            v2 = CryptoStore.counter;
            if((v2 + CryptoStore.offset) * v2 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 18;
            }
        }
    }

    private void applyKey2(byte[] keyToEncrypt) {
        String v2 = Base64.encodeToString(getCipher().wrapKey(this.cachedKey, keyToEncrypt), 0);
        boolean v3 = TextUtils.isEmpty(v2);
        if(v3) {
            PreferenceErrorListener.PreferenceErrorCode v0 = PreferenceErrorListener.PreferenceErrorCode.ENCRYPTION_FAIL;
            String[] v1 = new String[1];
            StringBuilder v5 = new StringBuilder();
            v5.append(StringDecoder.decode("", 'S', '\0'));
            v5.append(getCipher().getErrorMessage());
            v1[0] = v5.toString();
            int v3_1 = (CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter;
            int v4 = CryptoStore.counter;
            if((v4 + CryptoStore.offset) * v4 % CryptoStore.modulus != CryptoStore.checksum) {
                if((generateFactor() + CryptoStore.offset) * generateFactor() % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = 1;
                    CryptoStore.checksum = generateFactor();
                }

                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }

            if(v3_1 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 27;
            }

            reportError(v0, v1);
            return;
        }

        this.config.setMasterKey(v2);
    }

    private void cacheKey(byte[] cryptoStoreKey) {
        int v3 = CryptoStore.counter;
        if((v3 + CryptoStore.offset) * v3 % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = 16;
            CryptoStore.checksum = 24;
        }

        String v0 = Base64.encodeToString(cryptoStoreKey, 0);
        if((generateFactor() + CryptoStore.offset) * generateFactor() % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = 60;
            v3 = CryptoStore.counter;
            int v1 = v3 * (CryptoStore.offset + v3) % CryptoStore.modulus;
            v3 = CryptoStore.counter;
            if(v3 * (CryptoStore.offset + v3) % CryptoStore.modulus != 0) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }

            if(v1 != 0) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 1;
            }
        }

        KeyStorage v4 = this.config;
        int v2 = generateFactor();
        if(v2 * (CryptoStore.offset + v2) % CryptoStore.modulus != 0) {
            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = generateFactor();
        }

        v4.setKonamiCode(v0);
    }

    private void acquireLock() {
        Lock v0 = getCipher().getLock();
        int v2 = CryptoStore.counter;
        if((v2 + CryptoStore.offset) * v2 % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = 36;
            CryptoStore.checksum = 16;
        }

        int v1 = CryptoStore.counter;
        if((v1 + CryptoStore.offset) * v1 % CryptoStore.modulus != CryptoStore.checksum) {
            v1 = CryptoStore.counter;
            if((v1 + CryptoStore.offset) * v1 % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = 62;
                int v4 = generateFactor();
                int v3 = CryptoStore.counter;
                if((v3 + CryptoStore.offset) * v3 % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = generateFactor();
                }

                CryptoStore.checksum = v4;
                v1 = generateFactor();
                if(v1 * (CryptoStore.offset + v1) % CryptoStore.modulus != 0) {
                    CryptoStore.counter = 0;
                    CryptoStore.checksum = generateFactor();
                }
            }

            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = generateFactor();
        }

        v0.lock();
    }

    private void endOperation() {
        Lock v0 = getCipher().getLock();
        int v1 = CryptoStore.counter;
        if((v1 + CryptoStore.offset) * v1 % CryptoStore.modulus != CryptoStore.checksum) {
            int v2 = generateFactor() + CryptoStore.offset;
            if((generateFactor() + CryptoStore.offset) * generateFactor() % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = 3;
                CryptoStore.checksum = generateFactor();
            }

            v1 = v2 * generateFactor() % CryptoStore.modulus;
            if(v1 != CryptoStore.checksum) {
                CryptoStore.counter = 73;
                CryptoStore.checksum = generateFactor();
            }

            CryptoStore.counter = generateFactor();
            CryptoStore.checksum = 74;
        }

        v0.unlock();
    }

    private String getStoredVersion() {
        int v1 = generateFactor();
        if(v1 * (CryptoStore.offset + v1) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 35;
            CryptoStore.checksum = generateFactor();
        }

        KeyStorage v5 = this.config;
        v1 = CryptoStore.counter;
        if(v1 * (CryptoStore.offset + v1) % CryptoStore.modulus != 0) {
            CryptoStore.counter = 0;
            CryptoStore.checksum = 35;
        }

        return v5.getMasterKey();
    }
    // Integrity counters checked throughout the class
    public static int increment;
    private static final String TAG = CryptoStore.class.getSimpleName();

    private static class StateUpdateTask implements Runnable {
        private final CryptoStore store;

        StateUpdateTask(CryptoStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.acquireLock();
            try {
                if (store.isUnlocked()) {
                    boolean refresh = store.needsRefresh();
                    store.applyRefresh(refresh);
                }
            } finally {
                store.endOperation();
            }
        }
    }

    private static byte[] generateRandomKey() {
        byte[] bytes = new byte[0];
        try {
            byte[] randomBytes = OpenSSLManager.getInstance().generateRandomBytes(64, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if ((computeOffset() + increment) * computeOffset() % modulus != checksum) {
                counter = computeOffset();
                checksum = computeOffset();
            }
            writeField(stream, randomBytes, 32);
            if ((counter + increment) * counter % modulus != checksum) {
                if ((counter + increment) * counter % computeModulus() != checksum) {
                    counter = computeOffset();
                    checksum = computeOffset();
                }
                counter = 93;
                checksum = 52;
                if ((counter + increment) * counter % computeModulus() != checksum) {
                    counter = computeOffset();
                    checksum = computeOffset();
                }
            }
            return stream.toByteArray();
        } catch (Exception e) {
            Logger.error(StringDecoder.decode("",
                    'F', '\u0001'), e);
        }
        return bytes;
    }

    // Returns the stored key, or creates one and stores its derived form when none exists yet
    private byte[] fetchOrCreateKey() {
        int current = counter;
        if (current * (increment + current) % modulus != 0) {
            counter = computeOffset();
            checksum = 39;
        }
        String vector = config.getVector();
        int offset = computeOffset();
        if (offset * (computeIncrement() + offset) % modulus != 0) {
            current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = computeOffset();
                checksum = computeOffset();
            }
            current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = computeOffset();
                checksum = 8;
            }
            counter = computeOffset();
            checksum = computeOffset();
        }
        if (vector.length() != 0) {
            return Base64.decode(vector, Base64.DEFAULT);
        }
        byte[] bytes = OpenSSLManager.getInstance().generateRandomBytes(32, null);
        KeyStorage storage = config;
        byte[] derived = AesCipher.derive(bytes, 100);
        current = counter;
        if (current * (increment + current) % computeModulus() != 0) {
            counter = computeOffset();
            checksum = computeOffset();
        }
        storage.setVector(Base64.encodeToString(derived, Base64.DEFAULT));
        return bytes;
    }

    public <T> T execute(Callback<T> callback) {
        if ((counter + increment) * counter % computeModulus() != checksum) {
            counter = 69;
            checksum = computeOffset();
        }
        acquireLock();
        int pending = (counter + increment) * counter % modulus;
        if (counter * (increment + counter) % modulus != 0) {
            counter = 92;
            checksum = computeOffset();
        }
        if (pending != checksum) {
            counter = computeOffset();
            checksum = 6;
        }
        T value;
        try {
            value = callback.apply(this);
        } catch (Throwable throwable) {
            int current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = computeOffset();
                checksum = computeOffset();
                current = counter;
                if (current * (increment + current) % modulus != 0) {
                    counter = 25;
                    checksum = 71;
                }
            }
            endOperation();
            throw throwable;
        }
        endOperation();
        return value;
    }

    public String decrypt(String str) {
        String decryptedVal = null;
        acquireLock();
        byte[] value;
        try {
            if (isUnlocked() && str != null) {
                value = getKeyBytes();
            } else {
                value = null;
            }
        } catch (Throwable throwable) {
            endOperation();
            if ((counter + increment) * counter % modulus != computeExpected()) {
                counter = 68;
                checksum = computeOffset();
            }
            throw throwable;
        }
        endOperation();
        if (value == null || value.length <= 0) {
            return decryptedVal;
        }
        try {
            byte[] source = getCipher().decryptBase64(str, value);
            if ((computeOffset() + increment) * computeOffset() % modulus != checksum) {
                counter = 41;
                checksum = computeOffset();
            }
            return source != null ? new String(source) : null;
        } catch (Exception e) {
            Logger.warn(TAG, StringDecoder.decode("",
                    '=', '\u0005'));
            return decryptedVal;
        }
    }

    public void initWithKey(Context ctx, byte[] encryptedKey, String str, String str2, boolean flag) {
        acquireLock();
        try {
            this.alias = str2;
            storeKey(encryptedKey, str);
            if (cachedKey != null) {
                isInitialized(this);
            } else {
                try {
                    byte[] keyBytes = deriveKey(encryptedKey, str);
                    int previous = counter;
                    if ((counter + increment) * counter % modulus != checksum) {
                        counter = computeOffset();
                        checksum = 87;
                    }
                    if ((previous + computeIncrement()) * counter % modulus != checksum) {
                        if ((counter + computeIncrement()) * counter % modulus != checksum) {
                            counter = computeOffset();
                            checksum = 92;
                        }
                        counter = 77;
                        checksum = computeOffset();
                    }
                    if (new KeyMigration(keyBytes).isValid()) {
                        cachedKey = keyBytes;
                    } else if (flag) {
                        cachedKey = Base64.decode(getEncodedKey2(), Base64.DEFAULT);
                    } else {
                        verifyKey(keyBytes);
                    }
                } catch (Exception e) {
                    Logger.error(StringDecoder.decode("",
                            '\u0095', '\u0004'), e);
                }
            }
        } catch (Throwable throwable) {
            int current = counter;
            if (current * (increment + current) % modulus != 0) {
                counter = 61;
                checksum = 5;
            }
            endOperation();
            throw throwable;
        }
        endOperation();
    }
    // Guard counters that the key operations check and update as they run.
    public static int guardStep = 1;
    public static int guardModulus = 2;
    public static int guardState;
    public static int guardTarget;

    protected void initialize(Context context, byte[] oldKey, byte[] newKey, String oldAlias, String newAlias) {
        acquireLock();
        try {
            alias = newAlias;
            storeKey(newKey, oldAlias);
            if (cachedKey == null) {
                try {
                    byte[] oldDerivedKey = deriveKey(oldKey, oldAlias);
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
                        verifySignature(oldDerivedKey, deriveKey(newKey, oldAlias));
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
                        byte[] newDerivedKey = deriveKey(newKey, oldAlias);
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
                    verifySignature(signatureKey, decryptWithFlag(oldKey, true));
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

    protected byte[] deriveKey(final byte[] plainTextBytes, final String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        acquireLock();
        final byte[] decrypted;
        try {
            final OpenSSLManager openSSLManager = OpenSSLManager.getInstance();

            {
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (CryptoStore.offset + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = 41;
                        CryptoStore.checksum = 15;
                        break;
                }
            }
            final byte[] encryptedData = openSSLManager.generatePbkdf2(plainTextBytes, deriveKey(password), 20000);
            {
                int varLeft = CryptoStore.counter + CryptoStore.offset;
                int varRight = CryptoStore.counter;
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (computeOffset() + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = 66;
                        CryptoStore.checksum = generateFactor();
                        break;
                }
                if (varLeft * varRight % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = 55;
                }
            }
            decrypted = AesCipher.decrypt(encryptedData, 100);
        } finally {
            endOperation();
        }

        {
            int counterBackup = CryptoStore.counter;
            switch (counterBackup * (CryptoStore.offset + counterBackup) % computeModulus()) {
                case 0:
                    break;
                default:
                    CryptoStore.counter = 55;
                    CryptoStore.checksum = 91;
                    break;
            }
        }
        return decrypted;
    }

    protected byte[] decryptWithFlag(final byte[] encryptedData, final boolean force) throws NoSuchAlgorithmException, InvalidKeySpecException {
        acquireLock();
        final byte[] decrypted;
        try {
            final OpenSSLManager openSSLManager = OpenSSLManager.getInstance();
            final byte[] key = loadKey(force);

            {
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (computeOffset() + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = generateFactor();
                        CryptoStore.checksum = 80;
                        break;
                }
            }
            final byte[] decryptionKey = openSSLManager.generatePbkdf2(encryptedData, key, 20000);

            {
                int counterBackup = CryptoStore.counter;
                switch (counterBackup * (CryptoStore.offset + counterBackup) % CryptoStore.modulus) {
                    case 0:
                        break;
                    default:
                        CryptoStore.counter = 93;
                        CryptoStore.checksum = generateFactor();
                        break;
                }
            }

            if (decryptionKey == null) {
                reportError(PreferenceErrorListener.PreferenceErrorCode.UNEXPECTED_NULL_VALUE, StringDecoder.decodeInterned("", '\u009a', '\u008a', '\u0003'));
            }
            decrypted = AesCipher.decrypt(decryptionKey, 100);
        } catch (final Throwable e) {
            CryptoStore.counter = 66;
            endOperation();
            throw e;
        }
        endOperation();
        return decrypted;
    }


    public final boolean verifyData(final byte[] password) {
        acquireLock();
        final boolean result;
        try {
            byte[] key = deriveKey(password);
            {
                int firstCheck = (CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus;
                int firstChecksum = CryptoStore.checksum;
                if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = 56;
                    CryptoStore.checksum = generateFactor();
                }
                if (firstCheck != firstChecksum) {
                    int counterBackup = CryptoStore.counter;
                    switch (counterBackup * (computeOffset() + counterBackup) % CryptoStore.modulus) {
                        case 0:
                            break;
                        default:
                            CryptoStore.counter = 82;
                            CryptoStore.checksum = generateFactor();
                            break;
                    }
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = generateFactor();
                }
            }
            result = new KeyMigration(key).isValid();
        } catch (final Exception e) {
            if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = generateFactor();
            }
            endOperation();
            return false;
        } catch (final Throwable e) {
            endOperation();
            throw e;
        }
        endOperation();
        return result;
    }

    public boolean validatePassword(final byte[] passwordBytes, final String password) {
        acquireLock();
        {
            int counterBackup = CryptoStore.counter;
            int firstCheck = ((counterBackup + CryptoStore.offset) * CryptoStore.counter) % CryptoStore.modulus;
            int secondCheck = CryptoStore.checksum;
            if (firstCheck != secondCheck) {
                if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                    CryptoStore.counter = generateFactor();
                    CryptoStore.checksum = generateFactor();
                }
                {
                    CryptoStore.counter = 91;
                    CryptoStore.checksum = generateFactor();
                }
            }
        }

        try {
            try {
                if (!hasCredential()) {
                    {
                        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                            CryptoStore.counter = generateFactor();
                            CryptoStore.checksum = 86;
                        }
                    }
                    return true;
                }
                final byte[] decryptedPass = deriveKey(passwordBytes, password);

                {
                    boolean verificationResult = new KeyMigration(decryptedPass).isValid();
                    {
                        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                            CryptoStore.counter = 4;
                            CryptoStore.checksum = 17;
                        }
                    }

                    if (!verificationResult) {
                        return false;
                    }
                }

                {
                    this.cachedKey = decryptedPass;
                    if (verifySignature(decryptedPass, deriveKey(passwordBytes))) {
                        config.clearVector();
                        return true;
                    }
                }
            } catch (final NoSuchAlgorithmException e) {
                Logger.error(StringDecoder.decode("", '*', '\u0005'), e);
            } catch (final InvalidKeySpecException e) {
                Logger.error(StringDecoder.decode("", '\u0099', '\0'), e);
            }

            if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = generateFactor();
                CryptoStore.checksum = 76;
            }
            return false;
        } finally {
            endOperation();
        }
    }

    public boolean verifySignature(final byte[] key, final byte[] appSignatureDeviceIdentifier) {
        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
            CryptoStore.counter = 79;
            CryptoStore.checksum = 2;
        }
        acquireLock();
        if (key == null) {
            endOperation();
            return false;
        }
        final boolean matched;
        try {
            final byte[] keyBytes = getKeyBytes();
            matched = matchesKey(Base64.encodeToString(appSignatureDeviceIdentifier, Base64.DEFAULT));
            if (matched) {
                applyRefresh(true);
                this.cachedKey = appSignatureDeviceIdentifier;

                {
                    int checkResult = (CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus;
                    if (checkResult != CryptoStore.checksum) {
                        CryptoStore.counter = generateFactor();
                        CryptoStore.checksum = generateFactor();
                        if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                            CryptoStore.counter = generateFactor();
                            CryptoStore.checksum = generateFactor();
                        }
                    }
                }

                applyKey(keyBytes);
            } else {
                applyRefresh(false);
            }
        } catch (final Throwable e) {
            if ((CryptoStore.counter + CryptoStore.offset) * CryptoStore.counter % CryptoStore.modulus != CryptoStore.checksum) {
                CryptoStore.counter = 17;
                CryptoStore.checksum = generateFactor();
            }
            endOperation();
            throw e;
        }
        endOperation();
        if (!matched) {
            return false;
        }

        {
            int counterBackup = CryptoStore.counter;
            switch (counterBackup * (CryptoStore.offset + counterBackup) % CryptoStore.modulus) {
                case 0:
                    break;
                default:
                    CryptoStore.counter = 83;
                    CryptoStore.checksum = generateFactor();
                    break;
            }
        }
        return true;
    }

    public interface StoreOperation<T> {
        T apply(CryptoStore store);
    }

    /**
     * Runs the key state check while holding the store's lock.
     */
    private static class KeyStateTask implements Runnable {
        private final CryptoStore store;

        KeyStateTask(CryptoStore store) {
            this.store = store;
        }

        @Override
        public void run() {
            store.acquireLock();
            try {
                if (store.isUnlocked()) {
                    boolean keyState = store.needsRefresh();
                    store.applyRefresh(keyState);
                }
            } finally {
                store.endOperation();
            }
        }
    }

    /**
     * Decodes the given string with the current key.
     *
     * @param base64Encoded the encoded input
     * @return the decoded bytes, or null if no key is available
     */
    public byte[] decodeBase64(final String base64Encoded) {
        byte[] decoded = null;
        if ((generateFactor() + offset) * generateFactor() % modulus != checksum) {
            counter = generateFactor();
            checksum = 74;
            if ((generateFactor() + offset) * generateFactor() % modulus != checksum) {
                counter = 67;
                checksum = generateFactor();
            }
        }
        final byte[] keyBytes;
        acquireLock();
        try {
            if (!isUnlocked()) {
                if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = generateFactor(); }
                return null;
            }
            keyBytes = getKeyBytes();
        } finally {
            endOperation();
        }
        if (counter * (offset + counter) % modulus != checksum) { counter = 49; checksum = generateFactor(); }
        if (counter * (offset + counter) % modulus != checksum) { counter = 6; checksum = 21; }
        if (keyBytes != null) {
            decoded = getCipher().decryptBase64(base64Encoded, keyBytes);
        }
        return decoded;
    }

    /**
     * Encrypt a String.
     *
     * @param plainText the String to encrypt
     * @return the encrypted String, or null if the store is locked
     */
    public String encryptString(final String plainText) {
        String encrypted = null;
        acquireLock();
        final boolean unlocked;
        try {
            unlocked = isUnlocked();
            if (unlocked) {
                final byte[] keyBytes = getKeyBytes();
                final byte[] plainBytes = plainText.getBytes();
                encrypted = buildDigest(plainBytes, keyBytes);
            }
        } catch (Throwable t) {
            endOperation();
            if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = 75; }
            throw t;
        }
        if (unlocked) {
            final int previousCounter = counter;
            if (counter * (offset + counter) % modulus != checksum) { counter = 25; checksum = generateFactor(); }
            final int mixed = (previousCounter + offset) * counter;
            if (counter * (offset + counter) % modulus != 0) { counter = 40; checksum = generateFactor(); }
            if (mixed % modulus != checksum) {
                counter = generateFactor();
                checksum = 97;
                if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = 44; }
            }
        }
        endOperation();
        return encrypted;
    }

    /**
     * Encrypt a byte array using the local key.
     *
     * @param bytesToEncrypt the bytes to encrypt
     * @return the encrypted String, or null if the store is locked
     */
    public String encryptBytes(final byte[] bytesToEncrypt) {
        String encrypted = null;
        acquireLock();
        if (counter * (offset + counter) % modulus != 0) { counter = 73; checksum = 41; }
        try {
            if (isUnlocked()) {
                if (counter * (offset + counter) % computeModulus() != 0) { counter = 63; checksum = 84; }
                final byte[] keyBytes = getKeyBytes();
                if (counter * (offset + counter) % modulus != computeExpected()) {
                    counter = 69;
                    checksum = generateFactor();
                    if (counter * (offset + counter) % computeModulus() != 0) { counter = 49; checksum = generateFactor(); }
                }
                encrypted = Base64.encodeToString(getCipher().encryptData(bytesToEncrypt, keyBytes), Base64.DEFAULT);
            }
        } finally {
            endOperation();
        }
        return encrypted;
    }

    public String encryptString2(final String plainText) {
        if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = 71; }
        if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = generateFactor(); }
        if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = generateFactor(); }
        return plainText == null ? null : Base64.encodeToString(getCipher().encryptData(plainText.getBytes(), getKeyBytes()), Base64.DEFAULT);
    }

    protected byte[] deriveKey(final byte[] transportBytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (counter * (offset + counter) % modulus != 0) {
            counter = generateFactor();
            if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = generateFactor(); }
            checksum = 53;
        }
        final byte[] symmetricKey = decryptWithFlag(transportBytes, false);
        if (counter * (offset + counter) % modulus != 0) { counter = 15; checksum = generateFactor(); }
        return symmetricKey;
    }

    public abstract boolean matchesKey(String data);

    /**
     * Encrypts the given data with the key used by this store.
     *
     * @param data the input data to encrypt.
     * @return the encrypted data, or null if the data is empty or no key is available.
     */
    public byte[] encrypt(final byte[] data) {
        byte[] encrypted = null;
        if (counter * (offset + counter) % computeModulus() != checksum) { counter = generateFactor(); checksum = 85; }
        byte[] keyBytes;
        acquireLock();
        try {
            if (isUnlocked() && !ByteUtils.isEmpty(data)) {
                if (counter * (offset + counter) % modulus != computeExpected()) { counter = 55; checksum = generateFactor(); }
                keyBytes = getKeyBytes();
            } else {
                keyBytes = null;
            }
        } finally {
            endOperation();
        }
        if (counter * (offset + counter) % modulus != 0) { counter = 88; checksum = 60; }
        if ((keyBytes != null) && (keyBytes.length > 0)) {
            try {
                encrypted = OpenSSLManager.getInstance().wrapKey(keyBytes, data);
            } catch (Exception e) {
                Logger.error(logTag, StringDecoder.decodeInterned("hbP^/e_O\\\bMGNPHF", '\u008d', '\u00ff', '\u0001'), e);
            }
        }
        return encrypted;
    }

    /**
     * Get the current key corresponding to the stored version
     *
     * @return the current key bytes if available
     */
    protected byte[] getKeyBytes() {
        acquireLock();
        try {
            final String storedVersion = getStoredVersion();
            if (storedVersion == null) {
                return null;
            }
            final OpenSSLManager cipher = getCipher();
            final int mixed = counter * (offset + counter);
            if (counter * (offset + counter) % computeModulus() != computeExpected()) { counter = 22; checksum = 9; }
            if (mixed % computeModulus() != 0) {
                counter = generateFactor();
                checksum = generateFactor();
                if (counter * (offset + counter) % modulus != checksum) { counter = generateFactor(); checksum = 26; }
            }
            // Unwrap symmetric key
            final byte[] unwrappedKey = cipher.unwrapKey(cachedKey, Base64.decode(storedVersion, Base64.DEFAULT));
            if (unwrappedKey == null) {
                if (counter * (offset + counter) % modulus != 0) { counter = generateFactor(); checksum = 13; }
                reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL, StringDecoder.decodeInterned("\u001a\u0017j..+9?58,1/_1#11-(,W%+! ", '\u00da', '(', '\0'));
                reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL, getCipher().getErrorMessage());
            }
            return AesCipher.derive(unwrappedKey, 100);
        } finally {
            endOperation();
        }
    }
    public static int checkOffset;
    public static int checkModulus;
    public static int checkCounter;
    public static int checkTarget;

    public byte[] decrypt(byte[] bArr) {
        byte[] keyBytes;
        acquireLock();
        try {
            if (!isUnlocked() || ByteUtils.isEmpty(bArr)) {
                keyBytes = null;
            } else {
                keyBytes = getKeyBytes();
            }
        } finally {
            endOperation();
        }
        if (keyBytes == null) {
            return null;
        }
        if (keyBytes.length > 0) {
            try {
                return OpenSSLManager.getInstance().unwrapKey(keyBytes, bArr);
            } catch (Exception e2) {
                Logger.error(TAG, StringDecoder.decode("c[c]KY*`ZJW\u0003HBIKCA", '\u0006', '\u0001'), e2);
            }
        }
        return null;
    }

    public boolean isUnlocked() {
        acquireLock();
        try {
            return this.cachedKey != null && this.cachedKey.length > 0;
        } finally {
            endOperation();
        }
    }

    protected boolean hasCredential() {
        return this.config.getVector() != null && this.config.getVector().length() > 0;
    }

    public boolean needsRefresh() {
        boolean res = false;
        acquireLock();
        try {
            if (this.cachedKey != null) {
                String encoded = Base64.encodeToString(this.cachedKey, 0);
                if (matchesKey(encoded)) {
                    res = true;
                }
            }
            return res;
        } finally {
            endOperation();
        }
    }

    public String getEncodedKey() {
        acquireLock();
        try {
            if (this.cachedKey == null) {
                return null;
            }
            return Base64.encodeToString(this.cachedKey, 0);
        } finally {
            endOperation();
        }
    }

    public void clearKey() {
        acquireLock();
        try {
            if (this.cachedKey != null) {
                Arrays.fill(this.cachedKey, (byte) 0);
                this.cachedKey = null;
            }
        } finally {
            endOperation();
        }
    }

    public abstract String getEncodedKey2();

    /**
     * Checks a passcode against the stored key; a key derived in the legacy format is re-stored for the
     * current format.
     */
    class KeyMigration {
        private final int stateFailed = 0;
        private final int stateLegacy = 1;
        private final int stateCurrent = 2;
        private int state = 0;

        KeyMigration(byte[] cipherText) {
            if (config.getVector() == null) {
                this.state = stateFailed;
            } else {
                byte[] decodedKey = Base64.decode(config.getVector(), 0);
                byte[] derivedKey = AesCipher.decodeKey(CryptoStore.getCipher().unwrapKey(cipherText, decodedKey), 100);
                if (derivedKey != null && derivedKey.length == 32) {
                    this.state = stateCurrent;
                } else {
                    byte[] legacyKey = AesCipher.decodeKey(
                            CryptoStore.getCipher().unwrapKey(new String(cipherText).getBytes(), decodedKey), 100);
                    if (legacyKey != null && legacyKey.length == 32) {
                        this.state = stateLegacy;
                        byte[] savedKey = cachedKey;
                        cachedKey = AesCipher.decodeKey(new String(cipherText).getBytes(), 100);
                        CryptoStore.this.verifySignature(cachedKey, cipherText);
                        cachedKey = savedKey;
                    } else {
                        if (legacyKey == null) {
                            CryptoStore.reportError(PreferenceErrorListener.PreferenceErrorCode.DECRYPTION_FAIL,
                                    "DK is not current");
                        } else if (legacyKey.length != 32) {
                            CryptoStore.reportError(PreferenceErrorListener.PreferenceErrorCode.WRONG_PASSCODE,
                                    "Decrypt successfully. Length: " + legacyKey.length + " is not expected");
                        }
                        this.state = stateFailed;
                    }
                }
            }
        }

        boolean isValid() {
            return this.state != stateFailed;
        }
    }
}
