package com.lanrilor.certpinning.repository;

/**
 * Specifies criteria for selecting data from host database.
 */
interface Criteria {
    /**
     * Denotes the clause forming the 'where' portion of the sql query.
     * @return a string matching WHERE clause.
     */
    String whereClause();

    /**
     * Denotes the arguments; If the where clause is "col1 = ? AND col2 = ?",
     * then the WhereArgs will be String[length 2].
     * @return a string array of the arguments in the WhereClause.
     */
    String[] whereArgs();
}
