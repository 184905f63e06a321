package com.lanrilor.crypto.openssl;

import android.content.Context;

import app.codec.StringDecoder;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.util.Logger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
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
      wrapper = new OpenSSLWrapper(appContext);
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
}
