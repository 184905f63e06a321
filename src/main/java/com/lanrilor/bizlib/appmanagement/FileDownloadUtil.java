/*
 * Downloads an APK from a URL into the app's files directory and resumes a partial ".tmp" file
 * when it is large enough. startDownload first calls checkExistingApk, which sets filePath from
 * the context's files directory and ends early if the final APK is already there. Otherwise it
 * picks a resume offset and calls download, which sends a DownloadMessage that writes to the temp
 * name. performDownload and processResponse then check the status and length, and on a match
 * rename the temp file to the final path. filePath and responseStatus are shared state:
 * getTempFile depends on filePath, so checkExistingApk must run before any temp-file access.
 */
package com.lanrilor.bizlib.appmanagement;

import android.content.Context;

import com.lanrilor.net.DownloadMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.List;

public class FileDownloadUtil {
    private String filePath;
    private String downloadUrl = "";
    private String apkName;
    /**
     * Stays at internal-error until a response or an existing APK sets it; it becomes -1 after an
     * exception, a length mismatch or a 500 response.
     */
    private int responseStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;

    public FileDownloadUtil(final String url, String bundleId) {
        this.downloadUrl = url;
        this.apkName = toApkFileName(bundleId);
    }

    /**
     * Removes every dot from the bundle id, so "com.example.app" becomes "comexampleapp.apk"; a
     * null or empty id falls back to a fixed default name.
     */
    String toApkFileName(final String bundleId) {
        String fileName = "airwatchapp";
        if (bundleId != null && bundleId.length() != 0) {
            fileName = bundleId.replace(".", "");
        }

        return fileName + ".apk";
    }

    // @return true if artifact has finished downloading; false otherwise
    public boolean startDownload(final Context ctx, final String token) {
        Logger.enter("FileDownloadUtil startDownload");
        boolean isSuccess = false;

        // The do/while(false) lets each check break to the single return with isSuccess as set so
        // far; without a URL, filePath is never set and stays null.
        do {
            if (!hasUrl()) {
                break;
            }

            // Besides checking, this sets filePath, which getTempFile below needs.
            if (this.checkExistingApk(ctx)) {
                isSuccess = true;
                break;
            }

            long offset = 0;
            File tempFile = getTempFile();
            if (tempFile.exists()) {
                long tmpFileSize = tempFile.length();
                // A temp file over 16 KB resumes 8 KB before its end, e.g. 20000 bytes gives an
                // offset of 20000 - 8192 = 11808; at or below 16384 bytes the file is deleted and
                // the download starts at 0.
                final long minimumBytesForResume = 16 * 1024;
                final long bytesToRewind = 8 * 1024;
                if (tmpFileSize > minimumBytesForResume) {
                    offset = tmpFileSize - bytesToRewind;
                } else {
                    deleteTempFile();
                }
            }

            // The same offset is both where the transfer starts and what processResponse adds to
            // Content-Length when it checks the size.
            isSuccess = download(ctx, token, offset, offset);
        } while (false);

        return isSuccess;
    }

    boolean download(final Context ctx, final String token,
            final long lengthCheckOffset, final long startingBytes) {
        Logger.info((startingBytes > 0) ? "Resuming download: " + this.apkName : "Begin download: " + this.apkName);

        ServerAddress server = ServerAddress.create(this.downloadUrl, true);
        // The message writes to the APK name plus ".tmp" and starts at startingBytes.
        DownloadMessage msg = new DownloadMessage(token, ctx, server,
                                                  this.apkName + ".tmp", startingBytes);
        boolean isSuccess = performDownload(msg, lengthCheckOffset);
        return isSuccess;
    }

    /**
     * Any exception counts as failure with status -1, and every unsuccessful outcome goes through
     * cleanupAfterFailure.
     */
    boolean performDownload(final DownloadMessage msg, final long lengthCheckOffset) {
        try {
            msg.send();

            File publicFile = new File(this.filePath);
            if (processResponse(publicFile, msg, lengthCheckOffset)) {
                return true;
            }
        } catch (Exception ex) {
            Logger.error("An unexpected exception occurred during download: ", ex);
            this.responseStatus = -1;
        }

        cleanupAfterFailure(msg);
        return false;
    }

