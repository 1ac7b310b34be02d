/*
 * Wraps a compiled SQLiteStatement for a single run. Values are bound by position, and each
 * execute method closes the statement in a finally block, so it cannot run again after the first
 * call.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import timber.log.Timber;

/**
 * 编译好的一条SQL，执行一次后关闭
 */
public class MStatement {
    private final SQLiteStatement statement;
    /**
     * Read only by the debug log in executeUpdateDelete.
     */
    private int type;

    private MStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public static MStatement compileStatement(SQLiteDatabase database, String sql) {
        return new MStatement(database.compileStatement(sql));
    }

    /**
     * 按顺序绑定参数，从1开始
     */
    void bindValues(List<String> values) {
        for (int i = 0; i < values.size(); i++) {
            // Null values bind as SQL NULL and all others as text, leaving any conversion to
            // SQLite's column affinity.
            if (values.get(i) == null) {
                statement.bindNull(i + 1);
            } else {
                statement.bindString(i + 1, values.get(i));
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    public void execute() {
        try {
            statement.execute();
        } finally {
            statement.close();
        }
    }

    public long executeInsert() {
        try {
            // Returns the new rowid, or -1 when no row was inserted.
            return statement.executeInsert();
        } finally {
            statement.close();
        }
    }

    public int executeUpdateDelete() {
        Timber.d("executeUpdateDelete type:" + type + " " + statement);
        try {
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
