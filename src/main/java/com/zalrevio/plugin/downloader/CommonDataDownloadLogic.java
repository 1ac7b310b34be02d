/*
 * Applies a downloaded server response to a local SQLite database, streaming the JSON with
 * fastjson's JSONReader. parseJson or parseMultipleJson opens the named database through
 * DBOpenHelper, starts one transaction and reads the top-level object. The "result" array goes to
 * parseResult, which runs each entry as an insert, replace, update or delete, built with
 * MSqlBuilder and MStatement. An errCode or errMsg key makes the call throw MResponseException
 * once the object has been read, which rolls back the writes already made. Whatever the outcome,
 * the transaction is ended and the database is closed.
 */
package com.zalrevio.plugin.downloader;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONReader;
import com.zalrevio.core.utils.DBOpenHelper;
import com.zalrevio.plugin.downloader.MSqlBuilder.UpdateSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * 下载响应数据解析工具
 */
public class CommonDataDownloadLogic {
    private static final String KEY_RESULT = "result";

    private static final String KEY_ROWS = "rows";

    /**
     * Keys of one operation entry. Their values are read as plain strings, except "set", which
     * becomes an UpdateSet, and "rows", which is executed while it is read.
     */
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_TABLE = "table";
    private static final String KEY_SETS = "set";
    private static final String KEY_CONDITION = "condition";
    private static final String KEY_CONFLICT = "onconflict";

    /**
     * Only these four "operation" values cause any SQL to run for an entry.
     */
    private static final String OP_DELETE = "delete";
    private static final String OP_INSERT = "insert";
    private static final String OP_UPDATE = "update";
    private static final String OP_REPLACE = "replace_insert";

    private static SQLiteDatabase getDatabase(String dbName){
        try {
            return DBOpenHelper.getInstance().open(dbName);
        } catch (Exception e) {
            e.printStackTrace();
            // A database that can't be opened fails the download.
            throw e;
        }
    }

