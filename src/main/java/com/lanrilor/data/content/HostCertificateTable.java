/*
 * Supplies the content URI for host certificates, BASE_URI plus "hostCertificate" with that exact
 * casing; the constructor sets contentUri to null.
 */
package com.lanrilor.data.content;

import android.content.ContentValues;
import android.net.Uri;

public class HostCertificateTable extends BaseTable implements
		HostCertificateColumns {

	protected HostCertificateTable() {
		super(null);
	}

	@Override
	public ContentValues toContentValues() {
		return null;
	}


	public static final Uri CONTENT_URI = BASE_URI.buildUpon()
			.appendPath("hostCertificate").build();

}
