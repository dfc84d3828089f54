/*
 * Creates the local SQLite schema of two tables, events and props, and rebuilds it when the schema
 * version changes.
 */
package qb.report.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnalyticsDbHelper extends SQLiteOpenHelper {

    /**
     * Each table has an autoincrement _id; events keeps the event text and a required ts, props
     * keeps a value, a required type and a required ts.
     */
    private static final String CREATE_EVENTS_SQL = String.format("CREATE TABLE IF NOT EXISTS %s(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, %s TEXT, %s INTEGER NOT NULL);",
            "events", "event", "ts");
    private static final String CREATE_PROPS_SQL = String.format("CREATE TABLE IF NOT EXISTS %s(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, %s TEXT, %s INTEGER NOT NULL, %s INTEGER NOT NULL);",
            "props", "value", "type", "ts");


    public AnalyticsDbHelper(Context context) {
        super(context, "qb_2021_ad.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ReportLog.info("Creating a new Acme Analytics DB.");
        db.execSQL(CREATE_EVENTS_SQL);
        db.execSQL(CREATE_PROPS_SQL);

    }

    /**
     * Any version change drops both tables before recreating them, so all stored rows are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ReportLog.info("Upgrading app, replacing Acme Analytics DB");
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "events"));
        db.execSQL(String.format("DROP TABLE IF EXISTS %s", "props"));
        db.execSQL(CREATE_EVENTS_SQL);
        db.execSQL(CREATE_PROPS_SQL);
    }
}
