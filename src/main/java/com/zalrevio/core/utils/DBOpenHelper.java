package com.zalrevio.core.utils;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens SQLite databases by path, one connection per path shared by its users: close only closes
 * it when the last user has closed it.
 */
public class DBOpenHelper {
    private static final DBOpenHelper instance = new DBOpenHelper();

    private final Map<String, SQLiteDatabase> databases = new HashMap<>();
    private final Map<String, Integer> users = new HashMap<>();

    public static DBOpenHelper getInstance() {
        return instance;
    }

    public synchronized SQLiteDatabase open(String path) {
        SQLiteDatabase database = databases.get(path);
        if (database == null || !database.isOpen()) {
            database = SQLiteDatabase.openOrCreateDatabase(path, null);
            databases.put(path, database);
            users.put(path, 0);
        }
        users.put(path, users.get(path) + 1);
        return database;
    }

    public synchronized void close(String path) {
        Integer count = users.get(path);
        if (count == null) {
            return;
        }
        if (count > 1) {
            users.put(path, count - 1);
        } else {
            users.remove(path);
            databases.remove(path).close();
        }
    }
}
