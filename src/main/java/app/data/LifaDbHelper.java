/*
 * Opens the app's local SQLite database at schema version 11, creating six tables and seeding the
 * predef table with thirteen fixed quick-access texts. SQLiteOpenHelper calls onCreate on a fresh
 * database and onUpgrade when the stored version differs. onUpgrade drops five tables that
 * onCreate never defines and then reruns onCreate. Every CREATE uses IF NOT EXISTS and seeding
 * needs an empty predef table, so an upgrade keeps existing rows and adds no duplicate seed rows.
 */
package app.data;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LifaDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "lifa.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open of any database
     * stored at a lower version.
     */
    private static final int CURRENT_DB_VERSION = 11;

    /**
     * Package-private, so only code in app.data can create the helper.
     */
    LifaDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, CURRENT_DB_VERSION);
    }

    //fills table with predefined values (only an empty one: onUpgrade calls onCreate on a kept table)
    private void insertPredefinedValues(SQLiteDatabase db) {
        db.execSQL("INSERT INTO predef(value) VALUES ('LKW leer')");
        db.execSQL("INSERT INTO predef(value) VALUES ('muss warten')");
        db.execSQL("INSERT INTO predef(value) VALUES ('bitte um R\u00fcckruf')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Bitte Auftrag nochmal schicken')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Auftrag erhalten')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Tankinfo')"); 
        db.execSQL("INSERT INTO predef(value) VALUES ('Beim Kunden angekommen')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Beladung Beginn')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Beladung Ende')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Entladung Beginn')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Entladung Ende')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Komme zur\u00fcck')");
        db.execSQL("INSERT INTO predef(value) VALUES ('Panne')");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE  IF NOT EXISTS msg_in (_id INTEGER PRIMARY KEY, sender_id INTEGER,  msg TEXT, pos TEXT, timeInMilli LONG, read TEXT)");
        db.execSQL("CREATE TABLE  IF NOT EXISTS msg_out (_id INTEGER PRIMARY KEY, sender_id INTEGER, msg TEXT, pos TEXT, timeInMilli LONG)");
        db.execSQL("CREATE TABLE  IF NOT EXISTS predef (_id INTEGER PRIMARY KEY, value TEXT)"); //predefined strings for quick access
        db.execSQL("CREATE TABLE  IF NOT EXISTS to_send (_id INTEGER PRIMARY KEY, value TEXT, sender_id INTEGER, destination TEXT, " +
                                                        "created DATETIME, prio INTEGER, send_flag INTEGER, flag_no_answer INTEGER, trys_to_alert INTEGER)");
        // Settings rows are keyed by a text _id rather than an integer, and value may not be NULL.
        db.execSQL("CREATE TABLE  IF NOT EXISTS shared_settings" +
                "(_id TEXT PRIMARY KEY, value TEXT NOT NULL, data_type INTEGER, last_change INTEGER)");
        db.execSQL("CREATE TABLE  IF NOT EXISTS shared_settings_info" +
                "(_id TEXT PRIMARY KEY, id_old TEXT, modifier INTEGER NOT NULL, origin_plugin INTEGER, value_standard TEXT)");

        // On a first create the count is 0 and all thirteen rows go in. When onUpgrade reruns
        // onCreate on a predef table that already holds rows, the count is above 0 and nothing is
        // inserted.
        if (DatabaseUtils.queryNumEntries(db, "predef") == 0) insertPredefinedValues(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        Log.e("onUpgrade", "onUpgrade db oldV: " + oldV +" newV: " + newV);
        // Only these leftover tables are dropped; the six tables onCreate defines keep their data
        // across the upgrade.
        db.execSQL("DROP TABLE IF EXISTS com_settings");
        db.execSQL("DROP TABLE IF EXISTS plugin");
        db.execSQL("DROP TABLE IF EXISTS last_nema");
        db.execSQL("DROP TABLE IF EXISTS error");
        db.execSQL("DROP TABLE IF EXISTS file_path");
        onCreate(db);
    }

}
