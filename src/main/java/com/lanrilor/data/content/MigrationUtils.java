package com.lanrilor.data.content;

import android.database.Cursor;
import android.text.TextUtils;

import com.lanrilor.bizlib.db.FlaggedBase;
import com.lanrilor.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MigrationUtils {

	/**
	 * Returns -1 when neither spelling is present. Locale.ENGLISH keeps upper-casing stable under
	 * a Turkish device locale, where "i" would become a dotted capital.
	 */
	static int indexOfColumn(List<String> list, String col)
	{
		// Search in small letter first
		int idx = list.indexOf(col);
		Logger.debug("Utils", "checkifIDColumnExists() " + idx);
		if(idx == -1)
		{
			/* If not found search in upper case */
			idx = list.indexOf(col.toUpperCase(Locale.ENGLISH));
		}
		return idx;
	}

	/** Retrieves table columns
	 * @param encdb - db to read the columns from
	 * @param table - table to extract columns from
	 */
	static List<String> getTableColumns2(FlaggedBase encdb, String table)
	{
		List<String> col = new ArrayList<String>();

		String query="pragma table_info(" + table + ");";

		Cursor cursor = null;
		try
		{
			cursor = encdb.query(query, null);
			if (cursor == null)
			{
				Logger.debug("Utils", "getTableColumns() cursor is null");
				return col;
			}

            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                Logger.debug("Utils", "getTableColumns() adding column : " + name);
                col.add(name);
            }

		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return col;
	}
	
	/** Rename the column name
	 * @param encdb - db to change column name
	 * @param tableName - table to extract columns from
	 * @param newColName - new column name
	 * @param oldColName - old column name
	 * @param columnDefs - column definition in create table format
	 */
    public static void renameColumn(FlaggedBase encdb, String tableName,
                                    String newColName, String oldColName, String columnDefs) {

        Logger.info("Migrate: enter --  " + tableName);
		int idx = -1;
		List<String> cols = getTableColumns2(encdb, tableName);
		if ((idx = indexOfColumn(cols, oldColName)) == -1) {
			return;
		}

		int idxIssuer = -1;
		if (tableName.equals("cert_table"))
		{
			idxIssuer = cols.indexOf("CertificateIssuer");
		}

		// take table's column list
		String oldColumnList = TextUtils.join(",", cols);
		Logger.info("Migrate: Column old list: " + oldColumnList);


		// renamed columns keep their index, so the insert select lines up
		// with the old column list
		if (idxIssuer != -1)
		{
			cols.remove(idxIssuer);
			cols.add(idxIssuer, "issuer");
		}
		cols.remove(idx);
		cols.add (idx, newColName);
		String newColumnList = TextUtils.join(",", cols);
		Logger.info("Migrate: Column new list: " + newColumnList);
		
		
		// The table is renamed first, so columnDefs can create the new one under the original
		// name. The old copy is dropped only after its rows are inserted.
		encdb.execute("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
		encdb.execute(columnDefs);
		// With cols a,Old,c and new name b this runs INSERT INTO t(a,b,c) SELECT a,Old,c FROM
		// t_old.
		encdb.execute("INSERT INTO " + tableName + "(" + newColumnList + ") SELECT "
									+ oldColumnList + " FROM " + tableName +  "_old;");
		encdb.execute("DROP TABLE " + tableName + "_old;");
		
		Logger.info("Migrate: exit " + tableName);
	}
}