    /**
     * Errors from closing are only logged. Because this runs inside finally, a close failure
     * cannot replace the result or the exception of the parse.
     */
    private static void close(String dbName){
        try {
            DBOpenHelper.getInstance().close(dbName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析单个json，出现errCode或errMsg时抛出异常
     */
    public static CommonDataRule parseJson(String dbName, JSONReader jsonReader) throws MResponseException {
        // A single exception object collects errCode and errMsg, in whichever order they arrive.
        MResponseException responseException = new MResponseException();
        SQLiteDatabase database = getDatabase(dbName);
        CommonDataRule rule = null;
        // If DBOpenHelper returns null, no transaction is begun and the caller gets null instead
        // of an exception.
        if (database == null) { return null;}
        // Every statement produced from "result" runs inside this transaction, so the writes take
        // effect together or not at all.
        database.beginTransactionNonExclusive();
        boolean success = true;
        try {
            jsonReader.startObject();
            while (jsonReader.hasNext()){
                String key = jsonReader.readString();
                if ("errCode".equalsIgnoreCase(key)) {
                    responseException.setErrCode(jsonReader.readString());
                    success = false;
                }else if ("errMsg".equalsIgnoreCase(key)) {
                    success = false;
                    responseException.setErrMsg(jsonReader.readString());
                }else if (KEY_RESULT.equals(key)){
                    rule = parseResult(jsonReader,database);
                }
            }
            jsonReader.endObject();
            // The error check comes only after the whole object is consumed, so the SQL from
            // "result" has already run. Skipping setTransactionSuccessful makes endTransaction in
            // finally roll that SQL back.
            if (!success) {
                throw responseException;
            }
            database.setTransactionSuccessful();
        }finally {
            // This runs on success, on MResponseException and on any SQL or parse error, so the
            // transaction is always ended and the database closed.
            database.endTransaction();
            close(dbName);
        }
        // The returned rule is null when the object has no "result" key.
        return rule;
    }

    /**
     * 解析多个json，在同一个事务中执行
     */
    public static CommonDataRule parseMultipleJson(String dbName, List<JSONReader> jsonReaders) throws MResponseException {
        MResponseException responseException = new MResponseException();
        SQLiteDatabase database = getDatabase(dbName);
        CommonDataRule rule = null;
        if (database == null) { return null;}
        // One transaction covers every reader. For example, an error in the third reader also
        // undoes what the first two wrote.
        database.beginTransactionNonExclusive();
        try {
            for (int i = 0; i < jsonReaders.size(); i++) {
                JSONReader jsonReader = jsonReaders.get(i);
                jsonReader.startObject();
                // success is reset for each reader, but the first reader that carries an error
                // throws and stops the loop.
                boolean success = true;
                while (jsonReader.hasNext()){
                    String key = jsonReader.readString();
                    if ("errCode".equalsIgnoreCase(key)) {
                        responseException.setErrCode(jsonReader.readString());
                        success = false;
                    }else if ("errMsg".equalsIgnoreCase(key)) {
                        success = false;
                        responseException.setErrMsg(jsonReader.readString());
                    }else if (KEY_RESULT.equals(key)){
                        // rule is overwritten for each reader, so the returned value comes from
                        // the last reader that has a "result".
                        rule = parseResult(jsonReader,database);
                    }
                }
                jsonReader.endObject();
                if (!success) {
                    throw responseException;
                }
            }
            database.setTransactionSuccessful();
        }finally {
            database.endTransaction();
            close(dbName);
        }
        return rule;
    }

    /**
     * Reads the result array as one JSON object per operation. Insert and replace rows are
     * executed the moment "rows" is met, so "operation", "table" and "onconflict" must come
     * earlier in that object. Update and delete run only after the object ends, so their keys may
     * appear in any order.
     */
    private static CommonDataRule parseResult(JSONReader jsonReader, SQLiteDatabase database) {
        CommonDataRule rule = new CommonDataRule();
        long start = System.currentTimeMillis();
        Timber.d("parseResult"+start+"ms");
        jsonReader.startArray();
        while (jsonReader.hasNext()){
            Map<String,Object> map = new HashMap<>();
            jsonReader.startObject();
            while (jsonReader.hasNext()){
                String key = jsonReader.readString();
                if (KEY_ROWS.equals(key)){//插入操作，直接解析执行
                    String operation = (String) map.get(KEY_OPERATION);
                    if (OP_INSERT.equals(operation)){
                        String onConflict = (String) map.get(KEY_CONFLICT);
                        parseInsert(jsonReader, (String) map.get(KEY_TABLE), database, rule, onConflict);
                    }else if (OP_REPLACE.equals(operation)) {
                        // replace_insert ignores "onconflict" and passes null to the builder.
                        parseInsert(jsonReader, (String) map.get(KEY_TABLE), database, true, rule);
                    }
                }else if (KEY_SETS.equals(key)){//解析set数据
                    map.put(key, parseSets(jsonReader));
                }else{//其它直接保存
                    map.put(key, jsonReader.readString());
                }
            }
            jsonReader.endObject();
            //删除或者更新直接解析执行
            String operation = (String) map.get(KEY_OPERATION);
            // parseDelete and parseUpdate may return no statement, in which case the entry runs
            // nothing.
            if (OP_DELETE.equals(operation)) {
                MStatement statement = parseDelete(database, map);
                if (statement != null){
                    statement.executeUpdateDelete();
                }
            }else if (OP_UPDATE.equals(operation)) {
                MStatement statement = parseUpdate(database, map);
                if (statement != null){
                    statement.executeUpdateDelete();
                }
            }
        }
        jsonReader.endArray();
        Timber.d("parseResult"+(System.currentTimeMillis()-start)+"ms");
        return rule;
    }

    /**
     * 解析set的map
     * @return UpdateSet columnName - value
     */
    public static UpdateSet parseSets(JSONReader jsonReader){
        // Reads each member as a column name followed by its value, both as strings, keeping JSON
        // order. For example, {"qty":"3","name":"a"} gives columns qty, name and values 3, a.
        UpdateSet set = new UpdateSet();
        jsonReader.startObject();
        while (jsonReader.hasNext()){
            set.addSet(jsonReader.readString(), jsonReader.readString());
        }
        jsonReader.endObject();
        return set;
    }

    /**
     * Expects the entry to have included a "set" object. Table, condition and conflict strings are
     * passed to the builder unchanged.
     */
    private static MStatement parseUpdate(SQLiteDatabase database, Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        String table = (String) map.get(KEY_TABLE);
        String condition = (String) map.get(KEY_CONDITION);
        String onConflict = (String) map.get(KEY_CONFLICT);

        UpdateSet set = (UpdateSet) map.get(KEY_SETS);
        return MSqlBuilder.updateStatement(database, table, set.columnNames, set.values, condition, onConflict);
    }

    private static MStatement parseDelete(SQLiteDatabase database, Map<String, Object> map){
        String sql = MSqlBuilder.delete((String) map.get(KEY_TABLE),(String)map.get(KEY_CONDITION));
        // An empty SQL string from MSqlBuilder.delete yields no statement, and the caller then
        // skips execution.
        if(!TextUtils.isEmpty(sql)){
            MStatement statement = MStatement.compileStatement(database, sql);
            statement.setType(19);
            return statement;
        }
        return null;
    }

    /**
     * Defaults to a plain insert with no conflict clause.
     */
    private static void parseInsert(JSONReader jsonReader, String table, SQLiteDatabase database, CommonDataRule rule) {
        parseInsert(jsonReader,table,database,false,rule);
    }

    private static void parseInsert(JSONReader jsonReader, String table, SQLiteDatabase database, CommonDataRule rule, String onConflict) {
        parseInsert(jsonReader,table,database,false,rule,onConflict);
    }

    /**
     * Each row object becomes a column list and a value list in the same order, and each row gets
     * its own statement. For example, [{"id":"1"},{"id":"2"}] runs two inserts.
     */
    private static void parseInsert(JSONReader jsonReader, String table, SQLiteDatabase database, boolean replace, CommonDataRule rule, String onConflict){
        jsonReader.startArray();
        while (jsonReader.hasNext()){
            jsonReader.startObject();
            List<String> columns = new ArrayList<>();
            List<String> values = new ArrayList<>();
            while (jsonReader.hasNext()){
                String column = jsonReader.readString();
                String value = jsonReader.readString();
                columns.add(column);
                values.add(value);
            }
            jsonReader.endObject();
            // A plain insert carries onConflict and runs through executeInsert. A replace uses
            // replaceStatement and execute.
            if (!replace){
                MStatement statement = MSqlBuilder.insertStatement(database, table, columns, values, onConflict);
                statement.executeInsert();
            }else {
                MStatement statement = MSqlBuilder.replaceStatement(database, table, columns, values);
                statement.execute();
            }
        }
        jsonReader.endArray();
    }

    private static void parseInsert(JSONReader jsonReader, String table, SQLiteDatabase database, boolean replace, CommonDataRule rule) {
        parseInsert(jsonReader, table, database, replace, rule, null);
    }
}
