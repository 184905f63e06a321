package com.lanrilor.workspace.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;
import com.lanrilor.workspace.ui.activity.SAMLWebViewActivity;

/**
 * Helpers of the enrollment screens.
 */
public final class EnrollmentUtility
{
    private EnrollmentUtility()
    {
    }

    /**
     * Opens browser enrollment: the server's service url when it gave one, else the server
     * address, with the group id as the "gid" query parameter when there is one.
     */
    public static void openEnrollment(Activity activity, ServerAddress serverAddress, String serviceUrl, String groupId)
    {
        String base = (serviceUrl != null && serviceUrl.length() > 0) ? serviceUrl : serverAddress.toString();
        Uri.Builder uri = Uri.parse(base).buildUpon();
        if (groupId != null && groupId.length() > 0)
        {
            uri.appendQueryParameter("gid", groupId);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Logger.error("No browser to open the enrollment page.", e);
        }
    }

    /**
     * Starts the SAML sign-in of the enrollment at samlUrl. The web view posts the result to the
     * native enrollment url within the session; it takes the group from the stored settings, so
     * the server address, group id and group code are not handed on.
     */
    public static void openSamlWebView(Activity activity, ServerAddress serverAddress, String groupId, String sessionId,
            String groupCode, String samlUrl, String nativeUrl)
    {
        Intent intent = new Intent(activity, SAMLWebViewActivity.class);
        intent.putExtra("SessionID", sessionId);
        intent.putExtra("SamlUrl", samlUrl);
        intent.putExtra("NativeUrl", nativeUrl);
        activity.startActivity(intent);
    }

    /** Decodes a Base64 image such as a captcha; null when empty or not an image. */
    public static Bitmap decodeBase64Bitmap(String base64)
    {
        if (base64 == null || base64.length() == 0)
        {
            return null;
        }
        try
        {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (IllegalArgumentException e)
        {
            Logger.error("Bad Base64 image.", e);
            return null;
        }
    }
}
