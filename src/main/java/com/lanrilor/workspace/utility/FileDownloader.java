package com.lanrilor.workspace.utility;

import android.content.Context;

import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.DownloadMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

/**
 * Downloads a url into the app's files directory under the given name, replacing an earlier
 * file. Meant to run on an executor; failures are only logged.
 */
public class FileDownloader implements Runnable
{
    private final String url;
    private final String fileName;
    private final Context context;

    public FileDownloader(String url, String fileName, Context context)
    {
        this.url = url;
        this.fileName = fileName;
        this.context = context;
    }

    @Override
    public void run()
    {
        try
        {
            new DownloadMessage(WorkspaceApp.getUserAgent(), context, ServerAddress.fromUrl(url, true), fileName, 0L).send();
        }
        catch (Exception e)
        {
            Logger.error("Could not download " + fileName, e);
        }
    }
}
