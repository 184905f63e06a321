/*
 * Builds the XML body of a command request with a requestor element and, on response, decrypts
 * bodies the server marks as encrypted before handing them to the base parser. The requestor
 * starts as a fixed default and is replaced by the sender before each send. Decryption takes its
 * key from the inherited mHMACHeader.
 */
package com.lanrilor.workspace.command;

import android.util.Base64;

import com.lanrilor.bizlib.command.CommandMessage;
import com.lanrilor.bizlib.command.CommandStatusType;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.launcher.WorkspaceApp;
import com.lanrilor.workspace.WorkspacePreferences;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class WorkspaceCommandMessage extends CommandMessage
{
    private String requestor;

    public WorkspaceCommandMessage()
    {
        super(WorkspaceApp.getAppContext(), CommandStatusType.IDLE, "", WorkspaceApp.getUserAgent(), WorkspacePreferences.getInstance().getProcessorConfig());
        requestor = "com.lanrilor.workspace";
    }

    public void setRequestor(String requestor)
    {
        this.requestor = requestor;
    }

    @Override
    protected void appendXmlBody(XmlSerializer aXml) throws IllegalArgumentException, IllegalStateException, IOException
    {
        // Writes a requestor element holding the current value, with no namespace.
        aXml.startTag("", "requestor");
        aXml.text(requestor);
        aXml.endTag("", "requestor");
    }

    @Override
    public void onResponse(byte[] postData)
    {
        // An empty body is dropped here and never reaches the base class.
        if (postData.length == 0)
        {
            return;
        }
        else
        {
            boolean needsDecryption = false;
            List<String> encryptHeaders = getHeaderValue("x-aw-encrypt");
            if (!encryptHeaders.isEmpty())
            {
                for (String s : encryptHeaders)
                {
                    // One header value equal to HMACV1-AES256 is enough to trigger decryption;
                    // other values are ignored.
                    needsDecryption |= s.contentEquals("HMACV1-AES256");
                }
            }
            if (needsDecryption)
            {
                String encrypted = new String(postData).trim();
                String decrypted = decrypt(encrypted);
                try
                {
                    // If decrypt returned an empty string, an empty body is passed on.
                    postData = decrypted.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException ignored)
                {
                }
            }
            super.onResponse(postData);
        }
    }

    private String decrypt(String encrypted)
    {
        String keyString = mHMACHeader.getKey();
        // Only the first 32 characters of the HMAC key are used; a null or empty key yields an
        // empty result without any decryption.
        String key = (keyString != null && keyString.length() > 0)
                ? keyString.substring(0, 32) : "";

        if (key == null || key.length() == 0)
        {
            return "";
        }
        else
        {
            // The text before the first colon is Base64 ciphertext and the text after it is the
            // Base64 IV; the truncated key bytes serve as the salt.
            String[] split = encrypted.split(":");
            byte[] anIv = Base64.decode(split[1], Base64.DEFAULT);
            byte[] aSalt = key.getBytes();
            byte[] cipherBytes = Base64.decode(split[0], Base64.DEFAULT);
            byte[] decrypted = OpenSSLManager.getInstance().cipherMasterKey(anIv, aSalt, cipherBytes);
            return new String(decrypted);
        }
    }
}
