/*
 * Caches revocation results in a content provider table reached through the app's package name,
 * keyed by the certificate's SHA-1 fingerprint alias. findBySubject reads the first matching row
 * into a RevocationCheckResponseImpl. saveResponse first queries for the alias, then updates that
 * row or inserts a new one, so repeated saves for an alias rewrite its row rather than adding
 * more. The expiry is stored as GMT text in the same pattern RevocationCheckResponseImpl parses.
 */
package com.lanrilor.revocationcheck;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.storage.schema.RevocationStatusSchema;
import com.lanrilor.util.StreamUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class RevocationStatusStore {

    private final Uri storeUri;
    private final ContentResolver resolver;

    RevocationStatusStore(Context context)
    {
        // The authority is the package name plus ".securepreferences", and the path
        // RevocationStatus selects the table.
        String authority = context.getPackageName() + ".securepreferences";
        storeUri = Uri.parse("content://" + authority)
                .buildUpon().appendPath("RevocationStatus").build();
        resolver = context.getContentResolver();
    }

    /**
     * Fetches revocation status of certificate from cache
     * @return returns the revocation status entry.
     */
    RevocationCheckResponse findBySubject(String subjectName)
    {
        // These seven columns are everything the cursor constructor of RevocationCheckResponseImpl
        // reads.
        String[] columns = new String[] {RevocationStatusSchema.sha1AliasColumn,
                RevocationStatusSchema.subjectColumn,
                RevocationStatusSchema.nextUpdateColumn,
                RevocationStatusSchema.revocationStatusColumn,
                RevocationStatusSchema.nonceVerifiedColumn,
                RevocationStatusSchema.responseVerificationColumn,
                RevocationStatusSchema.retryCountColumn};
        // The alias is bound as a LIKE pattern, so a % or _ inside it would act as a wildcard.
        String selectionString = RevocationStatusSchema.sha1AliasColumn +" LIKE ?";
        String[] args = new String[] {subjectName};
        // RevocationChecker passes the SHA-1 fingerprint here, not a subject name.
        Cursor cursor = resolver.query(storeUri, columns, selectionString, args, null);
        RevocationCheckResponseImpl response = null;

        // A null cursor and an empty result both leave the response null, which makes the checker
        // fetch remotely.
        if(cursor != null && cursor.moveToFirst())
        {
            response = new RevocationCheckResponseImpl(cursor);
        }
        StreamUtils.closeCursor(cursor);

        return response;
    }

    /**
     * Adds revocation status of a certificate to cache
     */
    void saveResponse(RevocationCheckResponse response, String sha1Alias)
    {
        String subjectName=response.getSubjectName();
        int status=response.getStatus();
        int retryCount=response.getRetryCount();
        // Booleans go in as 1 or 0, matching the == 1 reads on load.
        int isNounceVerified=response.isNonceVerified() ? 1 :0;
        int isResponseVerified=response.isResponseVerified() ? 1 : 0;
        String dateString = null;
        // The pattern has no milliseconds, so the stored expiry can read back up to a second
        // earlier.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd HH:mm:ss yyyy", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateString = formatter.format(response.getNextUpdate());


        ContentValues values = new ContentValues();
        values.put(RevocationStatusSchema.subjectColumn, subjectName);
        values.put(RevocationStatusSchema.nextUpdateColumn, dateString);
        values.put(RevocationStatusSchema.revocationStatusColumn, status);
        values.put(RevocationStatusSchema.nonceVerifiedColumn, isNounceVerified);
        values.put(RevocationStatusSchema.retryCountColumn, retryCount);
        values.put(RevocationStatusSchema.responseVerificationColumn, isResponseVerified);

        // If entry exists, update the values. Else, insert the values to a new row.
        String selectionString = RevocationStatusSchema.sha1AliasColumn +" LIKE ?";
        // A null projection is enough here, since the query only tests whether a row for the alias
        // exists.
        Cursor cursor = resolver.query(storeUri, null, selectionString, new String[] {sha1Alias}, null);

        if (cursor != null && cursor.moveToFirst()) {
            resolver.update(storeUri, values, selectionString, new String[] {sha1Alias});
        } else {
            // The alias column is written only on insert; an update matches on it and leaves it
            // unchanged.
            values.put(RevocationStatusSchema.sha1AliasColumn, sha1Alias);
            resolver.insert(storeUri, values);
        }
        StreamUtils.closeCursor(cursor);
    }
}
