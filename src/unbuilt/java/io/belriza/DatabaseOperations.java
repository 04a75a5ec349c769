/*
 * Storage contract in which the caller passes an SQLiteDatabase on every call. It covers table
 * creation and inspection; reading the user id, tracking id, stored id, attribution and session;
 * inserting, deleting and trimming records; and an upgrade step that takes a server response, an
 * offline duration and an app version. It also extends DbSchema and receives a Logger through
 * setLogger.
 */
package io.belriza;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.belriza.storage.AppUpdateInfo;
import io.belriza.storage.AppVersion;
import io.belriza.storage.Attribution;
import io.belriza.attribution.DbSchema;

public interface DatabaseOperations extends DbSchema {
    void setLogger(Logger logger);

    String readUserId(SQLiteDatabase db);

    String readTrackingId(SQLiteDatabase db);

    Attribution readAttribution(SQLiteDatabase db);

    void createTables(SQLiteDatabase db);

    TestGroupIdTask.TestGroupId readSession(SQLiteDatabase db);

    boolean hasColumn(SQLiteDatabase db, String column);

    String readStoredId(SQLiteDatabase db);

    boolean tableExists(SQLiteDatabase db, String table);

    boolean isInitialized(Context context, SQLiteDatabase db);

    SessionState loadState(Context context, SQLiteDatabase db);

    void trimRecords(SQLiteDatabase db, Integer max_db_events);

    void upgradeTable(SQLiteDatabase db, Context context, ServerResponse resp, Integer offlineModeSeconds, String appVersion);

    void deleteRecord(SQLiteDatabase db, long id);

    AppUpdateInfo insertRecord(SQLiteDatabase db, AppVersion appVersion);
}
