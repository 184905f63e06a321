package com.lanrilor.crypto;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.storage.PreferenceErrorListener;
import com.lanrilor.util.Logger;

import app.codec.StringDecoder;

public abstract class CryptoStore {
	private static final String logTag;
	private static Context appContext;
	public static int checksum;
	private final int keyLength;
	public static int offset;
	public static int modulus;
	private final byte mode;
	public static int counter;
	private KeyStorage config;

	private static class RefreshTask implements Runnable {
		private final CryptoStore owner;

		RefreshTask(CryptoStore owner) {
			this.owner = owner;
		}

		@Override
		public void run() {
			CryptoStore.prepareRefresh(owner);

			try {
				if (owner.isUnlocked()) {
					boolean needsRefresh = owner.needsRefresh();
					CryptoStore.applyRefreshOf(owner, needsRefresh);
				}
			} finally {
				CryptoStore.endOperationOf(owner);
			}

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

		return CryptoConfigLoader.load(context);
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
}
