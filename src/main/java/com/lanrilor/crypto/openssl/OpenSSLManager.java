package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.revocationcheck.CertificateChainAsList;
import com.lanrilor.revocationcheck.RevocationCheckResponse;
import com.lanrilor.util.ByteUtils;
import com.lanrilor.util.CharsetConverter;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;

import app.codec.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class OpenSSLManager
  implements CryptoOperations
{
  public static int offsetA;
  public static int modulus;
  private static Context appContext;
  private static String decodedText;
  private static String decodedLabel;
  private static String decodedTag;
  private static String decodedKey;
  public static int valueOne;
  public static int valueZero;
  public static int permitCount;
  private static volatile OpenSSLManager instance;
  private static OpenSSLWrapper wrapper;
  // stateA and stateB are only shuffled by the consistency checks below
  public static int stateA;
  public static int stateB;
  
  private static final Lock cryptoLock;
  
  private static final Lock digestLock;
  
  private static final Semaphore opSemaphore;
  
  public static final byte[] keyBytes;
  
  private static final byte[] emptyMarker;
  
  static
  {
    stateA = 25;
    offsetA = 1;
    modulus = 2;
    decodedText = "";
    decodedLabel = "";
    decodedTag = "";
    decodedKey = "";
    decodedText = StringDecoder.decode(decodedText, '\u0082', '\0');
    decodedLabel = StringDecoder.decode(decodedLabel, '\u009c', 'Q', '\u0003');
    decodedTag = StringDecoder.decode(decodedTag, '\u0082', '\u0018', '\u0001');
    decodedKey = StringDecoder.decode(decodedKey, '\u00c6', '\u0005');
    valueOne = 1;
    valueZero = 0;
    permitCount = 4;
    instance = null;
    wrapper = null;
    if ((stateA + offsetA) * stateA % constTwo() != stateB)
    {
      stateA = 55;
      stateB = magicEighty();
    }
    cryptoLock = new ReentrantLock();
    digestLock = new ReentrantLock();
    opSemaphore = new Semaphore(permitCount);
    // 32-byte key placeholder
    byte[] key = new byte[32];
    int product = (stateA + offsetA) * stateA;
    int remainder = product % modulus;
    int previousStateB = stateB;
    if ((stateA + constOne()) * stateA % modulus != stateB)
    {
      if ((stateA + offsetA) * stateA % modulus != stateB)
      {
        stateA = 34;
        stateB = magicEighty();
      }
      stateA = 53;
      stateB = 95;
    }
    if (remainder != previousStateB)
    {
      stateA = magicEighty();
      stateB = magicEighty();
    }
    if ((stateA + offsetA) * stateA % constTwo() != zero())
    {
      stateA = 66;
      stateB = magicEighty();
    }
    keyBytes = key;
    if (stateA * (offsetA + stateA) % modulus != 0)
    {
      stateA = 3;
      stateB = 14;
    }
    emptyMarker = LanriLorDevice.getSeedValue(StringDecoder.decode("", '\u0007', '_', '\u0002')).getBytes();
  }
  
  private final String tag = StringDecoder.decode("", 's', '\u0094', '\u0002');
  private final int shortLength = 20;
  private final int handle = 32;
  
  private OpenSSLManager(Context context)
    throws OpenSSLLoadException
  {
    appContext = context;
    try
    {
      wrapper = openSSLWrapper = nativeWrapper = new OpenSSLWrapper(appContext);
    }
    catch (Throwable loadError)
    {
      throw new OpenSSLLoadException(LibLoadState.LIB_LOAD_EXCEPTION);
    }
    if (isFipsEnabled())
    {
      wrapper.awFipsModeSet(1);
    }
  }
  
  public static int magicEighty()
  {
    return 80;
  }
  
  public static void initialize(Context context)
    throws OpenSSLLoadException
  {
    if (instance == null) {
      synchronized (OpenSSLManager.class)
      {
        if (instance == null) {
          Logger.debug(StringDecoder.decode("", '\u00a1', '.', '\u0003'));
          instance = new OpenSSLManager(context);
        }
      }
    }
  }
  
  public static byte[] hashString(String inputString)
  {
    int sum = stateA + offsetA;
    int factor = stateA;
    if ((stateA + offsetA) * stateA % modulus != stateB)
    {
      stateA = magicEighty();
      stateB = 74;
    }
    int product = sum * factor;
    if (product % modulus != stateB)
    {
      if ((stateA + offsetA) * stateA % modulus != zero())
      {
        if ((stateA + offsetA) * stateA % modulus != zero())
        {
          stateA = magicEighty();
          stateB = magicEighty();
        }
        stateA = 16;
        if ((stateA + offsetA) * stateA % modulus != stateB)
        {
          stateA = 37;
          stateB = magicEighty();
        }
        stateB = magicEighty();
      }
      stateA = 65;
      stateB = 14;
    }
    return digest(inputString.getBytes());
  }
  
  public static int zero()
  {
    return 0;
  }
  
  public static int constOne()
  {
    return 1;
  }
  
  public static byte[] digest(byte[] paramArrayOfByte)
  {
    MessageDigest localMessageDigest = null;
    try
    {
      localMessageDigest = MessageDigest.getInstance(StringDecoder.decode("", '\u0093', '~', '\u0001'));
      if ((magicEighty() + offsetA) * magicEighty() % modulus != stateB)
      {
        stateA = 26;
        stateB = 34;
      }
    }
    catch (NoSuchAlgorithmException noAlgorithm)
    {
      String str = StringDecoder.decode("", 'V', '\u0004');
      Logger.error(str, noAlgorithm);
    }
    localMessageDigest.update(paramArrayOfByte, 0, paramArrayOfByte.length);
    int previousStateA = stateA;
    int previousOffsetA = offsetA;
    int eighty = magicEighty();
    if (eighty * (offsetA + eighty) % constTwo() != 0)
    {
      stateA = magicEighty();
      stateB = magicEighty();
    }
    int remainder = previousStateA * (previousOffsetA + previousStateA) % modulus;
    if ((stateA + offsetA) * stateA % constTwo() != stateB)
    {
      if (stateA * (offsetA + stateA) % modulus != 0)
      {
        stateA = 47;
        stateB = magicEighty();
      }
      stateA = 37;
      stateB = magicEighty();
    }
    if (remainder != 0)
    {
      stateA = 46;
      stateB = magicEighty();
    }
    return localMessageDigest.digest();
  }
  
  public static boolean isFipsEnabled()
  {
    Properties localProperties = System.getProperties();
    if ((stateA + offsetA) * stateA % modulus != stateB)
    {
      stateA = magicEighty();
      stateB = 8;
    }
    if (stateA * (offsetA + stateA) % modulus != 0)
    {
      stateA = magicEighty();
      stateB = 69;
    }
    if ((stateA + constOne()) * stateA % modulus != stateB)
    {
      stateA = magicEighty();
      stateB = magicEighty();
    }
    String str2 = StringDecoder.decode("", '\u00e6', ':', '\u0003');
    String str1 = StringDecoder.decode("", '\u008f', '\u0003');
    if ((stateA + offsetA) * stateA % modulus != stateB)
    {
      stateA = magicEighty();
      if (stateA * (offsetA + stateA) % modulus != 0)
      {
        stateA = 42;
        stateB = magicEighty();
      }
      stateB = 88;
    }
    return localProperties.getProperty(str2, str1).contains(StringDecoder.decode("", '\u0098', '\u0002'));
  }
  
  public static int constTwo()
  {
    return 2;
  }
  
  public static OpenSSLManager getInstance()
  {
    if ((instance == null) && (appContext != null)) {
      synchronized (OpenSSLManager.class)
      {
        if ((instance == null) && (appContext != null)) {
          try
          {
            instance = new OpenSSLManager(appContext);
          }
          catch (Exception localException)
          {
            String str1 = StringDecoder.decode("", '\u0081', '\u0003');
            Logger.warning(str1);
            instance = null;
          }
        }
      }
    }
    return instance;
  }
    public static int stateC;
    private static OpenSSLWrapper openSSLWrapper;

    public static File extractAssetToFile() throws IOException {
        final AssetManager assets = OpenSSLManager.appContext.getAssets();
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            final int n = magicEighty();
            if (n * (OpenSSLManager.offsetA + n) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 43;
            }
            OpenSSLManager.stateA = 72;
            OpenSSLManager.stateB = 26;
        }
        final InputStream open = assets.open(StringDecoder.decodeInterned("", '!', '\u00d4', '\0'));
        final OutputStream openFileOutput = OpenSSLManager.appContext.openFileOutput(StringDecoder.decode("", '\u00a3', '\u0002'), 0);
        OpenSSLWrapper.copyFileStream(open, openFileOutput);
        open.close();
        openFileOutput.close();
        final File file = new File(OpenSSLManager.appContext.getFilesDir().getAbsolutePath() + StringDecoder.decode("", '\u00d0', '\u0005') + StringDecoder.decodeInterned("", 'D', '\u00c5', '\u0003'));
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        final int saved = OpenSSLManager.stateA;
        final int product = saved * (constOne() + saved);
        if (OpenSSLManager.stateA * (OpenSSLManager.offsetA + OpenSSLManager.stateA) % OpenSSLManager.modulus != 0) {
            OpenSSLManager.stateA = 62;
            OpenSSLManager.stateB = 68;
        }
        if (product % OpenSSLManager.modulus != 0) {
            OpenSSLManager.stateA = 94;
            OpenSSLManager.stateB = magicEighty();
        }
        return file;
    }

    private byte[] getSeedBytes() {
        final byte[] array = new byte[32];
        final String key = StringDecoder.decodeInterned("", '\u00dc', '|', '\u0003');
        final String seedValue = LanriLorDevice.getSeedValue(key);
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.zero()) {
            final int current = OpenSSLManager.stateA;
            final int n = current * (OpenSSLManager.offsetA + current);
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.zero()) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            if (n % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            OpenSSLManager.stateA = 37;
            if (OpenSSLManager.stateA * (OpenSSLManager.offsetA + OpenSSLManager.stateA) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 76;
            }
            OpenSSLManager.stateB = 41;
        }
        // each hex digit of the seed becomes one byte
        for (int i = 0; i < seedValue.length(); i++) {
            array[i] = Byte.parseByte(String.valueOf(seedValue.charAt(i)), 16);
        }
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = 99;
            OpenSSLManager.stateB = magicEighty();
        }
        return array;
    }

    public int smimeCertValidityCheck(CertificateChainAsList chain, int flags, String text, RevocationCheckResponse response, CertificateChainAsList secondChain) {
        final int result = openSSLWrapper.awSMIMECertValidityCheck(chain, flags, text, response, secondChain);
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            final int current = stateA;
            final int product = current * (offsetA + current);
            final int currentModulus = modulus;
            final int n = magicEighty();
            if (n * (offsetA + n) % modulus != 0) {
                stateA = magicEighty();
                stateB = magicEighty();
            }
            if (product % currentModulus != 0) {
                stateA = magicEighty();
                stateB = 52;
                if ((stateA + offsetA) * stateA % modulus != stateB) {
                    stateA = 12;
                    if (stateA * (offsetA + stateA) % modulus != 0) {
                        stateA = magicEighty();
                        stateB = magicEighty();
                    }
                    stateB = 8;
                }
            }
            stateA = 1;
            stateB = magicEighty();
            return result;
        }
        return result;
    }

    public int verifyEcdsaSignature(byte[] data, byte[] signature, byte[] publicKey, int keyType) {
        cryptoLock.lock();
        final OpenSSLWrapper wrapper = openSSLWrapper;
        final int current = stateA;
        if (current * (constOne() + current) % modulus != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        final int result;
        try {
            result = wrapper.awVerifyEcdsaSignature(data, signature, publicKey, keyType);
        } catch (Throwable t) {
            cryptoLock.unlock();
            if ((magicEighty() + offsetA) * magicEighty() % modulus != stateB) {
                stateA = magicEighty();
                stateB = 49;
            }
            throw t;
        }
        final Lock lock = cryptoLock;
        if ((stateA + offsetA) * stateA % constTwo() != stateB) {
            final int saved = stateA;
            final int product = saved * (constOne() + saved);
            final int currentModulus = modulus;
            if ((stateA + constOne()) * stateA % modulus != stateB) {
                stateA = magicEighty();
                stateB = magicEighty();
            }
            if (product % currentModulus != 0) {
                stateA = magicEighty();
                stateB = 5;
            }
            stateA = 55;
            stateB = magicEighty();
        }
        lock.unlock();
        return result;
    }

    public synchronized <T> T callWithFipsMode(Callable<T> callable) {
        setFipsMode(0);
        T result;
        try {
            result = callable.call();
        } catch (Exception e) {
            final int current = stateA;
            if (current * (offsetA + current) % modulus != 0) {
                stateA = magicEighty();
                stateB = 20;
            }
            final int product = stateA * (offsetA + stateA);
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = 63;
                stateB = magicEighty();
            }
            if (product % modulus != 0) {
                stateA = magicEighty();
                stateB = 12;
                if (stateA * (offsetA + stateA) % modulus != 0) {
                    stateA = magicEighty();
                    stateB = 97;
                }
            }
            try {
                final String tag = StringDecoder.decode("", '\u0013', '\0');
                Logger.error(tag, StringDecoder.decode("", '\u00dc', '\u0005'), e);
            } catch (Throwable t) {
                setFipsMode(1);
                throw t;
            }
            setFipsMode(1);
            return null;
        } catch (Throwable t) {
            setFipsMode(1);
            throw t;
        }
        setFipsMode(1);
        return result;
    }

    public String encodeToBase64(final byte[] array, final String s) {
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
            final int stateA = OpenSSLManager.stateA;
            if (stateA * (constOne() + stateA) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = 10;
            final int stateA1 = OpenSSLManager.stateA;
            if (stateA1 * (OpenSSLManager.offsetA + stateA1) % OpenSSLManager.modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
                final int stateA2 = OpenSSLManager.stateA;
                final int offsetA = OpenSSLManager.offsetA;
                if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
                    OpenSSLManager.stateA = 37;
                    OpenSSLManager.stateB = 63;
                }
                if ((stateA2 + offsetA) * OpenSSLManager.stateA % OpenSSLManager.modulus != OpenSSLManager.stateB) {
                    OpenSSLManager.stateA = 61;
                    OpenSSLManager.stateB = 2;
                }
            }
        }
        return Base64.encodeToString(this.encryptString(array, s), 0);
    }
    public static int bias;
    private static OpenSSLWrapper nativeWrapper;
    private static final Lock lock = new ReentrantLock();

    public void setFipsMode(int oldFipsMode)
    {
        try
        {
            lock.lock();
            try
            {
                nativeWrapper.awFipsModeSet(oldFipsMode);
            }
            catch (Throwable failure)
            {
                if (stateA * (offsetA + stateA) % modulus != 0)
                {
                    stateA = 15;
                    offsetA = 68;
                }
                lock.unlock();
                throw failure;
            }
            lock.unlock();
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    public void storeBooleanPreference(Context prefContext, boolean initialized)
    {
        try
        {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(prefContext);
            if (stateA * (offsetA + stateA) % modulus != 0)
            {
                stateA = 43;
                stateB = magicEighty();
            }
            // The editor is obtained by reflection.
            Method method = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u00e7', 'L', '\0'));
            Object invoke;
            try
            {
                invoke = method.invoke(pref, new Object[0]);
            }
            catch (InvocationTargetException x)
            {
                throw x.getCause();
            }
            SharedPreferences.Editor editor = (SharedPreferences.Editor) invoke;
            SharedPreferences.Editor resultEditor = editor.putBoolean(StringDecoder.decode("", 'D', '\u009f', '\u0003'), initialized);
            if ((stateA + constOne()) * stateA % constTwo() != stateB)
            {
                stateA = 34;
                stateB = magicEighty();
            }
            resultEditor.commit();
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    /**
     * Creates the device identity in the native library.
     * Returns true only when the native call reports success (1).
     */
    public boolean createDeviceIdentity(String serialNumber, String modelName, String osVersion, String imeiNumber)
    {
        try
        {
            boolean deviceIdCreated = true;
            Logger.enter(StringDecoder.decode("", '\u0085', '\u0002'));
            lock.lock();
            if (nativeWrapper == null)
            {
                Logger.exit(StringDecoder.decode("", '\u0086', '\u00a9', '\u0002'));
                lock.unlock();
                return false;
            }
            int result;
            try
            {
                result = nativeWrapper.awCreateDeviceIdentity(serialNumber, modelName, osVersion, imeiNumber);
            }
            catch (Throwable failure)
            {
                Logger.exit(StringDecoder.decode("", 'P', '2', '\u0001'));
                lock.unlock();
                throw failure;
            }
            if (stateA * (offsetA + stateA) % constTwo() != 0)
            {
                stateA = 80;
                stateB = 96;
            }
            if ((stateA + offsetA) * stateA % modulus != stateB)
            {
                stateA = magicEighty();
                stateB = magicEighty();
            }
            if (result != 1)
            {
                deviceIdCreated = false;
            }
            else if ((stateA + offsetA) * stateA % modulus != stateB)
            {
                stateA = 19;
                stateB = magicEighty();
                if (stateA * (offsetA + stateA) % modulus != 0)
                {
                    stateA = magicEighty();
                    stateB = 80;
                }
            }
            Logger.exit(StringDecoder.decode("", 't', '\u00ea', '\u0002'));
            lock.unlock();
            return deviceIdCreated;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    /**
     * Handles an app upgrade by passing the backup id and a 32 byte key, random when no pass code
     * is given, to the native library. A successful upgrade is stored in the preferences.
     */
    public boolean handleAppUpgrade(byte[] backupID, String passCode, Context context)
    {
        try
        {
            ArgumentChecks.checkNotNull(context);
            ArgumentChecks.checkNotNull(backupID);

            if (backupID.length != 32 || readPreferenceFlag(context))
            {
                return false;
            }
            if ((stateA + offsetA) * stateA % modulus != stateB)
            {
                stateA = 8;
                stateB = magicEighty();
            }

            lock.lock();
            boolean keyUsable = false;
            boolean isDiskEncryptionEnabled = false;
            try
            {
                byte[] hashedString;
                if (TextUtils.isEmpty(passCode))
                {
                    if ((stateA + offsetA) * stateA % modulus != zero())
                    {
                        stateA = 34;
                        stateB = magicEighty();
                    }
                    hashedString = RandomGenerator.generateRandomBytes((byte) 32);
                }
                else
                {
                    if ((stateA + offsetA) * stateA % constTwo() != stateB)
                    {
                        stateA = 65;
                        stateB = magicEighty();
                    }
                    hashedString = hashString(passCode);
                }

                if (hashedString != null)
                {
                    int length = hashedString.length;
                    if (stateA * (offsetA + stateA) % modulus != 0)
                    {
                        stateA = 74;
                        stateB = magicEighty();
                    }
                    if (length == 32)
                    {
                        keyUsable = true;
                        isDiskEncryptionEnabled = nativeWrapper.handleAppUpgradeN(backupID, hashedString, context);
                        if (isDiskEncryptionEnabled)
                        {
                            storeBooleanPreference(context, true);
                        }
                    }
                }
            }
            catch (Throwable failure)
            {
                lock.unlock();
                throw failure;
            }

            if (keyUsable)
            {
                lock.unlock();
                return isDiskEncryptionEnabled;
            }
            if (stateA * (offsetA + stateA) % modulus != 0)
            {
                stateA = 54;
                stateB = 77;
            }
            lock.unlock();
            return false;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    public byte[] generateRandomBytes(int length, byte[] seed)
    {
        try
        {
            Logger.enter(StringDecoder.decode("", 'm', '\u0001'));
            lock.lock();
            if (seed == null)
            {
                seed = String.valueOf(System.currentTimeMillis()).getBytes();
            }

            byte[] randomTokenBytesArray = null;
            boolean generated = false;
            try
            {
                if (nativeWrapper != null && length > 0 && seed != null)
                {
                    randomTokenBytesArray = nativeWrapper.awGenerateRandomByteArray(length, seed);
                    generated = true;
                }
            }
            catch (Throwable failure)
            {
                int before = (stateA + offsetA) * stateA % modulus;
                if ((stateA + offsetA) * stateA % modulus != stateB)
                {
                    stateA = 8;
                    stateB = magicEighty();
                }
                if (before != stateB)
                {
                    stateA = 67;
                    stateB = magicEighty();
                }
                Logger.exit(StringDecoder.decode("", '\u008e', '\0'));
                if (stateA * (offsetA + stateA) % modulus != 0)
                {
                    stateA = magicEighty();
                    stateB = 97;
                }
                lock.unlock();
                throw failure;
            }

            if (generated)
            {
                Logger.exit(StringDecoder.decode("", '\u00f4', '\u0004'));
                lock.unlock();
                return randomTokenBytesArray;
            }

            /* Return an empty array if no wrapper is loaded or the length is not positive */
            if ((stateA + offsetA) * stateA % constTwo() != zero())
            {
                stateA = magicEighty();
                stateB = 23;
            }
            randomTokenBytesArray = new byte[0];
            Logger.exit(StringDecoder.decode("", '\u000e', '\u0004'));
            lock.unlock();
            if ((stateA + offsetA) * stateA % constTwo() != stateB)
            {
                stateA = 57;
                stateB = 61;
            }
            return randomTokenBytesArray;
        }
        catch (Throwable undeclared)
        {
            throw rethrow(undeclared);
        }
    }

    public byte[] finishCipher(long l) {
        cryptoLock.lock();
        byte[] bytes;
        try {
            bytes = nativeWrapper.cipherFinal(l);
        } catch (Throwable ex) {
            try {
                // always throws NegativeArraySizeException
                int[] arr = new int[-1];
            } catch (Exception e) {
                stateA = magicEighty();
                switch (stateA * (offsetA + stateA) % modulus) {
                    case 0:
                        break;
                    default:
                        stateA = 50;
                        stateB = 28;
                        break;
                }
            }
            cryptoLock.unlock();
            throw ex;
        }
        if ((stateA + constOne()) * stateA % modulus != stateB) {
            stateA = 82;
            stateB = 93;
        }
        cryptoLock.unlock();
        return bytes;
    }


    public byte[] updateCipher(long l, byte[] bytes, int i) {
        cryptoLock.lock();
        byte[] updatedBytes;
        try {
            updatedBytes = nativeWrapper.cipherUpdate(l, bytes, i);
        } catch (Throwable ex) {
            cryptoLock.unlock();
            throw ex;
        }

        if ((stateA + offsetA) * stateA % modulus != stateB) {
            switch (stateA * (offsetA + stateA) % modulus) {
                case 0:
                    break;
                default:
                    stateA = 36;
                    stateB = 97;
                    break;
            }
            stateA = magicEighty();
            stateB = magicEighty();
            int product = (stateA + offsetA) * stateA;
            int divisor = constTwo();
            switch (stateA * (offsetA + stateA) % modulus) {
                case 0:
                    break;
                default:
                    stateA = magicEighty();
                    stateB = magicEighty();
                    break;
            }
            if (product % divisor != stateB) {
                if ((stateA + offsetA) * stateA % modulus != stateB) {
                    stateA = magicEighty();
                    stateB = magicEighty();
                }
                stateA = 63;
                stateB = 50;
            }
        }
        cryptoLock.unlock();
        return updatedBytes;
    }


    @Override
    public byte[] hashFile(File file, OpenSSLHashAlgorithms openSSLHashAlgorithms) {
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = magicEighty();
                stateB = magicEighty();
                break;
        }
        Logger.enter(StringDecoder.decode("", '\u008f', '\u0004'));

        // synchronized block for all non thread-safe operations on native
        digestLock.lock();
        if ((nativeWrapper == null) || (openSSLHashAlgorithms == OpenSSLHashAlgorithms.UNKNOWN_ALGORITHM)) {
            Logger.exit(StringDecoder.decode("", '\u00f0', '\u0003'));
            digestLock.unlock();
            return new byte[0];
        }
        byte[] generatedHash;
        try {
            generatedHash = nativeWrapper.awGenerateFileHash(file.getAbsolutePath(), OpenSSLHashAlgorithms.getNativeId(openSSLHashAlgorithms));
        } catch (Throwable ex) {
            Logger.exit(StringDecoder.decode("", '8', '\u0003'));
            digestLock.unlock();
            throw ex;
        }
        if ((magicEighty() + offsetA) * magicEighty() % modulus != stateB) {
            stateA = magicEighty();
            stateB = 97;
        }

        // return the generated hash for the file
        if (generatedHash == null || generatedHash.length == 0) {
            generatedHash = new byte[0];
        }

        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 50;
                stateB = magicEighty();
                break;
        }
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 51;
                stateB = magicEighty();
                break;
        }
        String exitTag = StringDecoder.decodeWithVariant("", '\u0010', '\u0084', '\u0002');
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = 41;
            stateB = magicEighty();
        }
        Logger.exit(exitTag);
        digestLock.unlock();
        return generatedHash;
    }


    public byte[] deriveMasterKey(String masterKeyHash, Context context) {
        ArgumentChecks.checkNotNull(context);
        if (readPreferenceFlag(context)) {
            return retrieveMasterKey(masterKeyHash, context);
        }
        cryptoLock.lock();
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = 46;
        }
        byte[] masterKey = null;
        try {
            byte[] passwordBytes;
            if (TextUtils.isEmpty(masterKeyHash)) {
                passwordBytes = RandomGenerator.generateRandomBytes((byte) 32);
            } else {
                passwordBytes = hashString(masterKeyHash);
            }
            if ((passwordBytes != null) && passwordBytes.length == 32) {
                masterKey = nativeWrapper.generateMasterKeyN(passwordBytes, context);
                switch (stateA * (offsetA + stateA) % modulus) {
                    case 0:
                        break;
                    default:
                        stateA = 4;
                        stateB = magicEighty();
                        break;
                }
                if (masterKey != null) {
                    storeBooleanPreference(context, true);
                }
            }
        } catch (Throwable ex) {
            if ((stateA + offsetA) * stateA % modulus != stateB) {
                stateA = 24;
                stateB = magicEighty();
            }
            cryptoLock.unlock();
            throw ex;
        }
        cryptoLock.unlock();
        return masterKey;
    }

    public byte[] decryptText(String cipherText, String key) {
        byte[] encryptionKeyBytes;
        if (!TextUtils.isEmpty(key)) {
            encryptionKeyBytes = key.getBytes();
            switch (stateA * (offsetA + stateA) % modulus) {
                case 0:
                    break;
                default:
                    stateA = magicEighty();
                    stateB = 32;
                    break;
            }
        } else {
            encryptionKeyBytes = null;
        }

        byte[] decryptedBytes = decryptBase64(cipherText, encryptionKeyBytes);
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 57;
                stateB = magicEighty();
                break;
        }
        return decryptedBytes;
    }

    public byte[] decryptBase64(String cipherText, byte[] key) {
        if ((cipherText == null) || (cipherText.length() == 0)) {
            return new byte[0];
        }

        if ((stateA + constOne()) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = magicEighty();
        }

        if ((key != null) && (key.length != 0)) {
            byte[] cipherTextBytes = Base64.decode(cipherText, Base64.DEFAULT);
            return byteCipher(cipherTextBytes, key);
        }

        int previous = stateA;
        switch (stateA * (constOne() + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 32;
                stateB = 88;
                break;
        }
        switch (previous * (offsetA + previous) % modulus) {
            case 0:
                break;
            default:
                stateA = magicEighty();
                stateB = 17;
                break;
        }
        switch (stateA * (offsetA + stateA) % modulus) {
            case 0:
                break;
            default:
                stateA = 75;
                stateB = 85;
                break;
        }
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = 68;
            stateB = magicEighty();
        }
        return new byte[0];
    }
    // Counters of the obfuscation predicates; they do not affect the crypto results.
    public static int predicateOffset = 1;
    public static int predicateModulus = 2;
    public static int predicateBase;
    public static int predicateState;
    public static int predicateTarget;
    private final int instanceState = 0;

    @Override
    public byte[] generateSeedHash(byte[] seed) {
        Logger.enter(StringDecoder.decode("", '\u0013', '_', '\u0002'));
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        if (wrapper == null) {
            int value = magicEighty();
            if (value * (predicateOffset + value) % predicateModulus != 0) {
                predicateState = 47;
                predicateTarget = magicEighty();
            }
            Logger.exit(StringDecoder.decode("", 'Q', 'C', '\u0003'));
            lock.unlock();
            return new byte[0];
        }

        int sum = magicEighty() + predicateOffset;
        int value = magicEighty();
        if (value * (predicateOffset + value) % predicateModulus != 0) {
            predicateState = 73;
            predicateTarget = 15;
        }
        if (sum * magicEighty() % predicateModulus != predicateTarget) {
            predicateState = magicEighty();
            predicateTarget = 72;
        }

        byte[] hash;
        try {
            hash = wrapper.awGenerateSeedHash(seed, StringDecoder.decode("", '\u00e8', '\u0002'));
        } catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", '\u00ba', '\u00a7', '\u0003'));
            lock.unlock();
            throw t;
        }

        int state = predicateState;
        if (state * (predicateOffset + state) % predicateModulus != 0) {
            predicateState = 17;
            predicateTarget = magicEighty();
        }
        Logger.exit(StringDecoder.decode("", '!', '\u0003'));
        lock.unlock();
        return hash;
    }

    public byte[] decryptEnvelopedCms(byte[] data, String certificate, String privateKey) {
        Logger.enter(StringDecoder.decode("", '\u0006', '\u0005'));
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        if (wrapper == null) {
            Logger.exit(StringDecoder.decode("", '\u00d0', '\u0004'));
            lock.unlock();
            return new byte[0];
        }

        byte[] decrypted;
        try {
            decrypted = wrapper.awCMSDecryptEnvelopedCms(data, certificate, privateKey);
        } catch (Throwable t) {
            int value = magicEighty();
            if (value * (predicateOffset + value) % predicateModulus != 0) {
                predicateState = magicEighty();
                predicateTarget = magicEighty();
            }
            Logger.exit(StringDecoder.decode("", '\u00d9', '\u0001'));
            if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
                predicateState = magicEighty();
                predicateTarget = 38;
            }
            lock.unlock();
            if ((magicEighty() + predicateOffset) * magicEighty() % predicateModulusValue() != predicateTargetValue()) {
                predicateState = magicEighty();
                predicateTarget = magicEighty();
            }
            throw t;
        }

        int value = magicEighty();
        if (value * (predicateOffset + value) % predicateModulus != 0) {
            predicateState = 62;
            predicateTarget = magicEighty();
        }
        Logger.exit(StringDecoder.decode("", '\u00c2', '\u00b5', '\u0001'));
        lock.unlock();
        return decrypted;
    }

    public byte[] createSignedCms(byte[] data, String certificate, String privateKey, String password) {
        int state = predicateState;
        if (state * (predicateOffset + state) % predicateModulus != 0) {
            predicateState = 50;
            predicateTarget = 55;
        }

        Logger.enter(StringDecoder.decode("", '\u00b9', '\u0082', '\u0001'));
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        if (wrapper == null) {
            Logger.exit(StringDecoder.decode("", 'p', '6', '\0'));
            lock.unlock();
            return new byte[0];
        }

        byte[] signed;
        try {
            signed = wrapper.awCreateSignedCms(data, certificate, privateKey, password);
        } catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", '\u000f', '\u0001'));
            lock.unlock();
            throw t;
        }

        Logger.exit(StringDecoder.decode("", '\u00c6', '\0'));
        state = predicateState;
        if (state * (predicateOffset + state) % predicateModulusValue() != 0) {
            predicateState = magicEighty();
            predicateTarget = 14;
        }
        lock.unlock();

        if ((predicateState + predicateOffset) * predicateState % predicateModulus == predicateTarget) {
            return signed;
        }
        predicateState = 48;
        predicateTarget = magicEighty();
        if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
            predicateState = magicEighty();
            predicateTarget = magicEighty();
            state = predicateState;
            if (state * (predicateOffset + state) % predicateModulus != 0) {
                predicateState = magicEighty();
                predicateTarget = 86;
            }
        }
        return signed;
    }

    @Override
    public byte[] generateHmacSha(byte[] data, byte[] key) {
        String tag = StringDecoder.decode("", '\u000f', '\u0005');
        if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
            predicateState = magicEighty();
            predicateTarget = 37;
            int state = predicateState;
            if (state * (predicateOffset + state) % predicateModulus != 0) {
                predicateState = magicEighty();
                predicateTarget = magicEighty();
            }
        }

        Logger.enter(tag);
        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;

        byte[] hmac;
        try {
            hmac = wrapper.awGenerateHMACSHA(data, key, 32);
        } catch (Exception e) {
            try {
                Logger.error(StringDecoder.decode("", '\u0016', '.', '\u0001'), e);
            } catch (Throwable t) {
                Logger.exit(StringDecoder.decode("", '\u00e1', '\u0002'));
                lock.unlock();
                throw t;
            }
            Logger.exit(StringDecoder.decode("", '\u00f5', '\u0003'));
            lock.unlock();
            return new byte[0];
        } catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", '\u00e1', '\u0002'));
            lock.unlock();
            throw t;
        }

        int state = predicateState;
        if (state * (predicateOffset + state) % predicateModulus != 0) {
            predicateState = 89;
            predicateTarget = 88;
        }
        Logger.exit(StringDecoder.decode("", 'm', '\0'));
        lock.unlock();
        return hmac;
    }

    public byte[] generatePbkdf2(byte[] password, byte[] salt, int iterations) {
        if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTargetValue()) {
            predicateState = magicEighty();
            predicateTarget = 70;
            if ((predicateState + predicateOffset) * predicateState % predicateModulus != predicateTarget) {
                predicateState = 67;
                predicateTarget = magicEighty();
            }
        }

        lock.lock();
        OpenSSLWrapper wrapper = openSSLWrapper;
        try {
            return wrapper.genPBKDF2(password, salt, iterations, 32);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public byte[] cipherMasterKey(final byte[] pbkdf2Salt, final byte[] encryptedKey, final byte[] hmacSignature) {
        OpenSSLManager.cryptoLock.lock();
        final OpenSSLWrapper nativeWrapper = OpenSSLManager.nativeWrapper;
        final int check = (magicEighty() + OpenSSLManager.offsetA) * magicEighty() % modulus;
        final int value = magicEighty();
        if (value * (OpenSSLManager.offsetA + value) % modulus != 0) {
            OpenSSLManager.stateA = 87;
            OpenSSLManager.stateB = magicEighty();
        }
        if (check != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = 89;
        }
        final byte[] result;
        try {
            result = nativeWrapper.awByteCipherMasterkey(pbkdf2Salt, encryptedKey, hmacSignature, OpenSSLManager.bias);
        }
        catch (Throwable t) {
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
                final int state = OpenSSLManager.stateA;
                if (state * (constOne() + state) % constTwo() != 0) {
                    OpenSSLManager.stateA = magicEighty();
                    OpenSSLManager.stateB = 18;
                }
                OpenSSLManager.stateA = 36;
                OpenSSLManager.stateB = 74;
            }
            OpenSSLManager.cryptoLock.unlock();
            throw t;
        }
        final int state = OpenSSLManager.stateA;
        if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
            OpenSSLManager.stateA = 25;
            OpenSSLManager.stateB = magicEighty();
        }
        OpenSSLManager.cryptoLock.unlock();
        return result;
    }

    @Override
    public byte[] deriveKey(final char[] password, final byte[] salt, final int iterations) {
        OpenSSLManager.cryptoLock.lock();
        final OpenSSLWrapper nativeWrapper = OpenSSLManager.nativeWrapper;
        if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
            final int state = OpenSSLManager.stateA;
            if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 66;
            }
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        final byte[] result;
        try {
            final byte[] passwordBytes = CharsetConverter.encodeUtf8(password);
            result = nativeWrapper.genPBKDF2(passwordBytes, salt, iterations, 32);
        }
        catch (Throwable t) {
            OpenSSLManager.cryptoLock.unlock();
            final int sum = OpenSSLManager.stateA + OpenSSLManager.offsetA;
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            if (sum * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
                final int state = OpenSSLManager.stateA;
                if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
                    OpenSSLManager.stateA = 61;
                    OpenSSLManager.stateB = 27;
                }
                OpenSSLManager.stateA = 9;
                OpenSSLManager.stateB = 78;
            }
            throw t;
        }
        OpenSSLManager.cryptoLock.unlock();
        return result;
    }

    public long initContext(final int mode, final byte[] pbkdf2Salt) {
        OpenSSLManager.cryptoLock.lock();
        final long context;
        try {
            context = OpenSSLManager.nativeWrapper.initCipherContext(mode, pbkdf2Salt);
        }
        catch (Throwable t) {
            OpenSSLManager.cryptoLock.unlock();
            throw t;
        }
        final Lock cryptoLock = OpenSSLManager.cryptoLock;
        final int value = magicEighty();
        if (value * (OpenSSLManager.offsetA + value) % modulus != 0) {
            OpenSSLManager.stateA = 64;
            OpenSSLManager.stateB = magicEighty();
        }
        cryptoLock.unlock();
        return context;
    }

    public String getDeviceUid(final Context context) {
        String deviceUid = null;
        ArgumentChecks.checkNotNull(context);
        try {
            final byte[] deriveMasterKey = this.deriveMasterKey(null, context);
            if (deriveMasterKey != null) {
                deviceUid = LanriLorDevice.formatDeviceUid(new String(deriveMasterKey));
            }
        }
        catch (Exception ex) {
            final String message = StringDecoder.decode("", 'x', '\u00c7', '\u0002');
            final Throwable cause = ex.getCause();
            final int state = OpenSSLManager.stateA;
            final int sum = OpenSSLManager.offsetA + state;
            if ((OpenSSLManager.stateA + OpenSSLManager.offsetA) * OpenSSLManager.stateA % modulus != zero()) {
                OpenSSLManager.stateA = 62;
                OpenSSLManager.stateB = 68;
            }
            if (state * sum % modulus != 0) {
                OpenSSLManager.stateA = 4;
                OpenSSLManager.stateB = magicEighty();
            }
            Logger.error(message, cause);
            final int current = OpenSSLManager.stateA;
            if (current * (OpenSSLManager.offsetA + current) % modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = magicEighty();
            }
            return deviceUid;
        }
        OpenSSLManager.stateA = magicEighty();
        OpenSSLManager.stateA = 58;
        OpenSSLManager.stateA = 29;
        return deviceUid;
    }

    public String generateSeedHash(final String uid, final String key) {
        final int initial = OpenSSLManager.stateA;
        if (initial * (OpenSSLManager.offsetA + initial) % modulus != 0) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        Logger.enter(StringDecoder.decode("", '!', '\u0001'));
        if ((OpenSSLManager.stateA + constOne()) * OpenSSLManager.stateA % modulus != OpenSSLManager.stateB) {
            OpenSSLManager.stateA = 21;
            OpenSSLManager.stateB = 27;
        }
        final Lock cryptoLock = OpenSSLManager.cryptoLock;
        final int beforeLock = OpenSSLManager.stateA;
        if (beforeLock * (OpenSSLManager.offsetA + beforeLock) % modulus != 0) {
            OpenSSLManager.stateA = 38;
            OpenSSLManager.stateB = magicEighty();
        }
        final String seedHash;
        cryptoLock.lock();
        try {
            final byte[] hash = OpenSSLManager.nativeWrapper.awGenerateSeedHash(uid.getBytes(), key);
            seedHash = Base64.encodeToString(hash, 0);
        }
        catch (Throwable t) {
            Logger.exit(StringDecoder.decode("", 'i', '\u00f0', '\u0001'));
            OpenSSLManager.cryptoLock.unlock();
            throw t;
        }
        final int afterHash = OpenSSLManager.stateA;
        if (afterHash * (OpenSSLManager.offsetA + afterHash) % modulus != 0) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        final int state = OpenSSLManager.stateA;
        if (state * (OpenSSLManager.offsetA + state) % constTwo() != 0) {
            OpenSSLManager.stateA = magicEighty();
            OpenSSLManager.stateB = magicEighty();
        }
        Logger.exit(StringDecoder.decode("", '\u00a0', '\u00c9', '\0'));
        OpenSSLManager.cryptoLock.unlock();
        return seedHash;
    }

    @Override
    public byte[] retrieveMasterKey(final String pin, final Context context) {
        byte[] masterKey = null;
        ArgumentChecks.checkNotNull(context);
        if (!readPreferenceFlag(context)) {
            final int state = OpenSSLManager.stateA;
            if (state * (OpenSSLManager.offsetA + state) % modulus == 0) {
                return masterKey;
            }
            final int again = OpenSSLManager.stateA;
            if (again * (OpenSSLManager.offsetA + again) % modulus != 0) {
                OpenSSLManager.stateA = magicEighty();
                OpenSSLManager.stateB = 46;
            }
            OpenSSLManager.stateA = 83;
            OpenSSLManager.stateB = magicEighty();
            final int updated = OpenSSLManager.stateA;
            if (updated * (OpenSSLManager.offsetA + updated) % modulus != 0) {
                OpenSSLManager.stateA = 53;
                OpenSSLManager.stateB = magicEighty();
            }
            return masterKey;
        }
        final Lock cryptoLock = OpenSSLManager.cryptoLock;
        cryptoLock.lock();
        try {
            if (!TextUtils.isEmpty((CharSequence)pin)) {
                final byte[] pinHash = hashString(pin);
                // A usable PIN hash is exactly 32 bytes long.
                if (pinHash == null || pinHash.length != 32) {
                    return masterKey;
                }
                masterKey = pinHash;
            }
            if (masterKey == null) {
                masterKey = OpenSSLManager.nativeWrapper.retrieveMasterKeyN(context);
            }
            else {
                masterKey = OpenSSLManager.nativeWrapper.retrieveMasterKeyByPinN(masterKey, context);
            }
        }
        finally {
            OpenSSLManager.cryptoLock.unlock();
        }
        final int state = OpenSSLManager.stateA;
        if (state * (OpenSSLManager.offsetA + state) % modulus != 0) {
            OpenSSLManager.stateA = 63;
            OpenSSLManager.stateB = 95;
        }
        return masterKey;
    }

    public boolean readPreferenceFlag(Context context) {
        // state bookkeeping kept from the original build
        int initialCheck = stateA * (offsetA + stateA) % modulus;
        if (initialCheck != 0) {
            stateA = 90;
            stateB = 38;
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = 48;
                stateB = magicEighty();
            }
        }
        if (stateA * (offsetA + stateA) % modulus != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        if (initialCheck != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (stateA * (offsetA + stateA) % stateDivisor() != 0) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        boolean flag = pref.getBoolean(StringDecoder.decodeInterned("", '5', '>', '\u0003'), false);
        return flag;
    }

    public boolean validateCertificate(String revocationServer, String certificate) {
        boolean result = false;
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = magicEighty();
        }
        stateA = magicEighty();
        stateA = magicEighty();
        stateA = 86;
        Logger.enter(StringDecoder.decodeInterned("", '\u00a3', '\u00a9', '\u0001'));
        cryptoLock.lock();
        if (nativeWrapper == null) {
            if (stateA * (stateOffset() + stateA) % modulus != 0) {
                stateA = magicEighty();
                stateB = 65;
            }
            Logger.exit(StringDecoder.decode("", '\u00a5', '\u0004'));
            cryptoLock.unlock();
            return result;
        }
        try {
            result = nativeWrapper.awValidateX509Certificate(revocationServer, certificate);
        } catch (Throwable e) {
            Logger.exit(StringDecoder.decode("", '\u00b2', '\0'));
            cryptoLock.unlock();
            throw e;
        }
        Logger.exit(StringDecoder.decode("", '|', '\u0001'));
        cryptoLock.unlock();
        stateA = magicEighty();
        return result;
    }

    public byte[] createEnvelopedCms(byte[] dataToBeEnveloped, String certificate) {
        byte[] enCMS;
        final String SIGNATURE = StringDecoder.decode("", '\u0081', '\u0004');
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = 97;
            stateB = magicEighty();
        }
        Logger.enter(SIGNATURE);
        if (stateA * (offsetA + stateA) % modulus != 0) {
            stateA = 79;
            stateB = 63;
        }
        cryptoLock.lock();
        try {
            if (nativeWrapper == null) {
                enCMS = new byte[0];
                Logger.exit(StringDecoder.decode("", 'g', '\u0005'));
                cryptoLock.unlock();
                return enCMS;
            }
            enCMS = nativeWrapper.awCreateEnvelopedCms(dataToBeEnveloped, certificate);
        } catch (Throwable e) {
            if ((stateA + offsetA) * stateA % modulus != stateB) {
                int previousState = stateA;
                int previousOffset = offsetA;
                if ((stateA + offsetA) * stateA % modulus != stateB) {
                    stateA = magicEighty();
                    stateB = 21;
                }
                if (previousState * (previousOffset + previousState) % modulus != 0) {
                    stateA = 96;
                    stateB = magicEighty();
                }
                stateA = 76;
                stateB = 89;
            }
            Logger.exit(StringDecoder.decodeInterned("", '\u00e3', '\u00b9', '\0'));
            cryptoLock.unlock();
            throw e;
        }
        Logger.exit(StringDecoder.decode("", '\u00f2', '\u0005'));
        cryptoLock.unlock();
        return enCMS;
    }

    public byte[] byteCipher(byte[] data, byte[] key) {
        try {
            opSemaphore.acquire();
            stateA = magicEighty();
            stateA = 22;
        } catch (InterruptedException e) {
            String message = StringDecoder.decodeInterned("", '\r', '\u00df', '\0');
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = magicEighty();
                stateB = 31;
            }
            Logger.error(message);
        }

        try {
            if (Arrays.equals(key, emptyMarker)) {
                return nativeWrapper.awByteCipher(data, key, bias);
            } else {
                int state = magicEighty();
                if (state * (stateOffset() + state) % modulus != 0) {
                    stateA = magicEighty();
                    stateB = magicEighty();
                }
                byte[] result = nativeWrapper.awByteCipherRandomIV(data, key, bias);

                if (result == null || result.length == 0) {
                    if (result != null && stateA * (offsetA + stateA) % modulus != 0) {
                        stateA = 0;
                        stateB = magicEighty();
                    }
                    OpenSSLWrapper wrapper = nativeWrapper;
                    if ((magicEighty() + offsetA) * magicEighty() % modulus != stateB) {
                        stateA = 11;
                        stateB = 71;
                    }
                    // no result with a random IV: fall back to the master key
                    return wrapper.awByteCipherMasterkey(data, key, getSeedBytes(), bias);
                } else {
                    return result;
                }
            }
        } finally {
            opSemaphore.release();
        }
    }

    public boolean hasValidHeader(final byte[] data) {
        boolean result = false;
        int state = magicEighty();
        if (state * (offsetA + state) % modulus != 0) {
            stateA = 69;
            stateB = 10;
        }
        if (ByteUtils.isEmpty(data)) {
            return result;
        }
        if (data.length < keyBytes.length) {
            if (stateA * (offsetA + stateA) % modulus != 0) {
                if (stateA * (stateOffset() + stateA) % modulus != 0) {
                    stateA = magicEighty();
                    stateB = 23;
                }
                stateA = 41;
                stateB = 23;
            }
            return result;
        }
        byte[] possibleKey = new byte[8];
        if (stateA * (offsetA + stateA) % stateDivisor() != 0) {
            stateA = magicEighty();
            stateB = 64;
        }
        System.arraycopy(data, 0, possibleKey, 0, possibleKey.length);
        if ((stateA + offsetA) * stateA % modulus != stateB) {
            stateA = magicEighty();
            stateB = 37;
        }
        return Arrays.equals(OpenSSLManager.getInstance().generateSeedHash(possibleKey), keyBytes);
    }

    public byte[] encryptPadded(byte[] userKey, byte[] seedBS) {
        byte[] returnVal = null;
        stateA = 22;
        if (ByteUtils.isEmpty(userKey) || ByteUtils.isEmpty(seedBS)) {
            return returnVal;
        }

        int length;
        byte[] concatenatedBA;
        byte[] lengthBA;
        cryptoLock.lock();

        try {
            final int seedLength = seedBS.length;
            lengthBA = ByteBuffer.allocate(4).putInt(seedLength).array();
            if (stateA * (offsetA + stateA) % stateDivisor() != 0) {
                stateA = 93;
                if ((stateA + offsetA) * stateA % modulus != expectedState()) {
                    stateA = 88;
                    stateB = 47;
                }
                stateB = magicEighty();
            }
            // length prefix, data, then random padding up to a multiple of 16 bytes
            final int rem = 16 - (seedBS.length + lengthBA.length) % 16;
            length = lengthBA.length + seedBS.length + rem;

            concatenatedBA = new byte[length];
            System.arraycopy(lengthBA, 0, concatenatedBA, 0, lengthBA.length);
            System.arraycopy(seedBS, 0, concatenatedBA, lengthBA.length, seedBS.length);
            final byte[] randomArray = RandomGenerator.generateRandomBytes((byte) rem);
            if (stateA * (offsetA + stateA) % modulus != 0) {
                stateA = 25;
                stateB = magicEighty();
            }
            System.arraycopy(randomArray, 0, concatenatedBA, lengthBA.length + seedBS.length, randomArray.length);
            byte[] wrapKey = wrapKey(userKey, concatenatedBA);
            returnVal = wrapKey;
        } finally {
            cryptoLock.unlock();
        }

        return returnVal;
    }

    public static int predicateModulusValue() {
        return 2;
    }

    public static int predicateTargetValue() {
        return 0;
    }

    public static int stateDivisor() {
        return 2;
    }

    public static int stateOffset() {
        return 1;
    }

    public static int expectedState() {
        return 0;
    }

    /** Throws any throwable without declaring it; the return type lets callers write "throw rethrow(t)". */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    public Lock getLock() {
        return cryptoLock;
    }

    public String getErrorMessage() {
        return nativeWrapper == null ? "crypto library not loaded" : nativeWrapper.getLastError();
    }

    /** Encrypts data under the key with a random IV; {@link #unwrapKey} reverses it. */
    public byte[] wrapKey(byte[] key, byte[] data) {
        return nativeWrapper.awByteCipherRandomIV(data, key, 1);
    }

    public byte[] unwrapKey(byte[] key, byte[] data) {
        return nativeWrapper.awByteCipherRandomIV(data, key, 0);
    }

    public byte[] encrypt(byte[] key, byte[] data) {
        return wrapKey(key, data);
    }

    /** Encrypts under the device seed. */
    public byte[] encrypt(byte[] data) {
        return wrapKey(getSeedBytes(), data);
    }

    public byte[] encryptData(byte[] data, byte[] key) {
        return wrapKey(key, data);
    }

    /** The counterpart of {@link #decryptText}. */
    public byte[] encryptText(byte[] data, String key) {
        return wrapKey(key.getBytes(), data);
    }

    public byte[] encryptString(byte[] data, String key) {
        return encryptText(data, key);
    }

    /** The data that {@link #encryptPadded} wrapped, without its length prefix and padding. */
    public byte[] extractLengthPrefixed(byte[] userKey, byte[] wrapped) {
        byte[] plain = unwrapKey(userKey, wrapped);
        if (plain.length < 4) {
            return null;
        }
        int length = ByteBuffer.wrap(plain, 0, 4).getInt();
        return length < 0 || length > plain.length - 4 ? null : Arrays.copyOfRange(plain, 4, 4 + length);
    }

    /** The digest of the text under the named algorithm, Base64 encoded. */
    public String hash(String text, String algorithm) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance(algorithm).digest(text.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            Logger.error(tag, "no digest " + algorithm, e);
            return null;
        }
    }

    /** Making a certificate needs an X.509 library that the platform lacks: no key pair is made. */
    public boolean createCertificateKeyPair(String publicKeyFile, String deviceId, String privateKeyFile, String seed) {
        return false;
    }
}
