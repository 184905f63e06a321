/*
 * Persists one Serializable object per key as a private file in the context's files directory,
 * using Java serialization, and reads it back. save deletes any existing file first and then
 * writes the object. load returns null when the file is missing or reading or casting fails. Both
 * methods are static synchronized, so a save and a load never interleave.
 */
package com.lanrilor.io;

import android.content.Context;

import com.lanrilor.util.Logger;
import com.lanrilor.util.StreamUtils;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FileStore
{
    // saves objects in the files path of the context with the key provided.
    public static synchronized void save(String key, Serializable cache, Context context)
    {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;

        try
        {
            // A failed delete only logs at debug level and writing still goes ahead.
            // openFileOutput with MODE_PRIVATE replaces the file's contents anyway.
            if (context.getFileStreamPath(key).exists() && !context.deleteFile(key))
            {
                Logger.debug(String.format("File %s couldnt be deleted", context.getFileStreamPath(key)));
            }

            fos = context.openFileOutput(key, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(cache);
            oos.flush();
        }
        catch (Exception ex)
        {
            Logger.error("Exception while persisting call capture cache", ex);
        }
        finally
        {
            try
            {
                // Closing the object stream also closes the file stream beneath it, so the second
                // close has nothing left to release.
                if (oos != null)
                {
                    oos.close();
                }

                if (fos != null)
                {
                    fos.close();
                }
            }
            catch (Exception ex)
            {
                Logger.error("Exception while persisting cache - stream closures", ex);
            }

            // This sits in finally, so it is logged even after a failure.
            Logger.debug(String.format("cache is saved to file store: %s", key));
        }
    }

    public static synchronized Serializable load(String key, Context context)
    {
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        Serializable serObject = null;

        try
        {
            if (!context.getFileStreamPath(key).exists())
            {
                Logger.debug(String.format("File not found; %s ", context.getFileStreamPath(key)));
                return null;
            }

            fis = context.openFileInput(key);

            if (fis == null)
            {
                return null;
            }

            ois = new ObjectInputStream(fis);
            // Any failure here, such as a corrupt file or a class that no longer matches the
            // stored data, goes to the catch and yields null.
            serObject = (Serializable) ois.readObject();
        }
        catch (Exception ex)
        {
            Logger.error("Exception while persisting call capture cache", ex);
            return null;
        }
        finally
        {
            StreamUtils.closeQuietly((Closeable) fis);
            StreamUtils.closeQuietly((Closeable) ois);

            // This also runs when the missing-file branch returns early, because finally executes
            // on that return.
            Logger.debug(String.format("cache is live from file store: %s", key));
        }

        return serObject;
    }
}
