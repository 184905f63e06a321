/*
 * Binds the shared record adapter to the certificate table by supplying the existence check,
 * update filter and cursor parsing that the base class's add and query methods call back into.
 * addCertificate goes through the base addObject, which uses exists to choose insert or update.
 * Deleting everything also clears the host certificate table, and getCertificates returns every
 * parsed certificate row.
 */
package com.lanrilor.bizlib.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lanrilor.bizlib.model.CertificateDefinitionAnchorApp;
import com.lanrilor.bizlib.model.DbRecord;
import com.lanrilor.data.content.CertificateTable;
import com.lanrilor.data.content.HostCertificateTable;
import com.lanrilor.util.Logger;

import java.util.List;

/**
 * Adapter for the Certificate Definition Table
 */
public class CertificateDbAdapter extends AbstractDbAdapter {
    private static final String[] certColumns = { "cert_id",
            "hostname", "cert_id" };

    /**
     * Constructs a CertificateDbAdapter
     * 
     * @param context the application context
     */
    public CertificateDbAdapter(Context context) {
        super(context);
    }

    /**
     * Adds a new Certificate Definition to the DB, or updates it if it already exists
     * 
     * @param newCert the certificate definition to add
     */
    public synchronized void addCertificate(CertificateDefinitionAnchorApp newCert) {
        // The exists check matches on thumbprint and package name, while the update filter matches
        // the data column.
        super.addObject(newCert, CertificateTable.CONTENT_URI);
    }

    @Override
    public void deleteAll() {
        // Host certificate rows are removed before certificate rows.
        deleteAllFrom(HostCertificateTable.CONTENT_URI);
        deleteAllFrom(CertificateTable.CONTENT_URI);
    }

    @Override
    public void deleteWhere(SqlWhereClause whereClause) {
        deleteObjects(CertificateTable.CONTENT_URI, whereClause);
    }
    
    @Override
    public void deleteObject(DbRecord object) {
        // A blank record key gives a null filter, which deleteObjects turns into an empty clause.
        deleteObjects(CertificateTable.CONTENT_URI, buildWhereFor(object));
    }
    
    @Override
    protected DbRecord parseObject(Uri table, Cursor cursor) {
        
        // Every column is looked up by name on each row. The values go to the constructor in its
        // own order, with issuer placed before the _id value and installable read as true when it
        // is 1.
        int thumbprintIndex = cursor.getColumnIndex("thumbprint");
        int dataIndex = cursor.getColumnIndex("data");
        int typeIndex = cursor.getColumnIndex("type");
        int pwdIndex = cursor.getColumnIndex("pwd");
        int nameIndex = cursor.getColumnIndex("name");
        int uuidIndex = cursor.getColumnIndex("uuid");
        int crdPwIndex = cursor.getColumnIndex("crdpw");
        int packageNameIndex = cursor.getColumnIndex("package_name");
        int idIndex = cursor.getColumnIndex("_id");
        int installableIndex = cursor.getColumnIndex("installable");
        int issuerIndex = cursor.getColumnIndex("issuer");
        String thumbprintColumnId = cursor.getString(thumbprintIndex);
        String dataColumnId = cursor.getString(dataIndex);
        String typeColumnId = cursor.getString(typeIndex);
        String pwdColumnId = cursor.getString(pwdIndex);
        String nameColumnId = cursor.getString(nameIndex);
        String uuidColumnId = cursor.getString(uuidIndex);
        String crdPwColumnId = cursor.getString(crdPwIndex);
        String packageNameColumnId = cursor.getString(packageNameIndex);
        int certIdColumnId = cursor.getInt(idIndex);
        boolean installable = cursor.getInt(installableIndex) == 1;
        String issuer = cursor.getString(issuerIndex);
        return new CertificateDefinitionAnchorApp(thumbprintColumnId,
                dataColumnId, typeColumnId, pwdColumnId, nameColumnId,
                uuidColumnId, crdPwColumnId, packageNameColumnId, issuer,
                certIdColumnId, installable);
    }

    @Override
    protected SqlWhereClause buildWhereFor(DbRecord object) {
        // Updates and single deletes find the row whose data column equals the record key.
        return buildWhere("data", object.getKey());
    }

    @Override
    protected boolean exists(DbRecord object) {
        // A record exists when a row has both its thumbprint and its package name, both read from
        // its ContentValues. The package name clause is added to the filter through andClause
        // before getObject runs.
        SqlWhereClause where = buildWhere("thumbprint", object.toContentValues().get("thumbprint").toString());
        where.andClause(new SqlWhereClause(SqlWhereClause.equalsPlaceholder("package_name"), object.toContentValues().get("package_name").toString()));
        return getObject(CertificateTable.CONTENT_URI, CertificateDefinitionAnchorApp.COLUMNS, where) != null;
    }
    
    /**
     * Gets the Certificate List
     * 
     * @return List of Certificates
     */
    public List<CertificateDefinitionAnchorApp> getCertificates() {
        Logger.enter("CertificateDbAdapater.getCertList");

        // The unchecked double cast is needed because queryObjects returns List<DbRecord>. It
        // holds because parseObject here always returns a CertificateDefinitionAnchorApp.
        return (List<CertificateDefinitionAnchorApp>) (List) queryObjects(CertificateTable.CONTENT_URI, CertificateDefinitionAnchorApp.COLUMNS, null);
    }
    
}
