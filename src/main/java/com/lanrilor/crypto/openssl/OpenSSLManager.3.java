package com.lanrilor.crypto.openssl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import app.codec.StringDecoder;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.util.Logger;
import com.lanrilor.util.RandomGenerator;
import app.codec.StringDecoder;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.locks.Lock;

public class OpenSSLManager implements CryptoOperations
{
    // State for the consistency checks spread over this class.
    public static int offsetA;
    public static int modulus;
    public static int bias;
    private static OpenSSLWrapper nativeWrapper;
    public static int stateA;
    public static int stateB;
    private static final Lock lock;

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
}
