/*
 * Builds the ACTION_SEND intent for feedback mail and formats its body. The recipient is picked in
 * order: a valid address from ShakeFeedbackManager, then a per-package address from
 * getEmailForPackage, then the fixed default. The attachment is added only for a non-empty path,
 * and the subject comes from string resources. formatFeedback puts the five labelled fields on
 * separate lines.
 */
package com.lanrilor.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lanrilor.core.AppResources;

import java.io.File;
import java.util.HashMap;

public class FeedbackEmailHelper {
    /**
     * Each prefix ends in a colon and sits directly before its value, with no space.
     */
    private final String ratePrefix = "RATE:";
    private final String custPrefix = "CUST:";
    private final String mailPrefix = "MAIL:";
    private final String typePrefix = "TYPE:";
    private final String feedbackPrefix = "FEEDBACK:";
    private final String newline = "\n";
    private final String defaultEmail = "android-feedback@vendor.example";

    public Intent buildEmailIntent(Context context, String attachmentPath, String text){

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("vnd.android.cursor.dir/email");
        String to = null;

        // getEmail returns null unless the stored address matches Patterns.EMAIL_ADDRESS, so an
        // invalid entry falls through to the package lookup.
        String manualEmail = ShakeFeedbackManager.getInstance(context).getEmail();
        if(manualEmail != null && !manualEmail.isEmpty()){
            to = manualEmail;
        }else{
            String pkgEmail = getEmailForPackage(context);
            if(pkgEmail != null && !pkgEmail.isEmpty()){
                to  = pkgEmail;
            }else{
                to = defaultEmail;
            }
        }


        // EXTRA_EMAIL takes a String array, so the single recipient is wrapped in one.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});

        if(null != attachmentPath && !attachmentPath.isEmpty()) {
            Uri attachment = Uri.fromFile(new File(attachmentPath));
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
        }

        emailIntent.putExtra(Intent.EXTRA_TEXT,text);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getResources().getString(AppResources.ComplianceErrorCodes.feedback_email_subject));

        Intent.createChooser(emailIntent,
                context.getResources().getString(AppResources.ComplianceErrorCodes.feedback_email_chooser_title));

        return emailIntent;

    }

    /**
     * The map is rebuilt on each call and looked up by this app's package name; a package not in
     * it gives null, which buildEmailIntent turns into the default address.
     */
    public String getEmailForPackage(Context context){

        String pkg = context.getPackageName();
        HashMap<String, String> emailMap = new HashMap<String, String>();

        emailMap.put("com.lanrilor.androidagent","agent-beta@vendor.example");
        emailMap.put("com.lanrilor.contentlocker","content-beta@vendor.example");
        emailMap.put("com.lanrilor.browser","browser-beta@vendor.example");
        emailMap.put("com.lanrilor.email","inbox-beta@vendor.example");
        emailMap.put("com.lanrilor.chat","chat-beta@vendor.example");
        emailMap.put("com.lanrilor.workspace","container-beta@vendor.example");
        emailMap.put("com.lanrilor.admin.sony","oem-service-beta@vendor.example");
        emailMap.put("com.lanrilor.tunnel","tunnel-beta@vendor.example");
        emailMap.put("com.lanrilor.androidvideo","video-beta@vendor.example");
        emailMap.put("com.lanrilor.lockdown.launcher","launcher-beta@vendor.example");
        emailMap.put("com.lanrilor.display","display-beta@vendor.example");
        emailMap.put("","teacher-tools-beta@vendor.example");

        return emailMap.get(pkg);

    }

    /* Adds the necessary prefixes to the body of the email. */
    public String formatFeedback(String rating, String mailData, String custData, String typeData, String body) {

        return ratePrefix + rating + newline + mailPrefix + mailData + newline + custPrefix + custData + newline + typePrefix + typeData + newline + feedbackPrefix + body;
    }
}
