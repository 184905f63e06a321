/*
 * Parses the QR content given at construction into a server and group id, stores them in the model
 * as a credential and continues the chain without a network call. A username found during parsing
 * is set as the model's last user only when it is non-empty. Content that does not parse sends
 * SDK_CONTEXT_VALIDATE_QR_CODE_FAILED to the next callback. Process calls onSuccess itself to
 * continue.
 */
package com.lanrilor.sdk.context.awsdkcontext.serverdetails;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.lanrilor.sdk.LanriLorSDKException;
import com.lanrilor.sdk.SDKStatusCode;
import com.lanrilor.sdk.context.awsdkcontext.AWSdkContextOps;
import com.lanrilor.sdk.context.awsdkcontext.SDKDataModel;
import com.lanrilor.sdk.context.awsdkcontext.handlers.BaseHandler;
import com.lanrilor.util.Logger;
import com.lanrilor.util.UrlUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * A handler that reads the server URL, group id and optional username from QR code content.
 */
public class QrCodeServerDetailsHandler extends BaseHandler implements AWSdkContextOps.ResultCallback {
    private AWSdkContextOps.ResultCallback next6;
    private String qrContent;
    private SDKDataModel model;
    /**
     * Written as a side effect of parseQrContent and read right after it in process, so those two
     * calls must stay in that order.
     */
    private String username = null;

    public QrCodeServerDetailsHandler(AWSdkContextOps.ResultCallback next6, String qrContent) {
        this.next6 = next6;
        this.qrContent = qrContent;
    }

    private Pair<String, String> parseQrContent(String url) {

        List<Pair<String, String>> queryParms = UrlUtils.getQueryParameters(url);
        String srv = null;
        String groupId = null;
        // Content with no query parameters skips all parsing and returns null, whatever its
        // scheme.
        if (!queryParms.isEmpty()) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                Pattern hostPattern = Pattern.compile("//(.*?)/");
                Matcher hostMatcher = hostPattern.matcher(url);
                if (hostMatcher.find()) srv = hostMatcher.group(1);
            } else {
                if (!url.startsWith("lanrilor://enroll?") &&
                        !url.startsWith("enroll?") &&
                        !url.startsWith("awagent") &&
                        !url.startsWith("awagent.com?") &&
                        !url.startsWith("lanrilor://awagent.com?")) {
                    Logger.debug("GetSrvDetailsFromQrHandler", "Invalid URL.");
                    return null;
                }
            }

            //retrieve the ServerURL and ActivationCode params
            for (Pair<String, String> nvp : queryParms) {
                // Later pairs overwrite earlier ones. ActivationCode and gid both set the group
                // id, so whichever comes last wins. A ServerURL parameter replaces any host found
                // above. Username is the only name matched case-sensitively.
                if ("ServerURL".equalsIgnoreCase(nvp.first)) {
                    srv = nvp.second;
                    Logger.debug("GetSrvDetailsFromQrHandler", "SERVER_URL is: " + srv);
                }
                if ("ActivationCode".equalsIgnoreCase(nvp.first)) {
                    groupId = nvp.second;
                    Logger.debug("GetSrvDetailsFromQrHandler", "Group id is: " + groupId);
                }
                if ("gid".equalsIgnoreCase(nvp.first)) {
                    groupId = nvp.second;
                    Logger.debug("GetSrvDetailsFromQrHandler", "Group id is: " + groupId);
                }
                if ("Username".equals(nvp.first)) {
                    username = nvp.second;
                    Logger.debug("GetSrvDetailsFromQrHandler", "Username is: " + username);
                }
            }
            // Both values must be non-empty. A username alone is not enough, although it stays in
            // the field.
            if (!TextUtils.isEmpty(srv) && !TextUtils.isEmpty(groupId)) {
                return new Pair<>(srv, groupId);
            }
        }
        Logger.debug("GetSrvDetailsFromQrHandler", "Invalid URL.");
        return null;
    }

    @Override
    public void onSuccess(int errorCode, Object result) {
        Logger.verbose("GetSrvDetailsFromQrHandler", "SITHserver details fetched from QR code");
        proceed(model);
    }

    @Override
    public void onFailure(LanriLorSDKException exc) {
        next6.onFailure(exc);
    }

    @Override
    public void process(SDKDataModel model) {
        this.model = model;
        Pair<String, String> result = parseQrContent(qrContent);
        if (result == null) {
            onFailure(new LanriLorSDKException(SDKStatusCode.SDK_CONTEXT_VALIDATE_QR_CODE_FAILED));
        } else {
            model.storeCredential(result.first, result.second);
            if (!TextUtils.isEmpty(username)) {
                model.setLastUser(username);
            }
            onSuccess(1, null);
        }
    }
}