    void cleanupAfterFailure(final DownloadMessage msg) {
        // the partial file is kept only if the server supports resuming
        if (!supportsRanges(msg)) {
            deleteTempFile();
        }

        // After a failed download, getFilePath returns "".
        this.filePath = "";
    }

    private boolean deleteTempFile() {
        boolean isDeleteSuccess = false;
        try {
            isDeleteSuccess = getTempFile().delete();
        } catch (Exception ex) {
            Logger.error("FileDownloadUtil", "exception during deletion of temp file ", ex);
        }

        return isDeleteSuccess;
    }

    private File getTempFile() {
        return new File(this.filePath + ".tmp");
    }

    private boolean checkExistingApk(final Context ctx) {
        this.filePath = ctx.getFilesDir().toString() + "/" + this.apkName;
        File file = new File(this.filePath);
        boolean exists = false;
        if (file.exists()) {
            this.responseStatus = HttpURLConnection.HTTP_OK;
            exists = true;
        }

        return exists;
    }

    private boolean hasUrl() {
        return this.downloadUrl != null && this.downloadUrl.length() != 0;
    }

    /**
     * Accepts 200 and 206 and expects the temp file to be Content-Length plus the starting offset;
     * e.g. offset 11808 with Content-Length 50000 expects 61808 bytes. If Content-Length is absent
     * (-1), the size check is skipped. On a match the temp file is renamed to publicFile and the
     * status is set to 200.
     */
    boolean processResponse(
                final File publicFile, final DownloadMessage msg, final long lengthCheckOffset) {
        boolean isSuccess = false;

        this.responseStatus = msg.getResponseStatusCode();
        if (this.responseStatus == HttpURLConnection.HTTP_OK
                || this.responseStatus == HttpURLConnection.HTTP_PARTIAL) {
            long fullDownloadSize =  getContentLength(msg);

            if (fullDownloadSize >= 0) {
                fullDownloadSize += lengthCheckOffset;
            }

            File tempFile = getTempFile();
            long downloadSize = tempFile.length();
            if (fullDownloadSize < 0 || fullDownloadSize == downloadSize) {
                Logger.debug(String.format("Download complete: %s", this.filePath));
                Logger.debug("FileDownloadUtil", "processResponse, tmp file renamed to apk path  " + tempFile.renameTo(publicFile));

                this.responseStatus = HttpURLConnection.HTTP_OK;
                isSuccess = true;
            } else {
                String message = "Download " + this.apkName
                    + " error:  "
                    + "expected size=" + fullDownloadSize
                    + ", actual size= " + downloadSize;
                Logger.error(message);
                this.responseStatus = -1;
            }
        } else if (this.responseStatus == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            Logger.error("A network error has occurred while downloading " + this.filePath);
            this.responseStatus = -1;  // reset; already logged
        } else {
            Logger.error("Download Error:  HTTP Status = " + this.responseStatus);
        }

        return isSuccess;
    }

    /**
     * Returns the first Content-Length value, or -1 when the header is absent.
     */
    private long getContentLength(final DownloadMessage msg) {
        int total = -1;

        List<String> contentLengths = msg.getHeaderValue("Content-Length");
        if (!contentLengths.isEmpty()) {
            String contentLength = contentLengths.get(0);
            total = Integer.valueOf(contentLength).intValue();
        }

        return total;
    }

    /**
     * Ranges count as supported when the first Accept-Ranges value contains "bytes" in any letter
     * case; without the header the result is false, so the temp file gets deleted.
     */
    private boolean supportsRanges(final DownloadMessage msg) {
        boolean doesSupportRanges = false;
        List<String> contentLengths = msg.getHeaderValue("Accept-Ranges");
        if (!contentLengths.isEmpty()) {
            String ranges = contentLengths.get(0);
            doesSupportRanges = ranges.toLowerCase().contains("bytes");
        }

        return doesSupportRanges;
    }

    /**
     * Returns the final APK path after a found or finished download, "" after a failure, and null
     * if startDownload has not run or stopped for lack of a URL.
     */
    public String getFilePath() {
        return filePath;
    }
}
