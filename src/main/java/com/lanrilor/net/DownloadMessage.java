/*
 * Downloads an HTTP GET response into a named file in the app's files directory. A positive offset
 * sends a Range header so the server resumes, and the stream is written starting at that offset.
 * Once the copy is done, onResponse is called with an empty array, because the data lives in the
 * file.
 */
package com.lanrilor.net;

import android.content.Context;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DownloadMessage
  extends HttpGetMessage
{
  private String fileName;
  private ServerAddress serverAddress;
  private long resumeOffset = 0L;
  private Context context;
  
  public DownloadMessage(String userAgent, Context context, ServerAddress serverAddress, String fileName, long offset)
  {
    super(userAgent);
    ArgumentChecks.checkNotNull(fileName);
    ArgumentChecks.checkNotNull(context);
    ArgumentChecks.checkNotNull(serverAddress);
    this.fileName = fileName;
    this.serverAddress = serverAddress;
    this.context = context;
    // A zero or negative offset is clamped to 0, which means a full download.
    if (offset <= 0L) {
      offset = 0L;
    }
    resumeOffset = offset;
  }
  
  @Override
  protected int getConnectionTimeout()
  {
    return 60000;
  }
  
  @Override
  protected Map<String, String> getCustomHttpHeaders()
  {
    if (resumeOffset <= 0L) {
      return Collections.emptyMap();
    }
    HashMap headers = new HashMap();
    // Offset 1024 yields "bytes=1024-", which asks for everything from byte 1024 onward.
    headers.put("Range", "bytes=" + resumeOffset + "-");
    return headers;
  }
  
  @Override
  public ServerAddress getServerAddress()
  {
    return serverAddress;
  }
  
  @Override
  protected int getSoTimeout()
  {
    return 90000;
  }
  
  @Override
  protected void translateServerResponse(InputStream stream)
    throws IOException
  {
    RandomAccessFile output = null;
    byte[] buffer = new byte[2048];
    File file = null;
    BufferedInputStream input = null;
    try
    {
      file = new File(context.getFilesDir().toString() + "/" + fileName);
      // A fresh download replaces any earlier file; a resumed one appends at the offset.
      if ((file.exists()) && (resumeOffset == 0L)) {
        file.delete();
      }
      input = new BufferedInputStream(stream);
      // "rw" mode creates the file if it is missing but never truncates it. For a fresh download,
      // the earlier delete is what keeps a stale tail from a longer old file out of the output.
      output = new RandomAccessFile(file, "rw");
      if (resumeOffset > 0L) {
        output.seek(resumeOffset);
      }
      for (;;)
      {
        // Copies in chunks of up to 2048 bytes until read returns -1 at end of stream.
        int read = input.read(buffer, 0, buffer.length);
        if (read < 0) {
          break;
        }
        output.write(buffer, 0, read);
      }
    }
    catch (Exception e)
    {
      // Copy errors are logged and not rethrown, so onResponse still runs with a partial file.
      Logger.error("An i/o exception occurred on " + fileName, e);
    }
    finally
    {
      if (output != null) {
        // An IOException from close propagates out of the method, and onResponse is then skipped.
        output.close();
      }
      if (input != null) {
        input.close();
      }
      try
      {
        if ((file != null) && (file.exists())) {
          // The second argument false makes the file readable by all users, not just the owner.
          file.setReadable(true, false);
        }
      }
      catch (Exception e)
      {
        Logger.error("Error setting read permissions on " + fileName, e);
      }
    }
    onResponse(new byte[0]);
  }
}
