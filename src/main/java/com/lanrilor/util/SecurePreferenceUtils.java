package com.lanrilor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrilor.crypto.CryptoStore;
import com.lanrilor.sdk.SDKClearAction;
import com.lanrilor.sdk.context.SDKContextHolder;

import app.codec.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class SecurePreferenceUtils
{
    /**
     * Resets the SDK context and clears all SDK data.
     *
     * @param context
     *              the context
     * @param cryptoStore
     *              {@link CryptoStore} instance
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     */
    public static void clearSdkData(Context context, CryptoStore cryptoStore) throws IllegalAccessException,
            NoSuchMethodException
    {
        SDKContextHolder.reset();
        SDKContextHolder.getInstance().initialize(context);
        SDKContextHolder.getInstance().configureCrypto(context, cryptoStore);
        SDKContextHolder.getInstance().getClearAction().clearData(SDKClearAction.Type.ALL);
    }

    /**
     * Overwrites the string values stored under the given keys with '0'
     * characters and checks that the overwrite took effect.
     *
     * @param preferences
     *            The shared preferences
     * @param sharedPreferenceKeyList
     *            the keys whose values are overwritten
     */
    public static void zeroizePreferences(final SharedPreferences preferences, List<String> sharedPreferenceKeyList) throws Throwable
    {

        Method editorMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u0004', '\u0005'));

        SharedPreferences.Editor editor = null;
        try
        {
            editor = (SharedPreferences.Editor) editorMethod.invoke(preferences);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause();
        }

        for (String key : sharedPreferenceKeyList)
        {
            Method valueMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u0007', '\0'), String.class,String.class);
            String PrefValue = null;
            try
            {
                try
                {
                    PrefValue = (String) valueMethod.invoke(preferences, key, "");
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause();
                }
            }
            catch (ClassCastException e)
            {
                Logger.debug("SecurePreferenceUtils", "key:" + key + "does not store string value",e);
                continue;
            }

            int charCount = PrefValue.length();
            /* Overwrite each value with '0' characters of the same length */
            if (charCount > 0)
            {
                char[] modifiedValues = new char[charCount];
                Arrays.fill(modifiedValues, '0');
                editor.putString(key, new String(modifiedValues));
            }
        }
        editor.commit();
        for (String key : sharedPreferenceKeyList)
        {
            Method valueMethod = SharedPreferences.class.getMethod(StringDecoder.decode("", '\u0095', '\u0005'), String.class,String.class);
            String PrefValue = null;
            try
            {
                try
                {
                    PrefValue = (String) valueMethod.invoke(preferences, key, "");
                }
                catch (InvocationTargetException e)
                {
                    throw  e.getCause();
                }
            }
            catch(ClassCastException e)
            {

                Logger.debug("SecurePreferenceUtils", "key:" + key + "does not store string value",e);
                continue;
            }

            int charCount = PrefValue.length();
            /* Check the modification and logging */

            if (charCount > 0)
            {
                char[] modifiedValues = new char[charCount];
                Arrays.fill(modifiedValues, '0');
                if (!Arrays.equals(modifiedValues, PrefValue.toCharArray()))
                {
                    Logger.error("SecurePreferenceUtils", "key: " + key
                            + "is not zeroized properly");
                }
            }
        }
    }

}
