/*
 * Accumulates the text of an SQL WHERE condition together with its ordered selection arguments for
 * parameterized queries. Builder methods append text and arguments in the same order so each ?
 * lines up with its value, and return this for chaining. getWhereClause and getSelectArgs then
 * supply the two halves to a query call.
 */
package com.lanrilor.bizlib.db;

import android.text.TextUtils;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public final class SqlWhereClause {

    /**
     * Shared instance returned by orEmpty; the builder methods mutate their receiver, so appending
     * to it would change it for every caller.
     */
    private static final SqlWhereClause EMPTY = new SqlWhereClause();

    private StringBuilder whereBuilder;

    private String[] selectArgs;

    public SqlWhereClause(CharSequence where, String... selectArgs) {
        this.whereBuilder = (where == null ? null : new StringBuilder(where));
        this.selectArgs = selectArgs;
    }

    public SqlWhereClause() {
    }

    private void addSelectArgs(String... args) {
        // Produces a new array with the old arguments first, so argument order follows the order
        // conditions were added.
        this.selectArgs = ArrayUtils.addAll(this.selectArgs, args);
    }

    private String placeholders(final String[] args) {
        String placeholders = null;

        // Null or empty input gives null; for three arguments the loop runs twice, giving "?, ? ,
        // ? ".
        if (args != null && args.length != 0) {
            final StringBuilder builder = new StringBuilder("?");
            for (int i = 0; i < args.length - 1; i++) {
                builder.append(", ? ");
            }
            placeholders = builder.toString();
        }
        return placeholders;
    }

    private void appendCondition(CharSequence condition) {
        this.whereBuilder = TextUtils.isEmpty(whereBuilder) ? new StringBuilder(condition.length()) : this.whereBuilder;
        this.whereBuilder.append(condition);
    }

    public static SqlWhereClause orEmpty(SqlWhereClause clause) {
        return clause == null ? EMPTY : clause;
    }

    public SqlWhereClause andClause(SqlWhereClause clause) {
        // A clause holding arguments but no text is not empty, yet its null text makes andWhere
        // throw IllegalArgumentException.
        return (clause == null || clause.isEmpty()) ? this : andWhere(clause.getWhereClause(), clause.getSelectArgs());
    }

    public SqlWhereClause andWhere(CharSequence condition, String... args) {
        if (TextUtils.isEmpty(condition)) {
            throw new IllegalArgumentException("where clause can't be null or empty");
        }
        appendCondition(" AND " + condition);
        addSelectArgs(args);
        return this;
    }

    public SqlWhereClause andIn(CharSequence column, final String operator, String... args) {

        if (args == null || args.length == 0) {
            throw new IllegalArgumentException("where clause IN operator list can't be null or empty");
        }
        // The operator is joined right after the column, so it needs its own spaces: column id,
        // operator " NOT" and two args give "id NOT IN( ?, ?  ) ".
        appendCondition(String.valueOf(TextUtils.isEmpty(column) ? "" : column) + operator + " IN( " + placeholders(args) + " ) ");
        this.addSelectArgs(args);
        return this;
    }

    public static String equalsPlaceholder(String column) {
        return column + " = ?";
    }

    public static String operatorCondition(String operator, String whereColum) {
        return whereColum + " " + operator + " ?";
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(whereBuilder) && (selectArgs == null || selectArgs.length == 0);
    }

    public String[] getSelectArgs() {
        return this.selectArgs;
    }

    public String getWhereClause() {
        // An empty condition is returned as null, which Android's query methods take as no WHERE
        // clause.
        return TextUtils.isEmpty(this.whereBuilder) ? null : this.whereBuilder.toString();
    }

    public void set(String whereQuery, String[] selectionArg) {
        whereBuilder = whereBuilder == null ? new StringBuilder("") : whereBuilder;
        this.whereBuilder.setLength(0);
        this.whereBuilder.append(whereQuery);
        this.selectArgs = selectionArg;
    }

    @Override
    public String toString() {
        return "SqlWhereClause{" +
                "WhereCondition=" + whereBuilder +
                ", SelectArgs=" + Arrays.toString(selectArgs) +
                '}';
    }
}
