/*
 * Exposes the certificate content URI, BASE_URI plus the path segment "certificate"; its
 * constructor leaves contentUri null.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

public class CertificateTable extends BaseTable
    implements CertificateColumns
{

    public ContentValues toContentValues()
    {
        return null;
    }

    public static final Uri CONTENT_URI = BASE_URI.buildUpon().appendPath("certificate").build();

    protected CertificateTable()
    {
        super(null);
    }
}
