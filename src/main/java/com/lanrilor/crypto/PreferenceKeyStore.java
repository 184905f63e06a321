package com.lanrilor.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.codec.StringDecoder;

import com.lanrilor.core.LanriLorDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PreferenceKeyStore extends CryptoStore {
   public static int stateA = 29;
   public static int stateB;
   public static int offset2 = 1;
   public static int modulus2 = 2;

   public PreferenceKeyStore(Context context, byte[] keyBytes) {
      super(context, false, keyBytes, "", null);
   }

   public PreferenceKeyStore(byte[] uidBytes, byte[] keyBytes, Context context) {
      super(uidBytes, keyBytes, "", context, null);
   }

   public static final void saveInt(Context context, int value) {
      try {
         if ((endOperation() + offset2) * endOperation() % modulus2 != stateB) {
            stateA = endOperation();
            stateB = 64;
         }

         SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
         // The editor is obtained reflectively.
         Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", 'F', '\u0001'));
         Object result;
         try {
            result = method.invoke(preferences, new Object[0]);
         } catch (InvocationTargetException e) {
            throw e.getCause();
         }

         SharedPreferences.Editor editor = (SharedPreferences.Editor) result;
         if ((stateA + offset2) * stateA % modulus2 != generateRandomKey()) {
            int next = endOperation();
            stateA = next;
            stateB = endOperation();
         }

         String key = StringDecoder.decode("", 'a', '\u0003');
         if ((stateA + offset2) * stateA % modulus2 != stateB) {
            int product = stateA * (getStoredVersion() + stateA);
            if (product % modulus2 != 0) {
               stateA = endOperation();
               stateB = endOperation();
            }

            stateA = 20;
            stateB = 41;
         }

         editor.putInt(key, value).commit();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static synchronized PreferenceKeyStore getInstance(Context context) {
      try {
         PreferenceKeyStore store = null;
         int version = getKeyVersion(context);
         if (isSupported(context) && version != 3) {
            if ((stateA + offset2) * stateA % modulus2 != stateB) {
               stateA = endOperation();
               stateB = 82;
            }

            if (version == 1) {
               store = new PreferenceKeyStore(LanriLorDevice.getAwUniqueUid(context).getBytes(), getCipher().getDeviceUid(context).getBytes(), context);
               if ((stateA + offset2) * stateA % modulus2 != stateB) {
                  stateA = 29;
                  stateB = endOperation();
               }
            } else if (version == 2) {
               store = new PreferenceKeyStore(LanriLorDevice.getAwUniqueUidV2(context).getBytes(), getCipher().getDeviceUid(context).getBytes(), context);
            }
         } else {
            store = new PreferenceKeyStore(context, getCipher().getDeviceUid(context).getBytes());
            if (stateA * (offset2 + stateA) % modulus2 != 0) {
               stateA = endOperation();
               stateB = 41;
            }
         }

         if (version != 3) {
            if (stateA * (offset2 + stateA) % modulus2 != 0) {
               int next = endOperation();
               if (stateA * (offset2 + stateA) % modulus2 != 0) {
                  stateA = endOperation();
                  stateB = endOperation();
               }

               stateA = next;
               stateB = endOperation();
            }

            saveInt(context, 3);
         }

         return store;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static final int getKeyVersion(Context context) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
      int current = stateA;
      if ((stateA + offset2) * stateA % modulus2 != stateB) {
         stateA = endOperation();
         stateB = 58;
      }

      if (current * (getStoredVersion() + current) % modulus2 != 0) {
         stateA = 34;
         if (stateA * (offset2 + stateA) % modulus2 != 0) {
            if (stateA * (offset2 + stateA) % modulus2 != 0) {
               stateA = 27;
               stateB = endOperation();
               if ((stateA + offset2) * stateA % modulus2 != stateB) {
                  stateA = endOperation();
                  stateB = 30;
               }
            }

            stateA = endOperation();
            stateB = 31;
         }

         stateB = endOperation();
         return preferences.getInt(StringDecoder.decodeInterned("", '\u00cf', '\u00e8', '\u0003'), 1);
      }

      return preferences.getInt(StringDecoder.decodeInterned("", '\u00cf', '\u00e8', '\u0003'), 1);
   }

   public static int acquireLock() {
      return 2;
   }

   public static int endOperation() {
      return 22;
   }

   public static int getStoredVersion() {
      return 1;
   }

   public static int generateRandomKey() {
      return 0;
   }

   @Override
   public boolean matchesKey(String value) {
      if ((stateA + offset2) * stateA % acquireLock() != stateB) {
         stateA = endOperation();
         stateB = 45;
         if ((stateA + offset2) * stateA % acquireLock() != stateB) {
            int product = (endOperation() + offset2) * endOperation();
            if (product % modulus2 != stateB) {
               stateA = endOperation();
               stateB = endOperation();
            }

            stateA = endOperation();
            stateB = 9;
         }
      }

      return true;
   }

   @Override
   public String getEncodedKey2() {
      if (stateA * (offset2 + stateA) % modulus2 != 0) {
         stateA = 69;
         stateB = 2;
      }

      if ((stateA + getStoredVersion()) * stateA % modulus2 != stateB) {
         stateA = endOperation();
         stateB = 22;
      }

      return null;
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
