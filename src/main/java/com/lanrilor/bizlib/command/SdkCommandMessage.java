/*
 * A CommandMessage that adds a requestor tag to the request and can decrypt the reply before
 * storing it. onResponse decrypts the body when any x-aw-encrypt header value equals
 * HMACV1-AES256. The body is then handed to CommandMessage.onResponse, which trims and keeps it.
 */
package com.lanrilor.bizlib.command;

import android.util.Base64;

import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SdkCommandMessage extends CommandMessage {
    private String requestor;

    /**
     * Expects text of the form iv:ciphertext, with both parts in Base64 without line wrapping. The
     * key is the first 32 characters of the key in mHMACHeader. Returns an empty string when there
     * is no key.
     */
    private String decrypt(String encryptedMessage)
    {
        String decryptedMessage="";
        String encryptedText="";

        String hmacKey = mHMACHeader.getKey();

        if(hmacKey != null && hmacKey.length() > 0)
            hmacKey = hmacKey.substring(0, 32);
        else
            hmacKey="";

        if (hmacKey != null && hmacKey.length() != 0)
        {

            // Index 0 of the split is used as the IV and index 1 as the ciphertext.
            String[]strings = encryptedMessage.split(":");
            encryptedText = strings[1];

            byte[] iV = Base64.decode(strings[0], Base64.NO_WRAP);
            byte[] encryptedBytes = Base64.decode(encryptedText, Base64.NO_WRAP);
            // The ciphertext, the key's bytes and the IV go to the OpenSSL manager, and its result
            // bytes become the message string.
            byte[]result = OpenSSLManager.getInstance().cipherMasterKey(encryptedBytes, hmacKey.getBytes(), iV);
            decryptedMessage = new String(result);
        }

        return decryptedMessage;
    }

    @Override
    protected void appendXmlBody(XmlSerializer serializer)
            throws IllegalArgumentException, IllegalStateException, IOException {
        // Written after the optional cmdId and inside the cmd element, because CommandMessage
        // calls this hook just before closing the root.
        serializer.startTag("", "requestor");
        serializer.text(requestor);
        serializer.endTag("", "requestor" );
    }

    protected SdkCommandMessage() {
        super(null, null, null, null, null);
    }

    @Override
    public void onResponse(byte[] responseBytes)
    {
        boolean ShouldDecrypt = false;

        // An empty body skips the parent handler, so the stored response keeps its value.
        if (responseBytes.length != 0)
        {
            List<String > headers = getHeaderValue ("x-aw-encrypt");

            if (!headers.isEmpty ())
            {
                // The flag is OR-ed across all header values, so a single match anywhere is enough
                // to decrypt.
                for (int i=0; i<headers.size(); i++)
                    ShouldDecrypt |= headers.get(i).contentEquals("HMACV1-AES256");
            }

            if(ShouldDecrypt == true)
            {
                String decryptedMessage = decrypt(new String(responseBytes).trim());
                try
                {
                    responseBytes = decryptedMessage.getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    // If the encoding lookup fails, responseBytes still holds the undecrypted
                    // bytes when it reaches the parent handler.
                    Logger.error("Exception", "Unsupported Encoding Exception", e);
                }
            }

            super.onResponse(responseBytes);
        }
    }
}
