/*
 * Builds and compiles INSERT, REPLACE and UPDATE statements with one ? placeholder per value,
 * bound in order through MStatement, and builds DELETE text for the caller to run. Table names,
 * column names and the condition go into the SQL text as given; only row values are bound.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 拼接SQL：行数据用参数绑定，condition按响应原样使用
 */
public class MSqlBuilder {

    /**
     * update的set：字段名与值一一对应
     */
    public static class UpdateSet {
        /**
         * The two lists are kept parallel: index i of columnNames belongs with index i of values.
         */
        public final List<String> columnNames = new ArrayList<>();
        public final List<String> values = new ArrayList<>();

        public void addSet(String columnName, String value) {
            columnNames.add(columnName);
            values.add(value);
        }
    }

    public static MStatement insertStatement(SQLiteDatabase database, String table, List<String> columns, List<String> values, String onConflict) {
        // For example, onConflict IGNORE gives INSERT OR IGNORE, and an empty value gives plain
        // INSERT.
        String insert = TextUtils.isEmpty(onConflict) ? "INSERT" : "INSERT OR " + onConflict;
        return valuesStatement(database, insert, table, columns, values);
    }

    public static MStatement replaceStatement(SQLiteDatabase database, String table, List<String> columns, List<String> values) {
        return valuesStatement(database, "REPLACE", table, columns, values);
    }

    private static MStatement valuesStatement(SQLiteDatabase database, String insert, String table, List<String> columns, List<String> values) {
        StringBuilder sql = new StringBuilder(insert).append(" INTO ").append(table)
                .append(" (").append(TextUtils.join(",", columns)).append(") VALUES (");
        // The placeholder count follows values.size(), not columns.size(); three values give
        // (?,?,?), so both lists must have the same length.
        for (int i = 0; i < values.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        MStatement statement = MStatement.compileStatement(database, sql.append(")").toString());
        statement.bindValues(values);
        return statement;
    }

    /**
     * @return null when there is nothing to set
     */
    public static MStatement updateStatement(SQLiteDatabase database, String table, List<String> columns, List<String> values, String condition, String onConflict) {
        // An empty columns list would leave SET with nothing after it, so no statement is built.
        if (TextUtils.isEmpty(table) || columns.isEmpty()) {
            return null;
        }
        StringBuilder sql = new StringBuilder(TextUtils.isEmpty(onConflict) ? "UPDATE " : "UPDATE OR " + onConflict + " ")
                .append(table).append(" SET ");
        // For example, columns a and b give SET a=?,b=?, bound from values in the same order.
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ",").append(columns.get(i)).append("=?");
        }
        // Without a condition, the update applies to every row of the table.
        if (!TextUtils.isEmpty(condition)) {
            sql.append(" WHERE ").append(condition);
        }
        MStatement statement = MStatement.compileStatement(database, sql.toString());
        statement.bindValues(values);
        return statement;
    }

    /**
     * @return the DELETE sql, or null without a table
     */
    public static String delete(String table, String condition) {
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        // For example, table t with condition id=1 gives DELETE FROM t WHERE id=1, and with no
        // condition every row is deleted.
        return "DELETE FROM " + table + (TextUtils.isEmpty(condition) ? "" : " WHERE " + condition);
    }
}
