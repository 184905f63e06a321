/*
 * Wraps a captured system log in a small XML document and posts it to the server's logging page.
 * The constructor takes a snapshot of the text. getPostData builds the body when asked.
 * getServerAddress takes the server address from preferences and sets its resource path to the
 * logging page, with the device uid, package name and app version in the query string.
 */
package com.lanrilor.workspace.debug;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Xml;

import com.lanrilor.core.LanriLorDevice;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.net.HttpPostMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.WorkspacePreferences;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Posts Workspace System logs to endpoint.
 */

public final class SystemLogMessage extends HttpPostMessage {

    private final String logText;

    public SystemLogMessage (final StringBuilder systemLogText) {
        super(WorkspaceApp.getUserAgent());
        // The text is copied here, so later changes to the caller's builder do not reach the
        // request.
        this.logText = systemLogText.toString();
    }

    @Override
    public String getContentType() {
        return "text/xml";
    }

    @Override
    public byte[] getPostData() {
        byte[] ret;
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter result_writer = new StringWriter();
        try {
            serializer.setOutput(result_writer);
            // Declares UTF-8 and standalone="yes"; the serializer escapes XML special characters
            // in the log text.
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "cmd");
            serializer.startTag("", "log");
            serializer.text(this.logText);
            serializer.endTag("", "log");
            serializer.endTag("", "cmd");
            serializer.endDocument();
            // String.getBytes uses the platform default charset, which on Android is UTF-8, so the
            // bytes match the declared encoding.
            ret = result_writer.toString().getBytes();
        } catch (Exception e) {
            Logger.error("Error in forming the Xml document to send to the command endpoint.");
            // If building the XML fails, the request is sent with an empty body rather than
            // throwing.
            ret = new byte[0];
        }
        return ret;
    }

    @Override
    public ServerAddress getServerAddress() {
        Context context = WorkspaceApp.getAppContext();

        String packageName = context.getPackageName();
        String appVersion = "";

        try {
            PackageInfo pInfo = WorkspaceApp.getAppContext().getPackageManager().getPackageInfo(
                    packageName, 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException exc) {
            Logger.warn("Unable to get package version");
        }

        // With package com.example.app and version 2.1, the path becomes the logging page with
        // udid set to the device uid, then AppBundleID=com.example.app and AppVersion=2.1.
        String loggingURL = "/deviceservices/logging.aspx?platformid=5&udid=" + LanriLorDevice.getAwDeviceUid(context);
        if (packageName != null && packageName.length() > 0) {
            loggingURL += "&AppBundleID=" + packageName;
        }
        // appVersion stays empty when the package lookup fails, and then the AppVersion parameter
        // is left out.
        if (appVersion != null && appVersion.length() > 0) {
            loggingURL += "&AppVersion=" + appVersion;

        }

        ServerAddress serverAddress = WorkspacePreferences.getInstance().getServerAddress();

        // Only the resource path is set here; the host and other settings come from preferences.
        serverAddress.setResourcePath(loggingURL);
        return serverAddress;
    }
}
