/*
 * Keeps the app's local records in one SQLCipher-encrypted SQLite file: chat messages, bound
 * watches, per-watch baby profiles, watch status, last coordinate, reminders and security key
 * strings. The first call to getInstance creates the single instance. That instance opens or
 * creates the file, first converting an existing plaintext file into an encrypted copy. It then
 * makes sure all seven tables exist and runs stepwise schema upgrades. Most writers check before
 * they write: a count query (hasWatch, hasMessage and the like) decides between an UPDATE and an
 * INSERT, so one row per key holds only while writes go through these methods. Watch and baby-info
 * rows are scoped to the user id held by AppServerManager, which the constructor fills from
 * AppConfig when it is unset.
 */
package com.zalvazo.childrenwatch.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zalvazo.childrenwatch.AppApplication;
import com.zalvazo.childrenwatch.net.AppServerManager;
import com.zalvazo.childrenwatch.net.BabyInfo;
import com.zalvazo.childrenwatch.net.ChatMessage;
import com.zalvazo.childrenwatch.net.CoordinateInfo;
import com.zalvazo.childrenwatch.net.RemindTaskItem;
import com.zalvazo.childrenwatch.net.SecurityItem;
import com.zalvazo.childrenwatch.net.WatchBalance;
import com.zalvazo.childrenwatch.net.WatchInfo;
import com.zalvazo.childrenwatch.net.WatchList;
import com.zalvazo.childrenwatch.net.WatchStatesInfo;
import com.zalvazo.childrenwatch.utils.AppConfig;
import com.zalvazo.childrenwatch.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Every method shares the one sqliteDb handle. The null checks in the query methods catch the case
 * where opening failed during construction, and return null, 0 or false instead of running SQL.
 */
public class SqliteHelper {
    /**
     * File name joined to mDbPath. The encryption migration and the normal open both act on this
     * exact path, so renaming it would orphan an existing file.
     */
    private static final String DB_NAME = "LYWatchDb.db";

    /**
     * Schema version written to a new file and targeted by checkSqlite. Raising it needs a
     * matching case in the upgrade switch; otherwise older files are stamped with the new number
     * without gaining the new columns.
     */
    private static final int SQLITE_VERSION = 5;

    /**
     * Kept so createOrOpenDb can cast its application context to AppApplication and read the
     * installed package's versionCode.
     */
    private Context mContext;

    /**
     * Source of the current user id. Watch and baby-info queries read it on every call, so the
     * rows they see follow whichever user id is set at that moment.
     */
    private AppServerManager appServerManager = null;

    /**
     * A directory, not a file: createOrOpenDb creates it when absent and appends DB_NAME to reach
     * the database file.
     */
    private String mDbPath;

    /**
     * Stays null when opening throws inside createOrOpenDb; the early returns in the query methods
     * depend on that.
     */
    private SQLiteDatabase sqliteDb ;

    /**
     * Created lazily by getInstance and read as-is by peekInstance.
     */
    private static SqliteHelper mInstance;

    /**
     * Column names of the message table. They must match CREATE_MESSAGE_TABLE, because every
     * reader looks columns up by these names through getColumnIndex, which returns -1 for a name
     * the cursor lacks.
     */
    public static final String TABLE_MESSAGE_NAME = "message";
    public static final String MESSAGE_KEY_NAME = "_id";
    public static final String MESSAGE_UID = "uid";
    public static final String MESSAGE_ROLE = "role";
    public static final String MESSAGE_ICON = "icon";
    public static final String MESSAGE_LOCAL = "local";
    public static final String MESSAGE_WATCH_SN = "sn";
    public static final String MESSAGE_ID = "id";
    public static final String MESSAGE_LONGITUDE = "longitude";
    public static final String MESSAGE_LATITUDE = "latitude";
    public static final String MESSAGE_TYPE = "msgtype";
    public static final String MESSAGE_EVENT_BEGIN_TIME = "begintime";
    public static final String MESSAGE_CONTINUE_TIME = "continuetime";
    public static final String MESSAGE_MESSAGE = "message";
    public static final String MESSAGE_AUDIO_URL = "audiourl";
    public static final String MESSAGE_UPDATE_TIME = "updatetime";
    public static final String MESSAGE_NEW = "isnew";

    /**
     * Watch rows are matched on the pair sn and uid, so the same watch can have one row per user
     * of the app.
     */
    public static final String TABLE_WATCH_NAME = "watch";
    public static final String WATCH_KEY_NAME = "_id";
    public static final String WATCH_UID = "uid";
    public static final String WATCH_PHONE = "phone";
    public static final String WATCH_ROLE = "role";
    public static final String WATCH_RELATIVE = "relative";
    public static final String WATCH_CONCERN = "isconcern";
    public static final String WATCH_BIND_TIME = "bind_time";
    public static final String WATCH_BINDNUMBER = "bindnumber";
    public static final String WATCH_SN = "sn";
    public static final String WATCH_NAME = "name";
    public static final String WATCH_HEADICON = "headicon";
    public static final String WATCH_ON_OFF_VALUE = "on_off";
    public static final String WATCH_BALANCE_VALUE = "balance_value";
    public static final String WATCH_BALANCE_TIME = "balance_time";

    /**
     * Baby-info rows are matched on sn and uid like watch rows, so each user keeps a separate
     * profile for the same watch.
     */
    public static final String TABLE_BABY_INFO_NAME = "babyinfo";
    public static final String BABY_INFO_KEY_NAME = "_id";
    public static final String BABY_INFO_UID = "uid";
    public static final String BABY_INFO_SN = "sn";
    public static final String BABY_INFO_USER_NAME = "username";
    public static final String BABY_INFO_HEIGHT = "height";
    public static final String BABY_INFO_WEIGHT = "weight";
    public static final String BABY_INFO_BORNDATE = "borndate";
    public static final String BABY_INFO_SEX = "sex";
    public static final String BABY_INFO_RELATIVE = "relative";
    public static final String BABY_INFO_BINDNUMBER = "bind_number";
    public static final String BABY_INFO_HEADICON = "icon";
    public static final String BABY_INFO_PHONE = "phone";

    /**
     * Watch status rows are matched on sn only, so there is one shared row per watch whatever the
     * current user.
     */
    public static final String TABLE_WATCH_STATES_NAME = "watchstates";
    public static final String WATCH_STATES_KEY_NAME = "_id";
    public static final String WATCH_STATES_SN = "sn";
    public static final String WATCH_STATES_UPDATETIME = "updatetime";
    public static final String WATCH_STATES_POWER = "power";
    public static final String WATCH_STATES_WORKMODE= "workmode";
    public static final String WATCH_STATES_RSSI = "rssi";
    public static final String WATCH_STATES_BLUETOOTH_STATE= "bluetooth_state";
    public static final String WATCH_STATES_DISTANCE_SENSOR= "distance_sensor";
    public static final String WATCH_STATES_GPSWORKMODE = "gps_work_mode";
    public static final String WATCH_STATES_SPORT_SENSOR = "sport_sensor";

    /**
     * Coordinate rows are matched on sn only and overwritten on each insertCoordinateInfo, so the
     * table holds the latest position per watch.
     */
    public static final String TABLE_COORDINATE_NAME = "coordinate";
    public static final String COORDINATE_KEY_NAME = "_id";
    public static final String COORDINATE_SN = "sn";
    public static final String COORDINATE_LONGITUDE = "longitude";
    public static final String COORDINATE_LATITUDE = "latitude";
    public static final String COORDINATE_UPDATETIME = "updatetime";
    public static final String COORDINATE_DIRECTION = "direction";
    public static final String COORDINATE_TYPE = "type";

    /**
     * Reminder rows are matched on the text id column, which is separate from the integer _id key
     * the database assigns.
     */
    public static final String TABLE_REMINDED_TASK_NAME = "remindtask";
    public static final String REMINDED_TASK_KEY_NAME = "_id";
    public static final String REMINDED_TASK_SN = "sn";
    public static final String REMINDED_TASK_DEVICE_NAME = "device_name";
    public static final String REMINDED_TASK_ID = "id";
    public static final String REMINDED_TASK_REMIND_TIME = "time";
    public static final String REMINDED_TASK_REMIND_NAME = "name";
    public static final String REMINDED_TASK_TOPIC = "topic";
    public static final String REMINDED_TASK_REPEAT_MODE = "repeat_mode";
    public static final String REMINDED_TASK_UID = "uid";
    public static final String REMINDED_TASK_LUNCH = "lunch";
    public static final String REMINDED_TASK_REMIND_TYPE = "type";

    /**
     * Security rows are matched on token. The three key columns hold the strings passed in by
     * SecurityItem.
     */
    public static final String TABLE_SECURITY_NAME = "security";
    public static final String SECURITY_KEY_NAME = "_id";
    public static final String SECURITY_TOKEN = "token";
    public static final String SECURITY_SERVER_RSA_PUBLIC_KEY = "server_pl_key";
    public static final String SECURITY_CLIENT_RSA_PRIVATE_KEY = "client_pv_key";
    public static final String SECURITY_CLIENT_RSA_PUBLIC_KEY = "client_pl_key";

    private static final String TAG = "SqliteHelper";

    /**
     * IF NOT EXISTS lets createOrOpenDb run every create statement on each start without error. A
     * file that already has a table keeps its old columns; only the ALTER steps in checkSqlite add
     * new ones.
     */
    private static final String CREATE_MESSAGE_TABLE =
            "CREATE TABLE IF NOT EXISTS message"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "id TEXT,"
                    + "uid TEXT,"
                    + "icon TEXT,"
                    + "sn TEXT,"
                    + "longitude INTEGER,"
                    + "latitude INTEGER,"
                    + "msgtype INTEGER,"
                    + "begintime TEXT,"
                    + "continuetime INTEGER,"
                    + "audiourl INTEGER,"
                    + "updatetime INTEGER,"
                    + "role INTEGER,"
                    + "local INTEGER DEFAULT 0,"
                    + "message TEXT,"
                    + "isnew INTEGER DEFAULT 0)";

    /**
     * A new file gets headicon and the balance and on_off columns here. An older file gets them
     * through the version 3 and 4 steps of checkSqlite, so both paths must list the same columns
     * and defaults.
     */
    private static final String CREATE_WATCH_TABLE =
            "CREATE TABLE IF NOT EXISTS watch"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "sn TEXT,"
                    + "uid TEXT,"
                    + "name TEXT,"
                    + "phone TEXT,"
                    + "relative TEXT,"
                    + "bind_time TEXT,"
                    + "bindnumber INTEGER,"
                    + "headicon TEXT,"
                    + "role INTEGER DEFAULT 0,"
                    + "isconcern INTEGER DEFAULT 0,"
                    + "balance_value TEXT,"
                    + "balance_time TEXT,"
                    + "on_off INTEGER DEFAULT 0)";

    /**
     * The phone column exists here for new files and is added by the version 2 upgrade step for
     * older ones.
     */
    private static final String CREATE_BABYINFO_TABLE =
            "CREATE TABLE IF NOT EXISTS babyinfo"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "sn TEXT,"
                    + "uid TEXT,"
                    + "username TEXT,"
                    + "height INTEGER,"
                    + "weight INTEGER,"
                    + "borndate TEXT,"
                    + "sex INTEGER,"
                    + "bind_number INTEGER,"
                    + "icon TEXT,"
                    + "phone TEXT,"
                    + "relative TEXT)";

    /**
     * The sport_sensor column is added by the first upgrade step for files at version 0 or 1; new
     * files get it here with the same default 0.
     */
    private static final String CREATE_WATCHSTATES_TABLE =
            "CREATE TABLE IF NOT EXISTS watchstates"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "sn TEXT,"
                    + "updatetime TEXT,"
                    + "gps_work_mode INTEGER DEFAULT 0,"
                    + "workmode INTEGER DEFAULT 0,"
                    + "bluetooth_state INTEGER DEFAULT 0,"
                    + "distance_sensor INTEGER DEFAULT 0,"
                    + "power INTEGER DEFAULT 0,"
                    + "rssi INTEGER DEFAULT 0,"
                    + "sport_sensor INTEGER DEFAULT 0)";

    private static final String CREATE_COORDINATE_TABLE =
            "CREATE TABLE IF NOT EXISTS coordinate"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "sn TEXT,"
                    + "longitude INTEGER,"
                    + "latitude INTEGER,"
                    + "direction INTEGER,"
                    + "updatetime TEXT,"
                    + "type INTEGER DEFAULT 0)";

    private static final String CREATE_REMINDED_TASK_TABLE =
            "CREATE TABLE IF NOT EXISTS remindtask"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "sn TEXT,"
                    + "device_name TEXT,"
                    + "id TEXT,"
                    + "time TEXT,"
                    + "name TEXT,"
                    + "topic TEXT,"
                    + "repeat_mode INTEGER,"
                    + "uid TEXT,"
                    + "lunch INTEGER DEFAULT 0,"
                    + "type INTEGER DEFAULT 0)";

    /**
     * Token and key strings are kept only inside the encrypted file; no other table refers to
     * them.
     */
    private static final String CREATE_SECURITY_TABLE =
            "CREATE TABLE IF NOT EXISTS security"
                    + " (_id INTEGER PRIMARY KEY,"
                    + "token TEXT,"
                    + "server_pl_key TEXT,"
                    + "client_pv_key TEXT,"
                    + "client_pl_key TEXT)";

    /**
     * Order matters. The SQLCipher native libraries are loaded before any database call, and the
     * database is opened before the user id is resolved. The id is copied from the AppConfig key
     * user.id only when AppServerManager has none, so an id set elsewhere is kept.
     */
    private SqliteHelper(Context context) {
        mContext = context;
        mDbPath = AppUtils.getAppConfigFilePath(context, "ZalvaZoDb");

        SQLiteDatabase.loadLibs(context);

        createOrOpenDb();

        appServerManager = AppServerManager.getInstance((AppApplication) context.getApplicationContext());
        if (appServerManager.getUserId() == null) {
            appServerManager.setUserId(AppConfig.getInstance(context).getConfig("user.id"));
        }
    }

    /**
     * Returns the existing instance or null and never constructs one, for callers that have no
     * Context at hand.
     */
    public static SqliteHelper peekInstance() {
        return mInstance;
    }

    /**
     * The context from the first call is the one kept. Later calls return the same instance and
     * ignore their argument.
     */
    public static SqliteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SqliteHelper(context);
        }

        return mInstance;
    }

    /**
     * Returns the version constant, not the version stored in the file; checkSqlite compares the
     * two.
     */
    public int getDbVersion() {
        return SQLITE_VERSION;
    }
    
    /**
     * An existing file may still be plaintext, so it first goes through encryptUnencryptDb; a new
     * file skips that step. Any exception is printed and swallowed. When the open step itself
     * throws, sqliteDb stays null and the whole helper acts as an empty store.
     */
    private void createOrOpenDb() {
        AppApplication appApplication = (AppApplication) mContext.getApplicationContext();

        // openOrCreateDatabase does not create parent directories, so the folder is made first.
        File file = new File(mDbPath);
        if (file.exists() == false) {
            file.mkdirs();
        }
    
        File dbFile = new File(mDbPath + File.separator + DB_NAME);

        // Decided before opening, because openOrCreateDatabase creates the file and would hide
        // whether it was new.
        boolean isFirstCreate = false;
        if (dbFile == null || !dbFile.exists()) {
            isFirstCreate = true;
        }

        try {
            if (!isFirstCreate) {
                // The plaintext-to-encrypted migration runs only when the installed package's
                // versionCode is at least 46; below that, an existing file goes straight to the
                // open call.
                if (appApplication.getPackageInfo().versionCode >= 46) {
                    encryptUnencryptDb(mContext, dbFile, file);
                }
            }

            // Opens with the same passphrase that encryptUnencryptDb uses for its encrypted copy,
            // so a migrated file opens here.
            sqliteDb = SQLiteDatabase.openOrCreateDatabase(mDbPath
                    + File.separator + DB_NAME, "DB_PASSPHRASE_PLACEHOLDER", null);

            // Runs on every start; IF NOT EXISTS turns each statement into a no-op for tables that
            // are already there. This must happen before checkSqlite so that its ALTER statements
            // find their tables.
            sqliteDb.execSQL(CREATE_MESSAGE_TABLE);
            sqliteDb.execSQL(CREATE_WATCH_TABLE);
            sqliteDb.execSQL(CREATE_BABYINFO_TABLE);
            sqliteDb.execSQL(CREATE_WATCHSTATES_TABLE);
            sqliteDb.execSQL(CREATE_COORDINATE_TABLE);
            sqliteDb.execSQL(CREATE_REMINDED_TASK_TABLE);
            sqliteDb.execSQL(CREATE_SECURITY_TABLE);

            // A new file is stamped with the current version because the create statements already
            // include every column. Left at 0, checkSqlite would try to add columns that exist,
            // and SQLite rejects adding a duplicate column.
            if (isFirstCreate) {
                sqliteDb.setVersion(getDbVersion());
            }

            // Upgrades files that existed before this start. Exceptions from it land in the catch
            // below.
            checkSqlite();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Copies a plaintext database into an encrypted one and replaces the original file with it.
    private void encryptUnencryptDb(Context ctxt, File dbFile, File folderFile) {
    	// Kept outside the try so that the catch can delete a half-written temporary file.
    	File newDb = null;
    	try {
            if (dbFile.exists()) {
                // The temporary file sits in the same folder as the database, so the final rename
                // stays within one directory.
                newDb = File.createTempFile("sqlcipherutils", "tmp", folderFile);
                // Opening with an empty passphrase reads the file as plaintext. If the file is
                // already encrypted, this open or the export fails. The catch then removes the
                // temporary file and the existing database is left as it was, which is the path
                // taken on later starts once the file is encrypted.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(),
                        "", null, SQLiteDatabase.OPEN_READWRITE);

                // ATTACH with a KEY makes the empty temporary file an encrypted database, and
                // sqlcipher_export then copies every table and row from the plaintext main
                // database into it.
                db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';",
                        newDb.getAbsolutePath(), "DB_PASSPHRASE_PLACEHOLDER"));
                db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                db.rawExecSQL("DETACH DATABASE encrypted;");

                // The stored version is carried over by hand. A freshly attached file starts at
                // version 0, and without this step checkSqlite would rerun every upgrade step and
                // fail on columns that already exist.
                int version = db.getVersion();

                db.close();

                db = SQLiteDatabase.openDatabase(newDb.getAbsolutePath(),
                        "DB_PASSPHRASE_PLACEHOLDER", null, SQLiteDatabase.OPEN_READWRITE);
                db.setVersion(version);
                db.close();

                // The plaintext file is removed before the encrypted copy takes its name; between
                // these two steps only the temporary file holds the data.
                dbFile.delete();
                newDb.renameTo(dbFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        	if(newDb != null) {
                newDb.delete();
        	}
        }
    }

    /**
     * Writes a plaintext copy named UnencryptDb.db beside the encrypted file. Any earlier copy is
     * deleted first so that ATTACH starts from an empty file rather than merging into old
     * contents.
     */
    private void unencryptDb(File dbFile) {
        File unencFile = new File(mDbPath + File.separator + "UnencryptDb.db");
        unencFile.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile.getAbsolutePath(),
                "DB_PASSPHRASE_PLACEHOLDER", null);
        if (db.isOpen()) {
            // An empty KEY in ATTACH makes the target unencrypted, so sqlcipher_export writes
            // plain SQLite pages into it.
            db.rawExecSQL(String.format("ATTACH DATABASE '%s' as plaintext KEY '';",
                    unencFile.getAbsolutePath()));
            db.rawExecSQL("SELECT sqlcipher_export('plaintext');");
            db.rawExecSQL("DETACH DATABASE plaintext;");

            // Opens the exported file once with the platform's own SQLite classes and closes it at
            // once, before the encrypted handle is closed.
            android.database.sqlite.SQLiteDatabase sqlDB =
                    android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(unencFile, null);
            sqlDB.close();

            db.close();
        }
    }

    // Upgrades older schemas step by step; the cases fall through on purpose.
    private void checkSqlite() {
        // Example: a file at version 2 enters case 2 and adds babyinfo.phone. It falls into case 3
        // for watch.headicon, then case 4 for balance_value, balance_time and on_off, and is
        // stamped 5. A file already at 5 or above skips the whole block.
        int version = sqliteDb.getVersion();
        if (version < getDbVersion()) {
        	Log.i("Test", "----> upgrade sqlite " + version);
            switch (version) {
            case 0:case 1:
                sqliteDb.execSQL("alter TABLE watchstates add sport_sensor integer DEFAULT " + 0);
            case 2:
                sqliteDb.execSQL("alter TABLE babyinfo add phone text");
            case 3:
                sqliteDb.execSQL("alter TABLE watch add headicon text");
            case 4:
                sqliteDb.execSQL("alter TABLE watch add balance_value text");
                sqliteDb.execSQL("alter TABLE watch add balance_time text");
                sqliteDb.execSQL("alter TABLE watch add on_off integer DEFAULT " + 0);
            }
            // Stamped only after every step succeeds. If an ALTER throws, this line is skipped and
            // the exception reaches the catch in createOrOpenDb, so the remaining steps run again
            // on the next start.
            sqliteDb.setVersion(getDbVersion());
        }
    }

    /**
     * Closes the handle but leaves the field set, and getInstance keeps returning this same
     * instance afterwards.
     */
    public void closeDb() {
        if (sqliteDb != null) {
            sqliteDb.close();
        }
    }

    /**
     * Counts every message of the watch, whatever its type or read flag. Returns 0 when there is
     * no handle, no row or a null cursor.
     */
    public int getMessagesCount(String sn) {
        if (sqliteDb == null) {
            return 0;
        }
        int ret = 0;

        String[] args = new String[] { sn };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_MESSAGE_NAME + " WHERE "
                + MESSAGE_WATCH_SN + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = countNum;
                }
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Marks read only types 4, 8 and 11, the same set getNewMessagesCount counts, so that count
     * drops to 0 for this sn after the call. Types 6 and 7, which getAlertCount reads, keep their
     * unread flag.
     */
    public void clearUnreadMessage(String sn) {
        if (sqliteDb == null) {
            return;
        }
        sqliteDb.execSQL("UPDATE " + TABLE_MESSAGE_NAME
                + " SET " + MESSAGE_NEW + "= 0"
                + " WHERE " + MESSAGE_WATCH_SN + "= ?"
                + " AND " + MESSAGE_NEW + "= 1"
                + " AND " + MESSAGE_TYPE + " IN (4,8,11)",
                new String[] { sn });
    }

    /**
     * Counts unread rows of types 4, 8 and 11 for one watch. Example: three unread type-4 rows and
     * one unread type-6 row give 3.
     */
    public int getNewMessagesCount(String sn) {
        if (sqliteDb == null) {
            return 0;
        }
        int ret = 0;

        String[] args = new String[] { sn };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_MESSAGE_NAME + " WHERE "
                + MESSAGE_WATCH_SN + "= ? AND " + MESSAGE_NEW + "= 1" + " AND " + MESSAGE_TYPE + " IN (4,8,11)";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = countNum;
                }
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * LIMIT 1 leaves at most one row, so the loop assigns id once. Returns null when the watch has
     * no messages or the handle is missing.
     */
    public String getLatestMessageId(String sn) {
        if (sqliteDb == null) {
            return null;
        }
        String id = null;

        String[] args = new String[] { sn };

        String selectSql = "SELECT * FROM " + TABLE_MESSAGE_NAME + " WHERE "
                + MESSAGE_WATCH_SN + "= ?  ORDER BY "
                + MESSAGE_UPDATE_TIME + " DESC LIMIT 1";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                id = cursor.getString(cursor.getColumnIndex(MESSAGE_ID));
            }
            cursor.close();
        }

        return id;
    }

    /**
     * Does not change the isnew flag of the row it returns, so repeated calls return the same row
     * until something such as updateMessage writes isnew back to 0.
     */
    public ChatMessage getAlertCount(String sn) {
        if (sqliteDb == null) {
            return null;
        }
        ChatMessage chatMessage = null;

        String[] args = new String[] { sn };

        // Ascending order with LIMIT 1 yields this watch's earliest unread row of type 6 or 7, not
        // a count. Returns null if there is none.
        String selectSql = "SELECT * FROM " + TABLE_MESSAGE_NAME + " WHERE "
                + MESSAGE_WATCH_SN + "= ? AND "
                + MESSAGE_NEW + "= 1"
                + " AND " + MESSAGE_TYPE + " IN " + "(6,7)"
                + " ORDER BY " + MESSAGE_UPDATE_TIME
                + "  LIMIT " + 1;

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                chatMessage = new ChatMessage();
                chatMessage.setId(cursor.getString(cursor.getColumnIndex(MESSAGE_ID)));
                chatMessage.setSn(cursor.getString(cursor.getColumnIndex(MESSAGE_WATCH_SN)));
                chatMessage.setLongitude(cursor.getFloat(cursor.getColumnIndex(MESSAGE_LONGITUDE)));
                chatMessage.setLatitude(cursor.getFloat(cursor.getColumnIndex(MESSAGE_LATITUDE)));
                chatMessage.setMsgType(cursor.getInt(cursor.getColumnIndex(MESSAGE_TYPE)));
                chatMessage.setEventBeginTime(cursor.getString(cursor.getColumnIndex(MESSAGE_EVENT_BEGIN_TIME)));
                chatMessage.setEventContinueTime(cursor.getInt(cursor.getColumnIndex(MESSAGE_CONTINUE_TIME)));
                chatMessage.setSourceUrl(cursor.getString(cursor.getColumnIndex(MESSAGE_AUDIO_URL)));
                chatMessage.setUpdateTime(cursor.getString(cursor.getColumnIndex(MESSAGE_UPDATE_TIME)));
                chatMessage.setRole(cursor.getString(cursor.getColumnIndex(MESSAGE_ROLE)));
                chatMessage.setUid(cursor.getString(cursor.getColumnIndex(MESSAGE_UID)));
                chatMessage.setIsNew(cursor.getInt(cursor.getColumnIndex(MESSAGE_NEW)));
                chatMessage.setIconId(cursor.getString(cursor.getColumnIndex(MESSAGE_ICON)));
                chatMessage.setLocal(cursor.getInt(cursor.getColumnIndex(MESSAGE_LOCAL)));
                chatMessage.setMessage(cursor.getString(cursor.getColumnIndex(MESSAGE_MESSAGE)));
            }
            cursor.close();
        }

        return chatMessage;
    }

    /**
     * Matches the id column, not _id. updateMessage, updateLocalMessage and insertMessage use it
     * to choose between updating and inserting. It returns false without a handle, which also
     * keeps their writes from running.
     */
    public boolean hasMessage(String id) {
        if (sqliteDb == null) {
            return false;
        }
        boolean ret = false;

        String[] args = new String[] { id };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_MESSAGE_NAME + " WHERE "
                + MESSAGE_ID + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Only updates and never inserts: when no row carries this id, nothing happens. The id column
     * is rewritten to the value it already has.
     */
    public void updateMessage(ChatMessage chatMessage) {
        if (hasMessage(chatMessage.getId())) {
            sqliteDb.execSQL("UPDATE " + TABLE_MESSAGE_NAME + " SET " + MESSAGE_ID + "=?,"
                    + MESSAGE_WATCH_SN + "=?,"
                    + MESSAGE_LONGITUDE + "=?,"
                    + MESSAGE_LATITUDE + "=?,"
                    + MESSAGE_TYPE + "=?,"
                    + MESSAGE_EVENT_BEGIN_TIME + "=?,"
                    + MESSAGE_CONTINUE_TIME + "=?,"
                    + MESSAGE_AUDIO_URL + "=?,"
                    + MESSAGE_UPDATE_TIME + "=?,"
                    + MESSAGE_ROLE + "=?,"
                    + MESSAGE_UID + "=?,"
                    + MESSAGE_NEW + "=?,"
                    + MESSAGE_ICON + "=?,"
                    + MESSAGE_LOCAL + "=?,"
                    + MESSAGE_MESSAGE + "=?"
                    + " WHERE " + MESSAGE_ID + "=?",
                    new String[] { chatMessage.getId(),
                            chatMessage.getSn(),
                            chatMessage.getLongitude() + "",
                            chatMessage.getLatitude() + "",
                            chatMessage.getMsgType() + "",
                            chatMessage.getEventBeginTime(),
                            chatMessage.getEventContinueTime() + "",
                            chatMessage.getSourceUrl(),
                            chatMessage.getUpdateTime(),
                            chatMessage.getRole(),
                            chatMessage.getUid(),
                            chatMessage.getIsNew() + "",
                            chatMessage.getIconId(),
                            chatMessage.getLocal() + "",
                            chatMessage.getMessage(),
                            chatMessage.getId() } );
        }
    }

    /**
     * Finds the row by localId and replaces every column, including id, with the values from
     * chatMessage. Example: a row stored as id L becomes id S; afterwards hasMessage(L) returns
     * false and hasMessage(S) returns true.
     */
    public void updateLocalMessage(String localId, ChatMessage chatMessage) {
        if (hasMessage(localId)) {
            sqliteDb.execSQL("UPDATE " + TABLE_MESSAGE_NAME + " SET " + MESSAGE_ID + "=?,"
                    + MESSAGE_WATCH_SN + "=?,"
                    + MESSAGE_LONGITUDE + "=?,"
                    + MESSAGE_LATITUDE + "=?,"
                    + MESSAGE_TYPE + "=?,"
                    + MESSAGE_EVENT_BEGIN_TIME + "=?,"
                    + MESSAGE_CONTINUE_TIME + "=?,"
                    + MESSAGE_AUDIO_URL + "=?,"
                    + MESSAGE_UPDATE_TIME + "=?,"
                    + MESSAGE_ROLE + "=?,"
                    + MESSAGE_UID + "=?,"
                    + MESSAGE_NEW + "=?,"
                    + MESSAGE_ICON + "=?,"
                    + MESSAGE_LOCAL + "=?,"
                    + MESSAGE_MESSAGE + "=?"
                    + " WHERE " + MESSAGE_ID + "=?",
                    new String[] { chatMessage.getId(),
                            chatMessage.getSn(),
                            chatMessage.getLongitude() + "",
                            chatMessage.getLatitude() + "",
                            chatMessage.getMsgType() + "",
                            chatMessage.getEventBeginTime(),
                            chatMessage.getEventContinueTime() + "",
                            chatMessage.getSourceUrl(),
                            chatMessage.getUpdateTime(),
                            chatMessage.getRole(),
                            chatMessage.getUid(),
                            chatMessage.getIsNew() + "",
                            chatMessage.getIconId(),
                            chatMessage.getLocal() + "",
                            chatMessage.getMessage(),
                            localId } );
        }
    }

    /**
     * Rows whose local value is 0 are upserted by id, so the same message arriving twice updates
     * one row. Rows with any other local value are always inserted, even when that id already
     * exists.
     */
    public void insertMessage(ChatMessage chatMessage) {
        if (chatMessage.getLocal() == 0) {
            if (hasMessage(chatMessage.getId())) {
                sqliteDb.execSQL("UPDATE " + TABLE_MESSAGE_NAME + " SET "
                        + MESSAGE_WATCH_SN + "=?,"
                        + MESSAGE_LONGITUDE + "=?,"
                        + MESSAGE_LATITUDE + "=?,"
                        + MESSAGE_TYPE + "=?,"
                        + MESSAGE_EVENT_BEGIN_TIME + "=?,"
                        + MESSAGE_CONTINUE_TIME + "=?,"
                        + MESSAGE_AUDIO_URL + "=?,"
                        + MESSAGE_UPDATE_TIME + "=?,"
                        + MESSAGE_ROLE + "=?,"
                        + MESSAGE_UID + "=?,"
                        + MESSAGE_NEW + "=?,"
                        + MESSAGE_ICON + "=?,"
                        + MESSAGE_LOCAL + "=?,"
                        + MESSAGE_MESSAGE + "=?"
                        + " WHERE " + MESSAGE_ID + "=?",
                        new String[] { chatMessage.getSn(),
                                chatMessage.getLongitude() + "",
                                chatMessage.getLatitude() + "",
                                chatMessage.getMsgType() + "",
                                chatMessage.getEventBeginTime(),
                                chatMessage.getEventContinueTime() + "",
                                chatMessage.getSourceUrl(),
                                chatMessage.getUpdateTime(),
                                chatMessage.getRole(),
                                chatMessage.getUid(),
                                chatMessage.getIsNew() + "",
                                chatMessage.getIconId(),
                                chatMessage.getLocal() + "",
                                chatMessage.getMessage(),
                                chatMessage.getId() } );
            } else {
                // Every column of the message table except _id is set here, so the column defaults
                // for local and isnew never apply on this path.
                ContentValues cv = new ContentValues();
                cv.put(MESSAGE_ID, chatMessage.getId());
                cv.put(MESSAGE_UID, chatMessage.getUid());
                cv.put(MESSAGE_WATCH_SN, chatMessage.getSn());
                cv.put(MESSAGE_LONGITUDE, chatMessage.getLongitude());
                cv.put(MESSAGE_LATITUDE, chatMessage.getLatitude());
                cv.put(MESSAGE_TYPE, chatMessage.getMsgType());
                cv.put(MESSAGE_EVENT_BEGIN_TIME, chatMessage.getEventBeginTime());
                cv.put(MESSAGE_CONTINUE_TIME, chatMessage.getEventContinueTime());
                cv.put(MESSAGE_AUDIO_URL, chatMessage.getSourceUrl());
                cv.put(MESSAGE_UPDATE_TIME, chatMessage.getUpdateTime());
                cv.put(MESSAGE_ROLE, chatMessage.getRole());
                cv.put(MESSAGE_NEW, chatMessage.getIsNew());
                cv.put(MESSAGE_ICON, chatMessage.getIconId());
                cv.put(MESSAGE_LOCAL, chatMessage.getLocal());
                cv.put(MESSAGE_MESSAGE, chatMessage.getMessage());
                sqliteDb.insert(TABLE_MESSAGE_NAME, null, cv);
            }
        } else {
            ContentValues cv = new ContentValues();
            cv.put(MESSAGE_ID, chatMessage.getId());
            cv.put(MESSAGE_UID, chatMessage.getUid());
            cv.put(MESSAGE_WATCH_SN, chatMessage.getSn());
            cv.put(MESSAGE_LONGITUDE, chatMessage.getLongitude());
            cv.put(MESSAGE_LATITUDE, chatMessage.getLatitude());
            cv.put(MESSAGE_TYPE, chatMessage.getMsgType());
            cv.put(MESSAGE_EVENT_BEGIN_TIME, chatMessage.getEventBeginTime());
            cv.put(MESSAGE_CONTINUE_TIME, chatMessage.getEventContinueTime());
            cv.put(MESSAGE_AUDIO_URL, chatMessage.getSourceUrl());
            cv.put(MESSAGE_UPDATE_TIME, chatMessage.getUpdateTime());
            cv.put(MESSAGE_ROLE, chatMessage.getRole());
            cv.put(MESSAGE_NEW, chatMessage.getIsNew());
            cv.put(MESSAGE_ICON, chatMessage.getIconId());
            cv.put(MESSAGE_LOCAL, chatMessage.getLocal());
            cv.put(MESSAGE_MESSAGE, chatMessage.getMessage());
            sqliteDb.insert(TABLE_MESSAGE_NAME, null, cv);
        }
    }

    /**
     * Skips both the id lookup and the handle check, so calling it twice with one id stores two
     * rows, which hasMessage still reports simply as present.
     */
    public void insertMessageDirect(ChatMessage chatMessage) {
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_ID, chatMessage.getId());
        cv.put(MESSAGE_UID, chatMessage.getUid());
        cv.put(MESSAGE_WATCH_SN, chatMessage.getSn());
        cv.put(MESSAGE_LONGITUDE, chatMessage.getLongitude());
        cv.put(MESSAGE_LATITUDE, chatMessage.getLatitude());
        cv.put(MESSAGE_TYPE, chatMessage.getMsgType());
        cv.put(MESSAGE_EVENT_BEGIN_TIME, chatMessage.getEventBeginTime());
        cv.put(MESSAGE_CONTINUE_TIME, chatMessage.getEventContinueTime());
        cv.put(MESSAGE_AUDIO_URL, chatMessage.getSourceUrl());
        cv.put(MESSAGE_UPDATE_TIME, chatMessage.getUpdateTime());
        cv.put(MESSAGE_ROLE, chatMessage.getRole());
        cv.put(MESSAGE_NEW, chatMessage.getIsNew());
        cv.put(MESSAGE_ICON, chatMessage.getIconId());
        cv.put(MESSAGE_LOCAL, chatMessage.getLocal());
        cv.put(MESSAGE_MESSAGE, chatMessage.getMessage());
        sqliteDb.insert(TABLE_MESSAGE_NAME, null, cv);
    }
    

    /**
     * Not a single page: pager n returns the newest (n+1)*50 rows, newest first. Example: pager 0
     * returns up to 50 rows and pager 2 up to 150.
     */
    public List<ChatMessage> getMessages(String sn, int pager) {
        if (sqliteDb == null) {
            return null;
        }
        List<ChatMessage> mMessages = null;

        int num = (pager + 1) * 50;
        String[] args = new String[] { sn, "" + num };

        String selectSql = "SELECT * FROM " + TABLE_MESSAGE_NAME + " WHERE "
                + MESSAGE_WATCH_SN + "= ? ORDER BY "
                + MESSAGE_UPDATE_TIME + " DESC LIMIT ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);

        // The list is created before the cursor check, so a watch with no messages yields an empty
        // list; null is returned only without a handle.
        mMessages = new ArrayList<ChatMessage>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.setId(cursor.getString(cursor.getColumnIndex(MESSAGE_ID)));
                chatMessage.setSn(cursor.getString(cursor.getColumnIndex(MESSAGE_WATCH_SN)));
                chatMessage.setLongitude(cursor.getFloat(cursor.getColumnIndex(MESSAGE_LONGITUDE)));
                chatMessage.setLatitude(cursor.getFloat(cursor.getColumnIndex(MESSAGE_LATITUDE)));
                chatMessage.setMsgType(cursor.getInt(cursor.getColumnIndex(MESSAGE_TYPE)));
                chatMessage.setEventBeginTime(cursor.getString(cursor.getColumnIndex(MESSAGE_EVENT_BEGIN_TIME)));
                chatMessage.setEventContinueTime(cursor.getInt(cursor.getColumnIndex(MESSAGE_CONTINUE_TIME)));
                chatMessage.setSourceUrl(cursor.getString(cursor.getColumnIndex(MESSAGE_AUDIO_URL)));
                chatMessage.setUpdateTime(cursor.getString(cursor.getColumnIndex(MESSAGE_UPDATE_TIME)));
                chatMessage.setRole(cursor.getString(cursor.getColumnIndex(MESSAGE_ROLE)));
                chatMessage.setUid(cursor.getString(cursor.getColumnIndex(MESSAGE_UID)));
                chatMessage.setIsNew(cursor.getInt(cursor.getColumnIndex(MESSAGE_NEW)));
                chatMessage.setIconId(cursor.getString(cursor.getColumnIndex(MESSAGE_ICON)));
                chatMessage.setLocal(cursor.getInt(cursor.getColumnIndex(MESSAGE_LOCAL)));
                chatMessage.setMessage(cursor.getString(cursor.getColumnIndex(MESSAGE_MESSAGE)));
                mMessages.add(chatMessage);
            }
            cursor.close();
        }

        return mMessages;
    }



    /**
     * Keeps one concerned watch per user. Setting 1 first finds every watch of this user currently
     * flagged and clears each one by calling itself with 0, then sets the flag on sn. Example:
     * with A flagged, a call for (B, 1) sets A to 0 and then B to 1. The inner call with 0 skips
     * the query and only runs its UPDATE.
     */
    public void updateWatchConcernStatu(String sn, int isConcern) {
        if (sqliteDb == null) {
            return;
        }

        // Every write below is scoped to the user id, so without one there is no row to change.
        if (appServerManager.getUserId() == null) {
            return;
        }
        if (isConcern == 1) {
            String[] args = new String[] { "1", appServerManager.getUserId() };
            String selectSql = "SELECT * FROM " + TABLE_WATCH_NAME
                    + " WHERE " +
                    WATCH_CONCERN + "= ? AND " + WATCH_UID + "= ?"
                    + " ORDER BY "
                    + WATCH_BIND_TIME + " ";

            Cursor cursor = sqliteDb.rawQuery(selectSql, args);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    updateWatchConcernStatu(cursor.getString(cursor.getColumnIndex(WATCH_SN)), 0);
                }
                cursor.close();
            }
        }
        sqliteDb.execSQL("UPDATE " + TABLE_WATCH_NAME + " SET " + WATCH_CONCERN + "=? WHERE " + WATCH_SN + "=? AND " + WATCH_UID + "=?",
                new String[] { isConcern + "", sn, appServerManager.getUserId() });
    }

    /**
     * Changes the head icon only on the current user's row for this watch; when that row is absent
     * nothing is written.
     */
    public void updateWatchListHeadIcon(BabyInfo babyInfo) {
        if (hasWatch(babyInfo.getSn())) {
            sqliteDb.execSQL("UPDATE " + TABLE_WATCH_NAME + " SET " + WATCH_HEADICON + "=? WHERE " + WATCH_SN + "=? AND "+ WATCH_UID +"= ?",
                    new String[] { babyInfo.getHeadIcon(), babyInfo.getSn(), appServerManager.getUserId() });
        }
    }

    /**
     * Upsert keyed by sn and the current user id. The update leaves isconcern, uid and the balance
     * columns as they were. A new row takes isconcern 0 from the column default and has no balance
     * until updateWatchBalance runs. on_off is stored as 1 or 0.
     */
    public void insertWatch(WatchInfo watchInfo) {
        if (hasWatch(watchInfo.getWatchSn())) {
            sqliteDb.execSQL("UPDATE " + TABLE_WATCH_NAME + " SET "
                            + WATCH_NAME + "=?,"
                            + WATCH_PHONE + "=?,"
                            + WATCH_RELATIVE + "=?,"
                            + WATCH_BINDNUMBER + "=?,"
                            + WATCH_ROLE+ "=?,"
                            + WATCH_BIND_TIME + "=?,"
                            + WATCH_HEADICON + "=?,"
                            + WATCH_ON_OFF_VALUE + "=?"
                            + " WHERE " + WATCH_SN + "=? AND " + WATCH_UID + "=?",
                    new String[] { watchInfo.getWatchName(),
                            watchInfo.getWatchTelephone(),
                            watchInfo.getRelative(),
                            watchInfo.getBindNumber() + "",
                            watchInfo.getRole() + "",
                            watchInfo.getBindTime(),
                            watchInfo.getBabyIcon(),
                            (watchInfo.isOnOff() ? 1 : 0) + "",
                            watchInfo.getWatchSn(),
                            appServerManager.getUserId()} );
        } else {
            ContentValues cv = new ContentValues();
            cv.put(WATCH_SN, watchInfo.getWatchSn());
            cv.put(WATCH_UID, appServerManager.getUserId());
            cv.put(WATCH_NAME, watchInfo.getWatchName());
            cv.put(WATCH_PHONE, watchInfo.getWatchTelephone());
            cv.put(WATCH_RELATIVE, watchInfo.getRelative());
            cv.put(WATCH_ROLE, watchInfo.getRole());
            cv.put(WATCH_BIND_TIME, watchInfo.getBindTime());
            cv.put(WATCH_BINDNUMBER, watchInfo.getBindNumber());
            cv.put(WATCH_HEADICON, watchInfo.getBabyIcon());
            cv.put(WATCH_ON_OFF_VALUE, watchInfo.isOnOff() ? 1 : 0);
            sqliteDb.insert(TABLE_WATCH_NAME, null, cv);
        }
    }

    /**
     * The existence check is scoped to the current user, but the UPDATE matches on sn alone, so
     * the balance and its time are written to every user's row for this watch. The long time is
     * stored as text.
     */
    public void updateWatchBalance(WatchBalance balance) {
        if (hasWatch(balance.getSn())) {
            sqliteDb.execSQL("UPDATE " + TABLE_WATCH_NAME + " SET "
                            + WATCH_BALANCE_VALUE + "=?,"
                            + WATCH_BALANCE_TIME + "=?"
                    + " WHERE " + WATCH_SN + "=?",
                    new String[] { balance.getBalanceValue(),
                            balance.getTime() + "",
                            balance.getSn()} );
        }
    }

    /**
     * hasWatch already returns false without a handle, so the first check covers that case too. A
     * row that never received a balance yields a null value and a time of 0.
     */
    public WatchBalance getWatchBalance(String sn) {
        if (!hasWatch(sn)) {
            return null;
        }
        if (sqliteDb == null) {
            return null;
        }
        String[] args = new String[] { sn, appServerManager.getUserId() };

        String selectSql = "SELECT * FROM " + TABLE_WATCH_NAME
                + " WHERE " +
                WATCH_SN + "= ? AND " + WATCH_UID + "= ?"
                + " ORDER BY "
                + WATCH_BIND_TIME + " DESC";

        WatchBalance watchBalance = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                watchBalance = new WatchBalance();
                watchBalance.setBalanceValue(cursor.getString(cursor.getColumnIndex(WATCH_BALANCE_VALUE)));
                watchBalance.setTime(cursor.getLong(cursor.getColumnIndex(WATCH_BALANCE_TIME)));
                watchBalance.setSn(sn);
                break;
            }
            cursor.close();
        }

        return watchBalance;
    }

    /**
     * Scoped to the current user: a row for the same sn under another uid does not count.
     */
    public boolean hasWatch(String sn) {
        if (sqliteDb == null) {
            return false;
        }
        boolean ret = false;

        String[] args = new String[] { sn, appServerManager.getUserId() };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_WATCH_NAME + " WHERE "
                + WATCH_SN + "= ? AND " + WATCH_UID + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Removes only the current user's watch row. Baby info, status, coordinate and reminder rows
     * for the same sn stay in their tables.
     */
    public void deleteWatch(String sn) {
        if (sqliteDb == null) {
            return;
        }
        if (appServerManager.getUserId() == null) {
            return;
        }

        sqliteDb.execSQL("DELETE FROM " + TABLE_WATCH_NAME + " WHERE " + WATCH_UID
                + "= ? AND " + WATCH_SN + "= ?",
                new String[]{appServerManager.getUserId(), sn});
    }

    /**
     * Number of watch rows stored for the current user; 0 when there is no handle or no row.
     */
    public int getBindWatchNumber() {
        if (sqliteDb == null) {
            return 0;
        }
        int ret = 0;

        String[] args = new String[] { appServerManager.getUserId() };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_WATCH_NAME + " WHERE "
                + WATCH_UID + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = countNum;
                }
            }
            cursor.close();
        }

        return ret;
    }


    /**
     * Ignores uid, so it can return another user's row for the same sn. When several exist, the
     * highest bind_time in text order wins through the DESC order and the break. isconcern is not
     * read.
     */
    public WatchInfo getWatchInfoBySn(String sn) {
        if (sqliteDb == null) {
            return null;
        }

        String[] args = new String[] { sn };

        String selectSql = "SELECT * FROM " + TABLE_WATCH_NAME
                + " WHERE " +
                WATCH_SN + "= ?"
                + " ORDER BY "
                + WATCH_BIND_TIME + " DESC";

        WatchInfo watchInfo = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                watchInfo = new WatchInfo();
                watchInfo.setWatchSn(cursor.getString(cursor.getColumnIndex(WATCH_SN)));
                watchInfo.setWatchName(cursor.getString(cursor.getColumnIndex(WATCH_NAME)));
                watchInfo.setWatchTelephone(cursor.getString(cursor.getColumnIndex(WATCH_PHONE)));
                watchInfo.setRelative(cursor.getString(cursor.getColumnIndex(WATCH_RELATIVE)));
                watchInfo.setBindTime(cursor.getString(cursor.getColumnIndex(WATCH_BIND_TIME)));
                watchInfo.setBindNumber(cursor.getInt(cursor.getColumnIndex(WATCH_BINDNUMBER)));
                watchInfo.setBabyIcon(cursor.getString(cursor.getColumnIndex(WATCH_HEADICON)));
                watchInfo.setRole(cursor.getInt(cursor.getColumnIndex(WATCH_ROLE)));
                watchInfo.setOnOff(cursor.getInt(cursor.getColumnIndex(WATCH_ON_OFF_VALUE)) == 1);
                break;
            }
            cursor.close();
        }

        return watchInfo;
    }

    /**
     * Filters on sn and the current user id and does not look at isconcern; it returns that user's
     * row for the watch, or null.
     */
    public WatchInfo getConcernedWatchBySn(String sn) {
        if (sqliteDb == null) {
            return null;
        }

        String[] args = new String[] { sn, appServerManager.getUserId() };

        String selectSql = "SELECT * FROM " + TABLE_WATCH_NAME
                + " WHERE " +
                WATCH_SN + "= ? AND " + WATCH_UID + "= ?"
                + " ORDER BY "
                + WATCH_BIND_TIME + " DESC";

        WatchInfo watchInfo = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                watchInfo = new WatchInfo();
                watchInfo.setWatchSn(cursor.getString(cursor.getColumnIndex(WATCH_SN)));
                watchInfo.setWatchName(cursor.getString(cursor.getColumnIndex(WATCH_NAME)));
                watchInfo.setWatchTelephone(cursor.getString(cursor.getColumnIndex(WATCH_PHONE)));
                watchInfo.setRelative(cursor.getString(cursor.getColumnIndex(WATCH_RELATIVE)));
                watchInfo.setBindTime(cursor.getString(cursor.getColumnIndex(WATCH_BIND_TIME)));
                watchInfo.setBindNumber(cursor.getInt(cursor.getColumnIndex(WATCH_BINDNUMBER)));
                watchInfo.setBabyIcon(cursor.getString(cursor.getColumnIndex(WATCH_HEADICON)));
                watchInfo.setRole(cursor.getInt(cursor.getColumnIndex(WATCH_ROLE)));
                watchInfo.setOnOff(cursor.getInt(cursor.getColumnIndex(WATCH_ON_OFF_VALUE)) == 1);
                break;
            }
            cursor.close();
        }

        return watchInfo;
    }

    /**
     * Returns a WatchList holding an empty list when the user has no watches; it is null only
     * without a handle or cursor. This is the only watch reader that fills isConcern.
     */
    public WatchList getWatchByUid() {
        if (sqliteDb == null) {
            return null;
        }

        String[] args = new String[] { appServerManager.getUserId() };

        String selectSql = "SELECT * FROM " + TABLE_WATCH_NAME
                + " WHERE " +
                WATCH_UID + "= ?"
                + " ORDER BY "
                + WATCH_BIND_TIME + " DESC";

        WatchList watchList = null;
        List<WatchInfo> watchs = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);

        if (cursor != null) {
            watchList = new WatchList();
            watchs = new ArrayList<WatchInfo>();
            while (cursor.moveToNext()) {
                WatchInfo watchInfo = new WatchInfo();
                watchInfo.setWatchSn(cursor.getString(cursor.getColumnIndex(WATCH_SN)));
                watchInfo.setWatchName(cursor.getString(cursor.getColumnIndex(WATCH_NAME)));
                watchInfo.setWatchTelephone(cursor.getString(cursor.getColumnIndex(WATCH_PHONE)));
                watchInfo.setRelative(cursor.getString(cursor.getColumnIndex(WATCH_RELATIVE)));
                watchInfo.setBindTime(cursor.getString(cursor.getColumnIndex(WATCH_BIND_TIME)));
                watchInfo.setBindNumber(cursor.getInt(cursor.getColumnIndex(WATCH_BINDNUMBER)));
                watchInfo.setRole(cursor.getInt(cursor.getColumnIndex(WATCH_ROLE)));
                watchInfo.setIsConcern(cursor.getInt(cursor.getColumnIndex(WATCH_CONCERN)));
                watchInfo.setBabyIcon(cursor.getString(cursor.getColumnIndex(WATCH_HEADICON)));
                watchInfo.setOnOff(cursor.getInt(cursor.getColumnIndex(WATCH_ON_OFF_VALUE)) == 1);
                watchs.add(watchInfo);
            }
            watchList.setWatchs(watchs);
            cursor.close();
        }

        return watchList;
    }

    /**
     * Returns the user's flagged watch. updateWatchConcernStatu keeps it to one row; if several
     * rows were ever flagged, the highest bind_time in text order wins.
     */
    public WatchInfo getConcernedWatchByUid() {
        if (sqliteDb == null) {
            return null;
        }
        if (appServerManager.getUserId() == null) {
            return null;
        }

        String[] args = new String[] {"1", appServerManager.getUserId() };

        String selectSql = "SELECT * FROM " + TABLE_WATCH_NAME
                + " WHERE " +
                WATCH_CONCERN + "= ? AND " + WATCH_UID + "= ?"
                + " ORDER BY "
                + WATCH_BIND_TIME + " DESC";

        WatchInfo watchInfo = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                watchInfo = new WatchInfo();
                watchInfo.setWatchSn(cursor.getString(cursor.getColumnIndex(WATCH_SN)));
                watchInfo.setWatchName(cursor.getString(cursor.getColumnIndex(WATCH_NAME)));
                watchInfo.setWatchTelephone(cursor.getString(cursor.getColumnIndex(WATCH_PHONE)));
                watchInfo.setRelative(cursor.getString(cursor.getColumnIndex(WATCH_RELATIVE)));
                watchInfo.setBindTime(cursor.getString(cursor.getColumnIndex(WATCH_BIND_TIME)));
                watchInfo.setBindNumber(cursor.getInt(cursor.getColumnIndex(WATCH_BINDNUMBER)));
                watchInfo.setBabyIcon(cursor.getString(cursor.getColumnIndex(WATCH_HEADICON)));
                watchInfo.setRole(cursor.getInt(cursor.getColumnIndex(WATCH_ROLE)));
                watchInfo.setOnOff(cursor.getInt(cursor.getColumnIndex(WATCH_ON_OFF_VALUE)) == 1);
                break;
            }
            cursor.close();
        }
        return watchInfo;
    }



    /**
     * Reads the current user's profile for the watch. Height and weight come back as floats and
     * bind_number as the count stored by insertBabyInfo.
     */
    public BabyInfo getBabyInfoBySn(String sn) {
        if (sqliteDb == null) {
            return null;
        }
        BabyInfo babyInfo = null;

        String[] args = new String[] { sn , appServerManager.getUserId() };

        String selectSql = "SELECT * FROM " + TABLE_BABY_INFO_NAME
                + " WHERE " + BABY_INFO_SN + "= ? AND " + BABY_INFO_UID
                + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                babyInfo = new BabyInfo();
                babyInfo.setSn(cursor.getString(cursor.getColumnIndex(BABY_INFO_SN)));
                babyInfo.setUid(cursor.getString(cursor.getColumnIndex(BABY_INFO_UID)));
                babyInfo.setUserName(cursor.getString(cursor.getColumnIndex(BABY_INFO_USER_NAME)));
                babyInfo.setBornDate(cursor.getString(cursor.getColumnIndex(BABY_INFO_BORNDATE)));
                babyInfo.setHeadIcon(cursor.getString(cursor.getColumnIndex(BABY_INFO_HEADICON)));
                babyInfo.setRelative(cursor.getString(cursor.getColumnIndex(BABY_INFO_RELATIVE)));
                babyInfo.setSex(cursor.getInt(cursor.getColumnIndex(BABY_INFO_SEX)));
                babyInfo.setHeight(cursor.getFloat(cursor.getColumnIndex(BABY_INFO_HEIGHT)));
                babyInfo.setWeight(cursor.getFloat(cursor.getColumnIndex(BABY_INFO_WEIGHT)));
                babyInfo.setBindNumbers(cursor.getInt(cursor.getColumnIndex(BABY_INFO_BINDNUMBER)));
                babyInfo.setPhone(cursor.getString(cursor.getColumnIndex(BABY_INFO_PHONE)));
                break;
            }
            cursor.close();
        }

        return babyInfo;
    }

    /**
     * Same scoping as hasWatch: only rows under the current user id count.
     */
    public boolean hasBabyInfo(String sn) {
        if (sqliteDb == null) {
            return false;
        }
        boolean ret = false;

        String[] args = new String[] { sn, appServerManager.getUserId() };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_BABY_INFO_NAME + " WHERE "
                + BABY_INFO_SN + "= ? AND " + BABY_INFO_UID + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Writes only the icon and only when the current user already has a profile row for this
     * watch; with no row, nothing is inserted.
     */
    public void updateBabyHeadIcon(BabyInfo babyInfo) {
        if (babyInfo != null && babyInfo.getSn() != null && appServerManager.getUserId() != null) {
            if (hasBabyInfo(babyInfo.getSn())) {
                sqliteDb.execSQL("UPDATE " + TABLE_BABY_INFO_NAME + " SET " + BABY_INFO_HEADICON
                                + "=? WHERE " + BABY_INFO_SN + "=? AND "+ BABY_INFO_UID +"= ?",
                        new String[] { babyInfo.getHeadIcon(), babyInfo.getSn(), appServerManager.getUserId()});
            }
        }
    }

    /**
     * The update matches on the current user id but sets uid from babyInfo.getUid(). A different
     * uid there moves the row to that uid, and hasBabyInfo no longer finds it for the current
     * user. The insert always stores the current user id instead.
     */
    public void insertBabyInfo(BabyInfo babyInfo) {
        if (babyInfo != null && babyInfo.getSn() != null && appServerManager.getUserId() != null) {
            if (hasBabyInfo(babyInfo.getSn())) {
                sqliteDb.execSQL("UPDATE " + TABLE_BABY_INFO_NAME
                                + " SET " + BABY_INFO_UID + "=?,"
                                + BABY_INFO_USER_NAME + "=?,"
                                + BABY_INFO_HEIGHT + "=?,"
                                + BABY_INFO_WEIGHT + "=?,"
                                + BABY_INFO_BORNDATE + "=?,"
                                + BABY_INFO_SEX + "=?,"
                                + BABY_INFO_HEADICON + "=?,"
                                + BABY_INFO_RELATIVE + "=?,"
                                + BABY_INFO_BINDNUMBER + "=?,"
                                + BABY_INFO_PHONE + "=?"
                                + " WHERE " + BABY_INFO_SN + "=? AND " + BABY_INFO_UID + "= ?",
                        new String[] { babyInfo.getUid(),
                                babyInfo.getUserName(),
                                babyInfo.getHeight() + "",
                                babyInfo.getWeight() + "",
                                babyInfo.getBornDate(),
                                babyInfo.getSex() + "",
                                babyInfo.getHeadIcon(),
                                babyInfo.getRelative(),
                                babyInfo.getBindNumbers() + "",
                                babyInfo.getPhone(),
                                babyInfo.getSn(),
                                appServerManager.getUserId()});
            } else {
                ContentValues cv = new ContentValues();
                cv.put(BABY_INFO_SN, babyInfo.getSn());
                cv.put(BABY_INFO_UID, appServerManager.getUserId());
                cv.put(BABY_INFO_USER_NAME, babyInfo.getUserName());
                cv.put(BABY_INFO_BORNDATE, babyInfo.getBornDate());
                cv.put(BABY_INFO_HEADICON, babyInfo.getHeadIcon());
                cv.put(BABY_INFO_RELATIVE, babyInfo.getRelative());
                cv.put(BABY_INFO_SEX, babyInfo.getSex());
                cv.put(BABY_INFO_HEIGHT, babyInfo.getHeight());
                cv.put(BABY_INFO_WEIGHT, babyInfo.getWeight());
                cv.put(BABY_INFO_BINDNUMBER, babyInfo.getBindNumbers());
                cv.put(BABY_INFO_PHONE, babyInfo.getPhone());
                sqliteDb.insert(TABLE_BABY_INFO_NAME, null, cv);
            }
        }
    }
    /**
     * Performs the same writes as insertBabyInfo. Returns true only when a new row was inserted,
     * and false after an update or when the input, its sn or the user id is null.
     */
    public boolean insertBabyInfoReturn(BabyInfo babyInfo) {
        boolean ret = false;
        if (babyInfo != null && babyInfo.getSn() != null && appServerManager.getUserId() != null) {
            if (hasBabyInfo(babyInfo.getSn())) {
                sqliteDb.execSQL("UPDATE " + TABLE_BABY_INFO_NAME
                                + " SET " + BABY_INFO_UID + "=?,"
                                + BABY_INFO_USER_NAME + "=?,"
                                + BABY_INFO_HEIGHT + "=?,"
                                + BABY_INFO_WEIGHT + "=?,"
                                + BABY_INFO_BORNDATE + "=?,"
                                + BABY_INFO_SEX + "=?,"
                                + BABY_INFO_HEADICON + "=?,"
                                + BABY_INFO_RELATIVE + "=?,"
                                + BABY_INFO_BINDNUMBER + "=?,"
                                + BABY_INFO_PHONE + "=?"
                                + " WHERE " + BABY_INFO_SN + "=? AND " + BABY_INFO_UID + "= ?",
                        new String[] { babyInfo.getUid(),
                                babyInfo.getUserName(),
                                babyInfo.getHeight() + "",
                                babyInfo.getWeight() + "",
                                babyInfo.getBornDate(),
                                babyInfo.getSex() + "",
                                babyInfo.getHeadIcon(),
                                babyInfo.getRelative(),
                                babyInfo.getBindNumbers() + "",
                                babyInfo.getPhone(),
                                babyInfo.getSn(),
                                appServerManager.getUserId()});
            } else {
                ContentValues cv = new ContentValues();
                cv.put(BABY_INFO_SN, babyInfo.getSn());
                cv.put(BABY_INFO_UID, appServerManager.getUserId());
                cv.put(BABY_INFO_USER_NAME, babyInfo.getUserName());
                cv.put(BABY_INFO_BORNDATE, babyInfo.getBornDate());
                cv.put(BABY_INFO_HEADICON, babyInfo.getHeadIcon());
                cv.put(BABY_INFO_RELATIVE, babyInfo.getRelative());
                cv.put(BABY_INFO_SEX, babyInfo.getSex());
                cv.put(BABY_INFO_HEIGHT, babyInfo.getHeight());
                cv.put(BABY_INFO_WEIGHT, babyInfo.getWeight());
                cv.put(BABY_INFO_BINDNUMBER, babyInfo.getBindNumbers());
                cv.put(BABY_INFO_PHONE, babyInfo.getPhone());
                sqliteDb.insert(TABLE_BABY_INFO_NAME, null, cv);
                ret = true;
            }
        }
        return ret;
    }



    /**
     * One status row per sn, shared across users. Returns null when the watch has never had a
     * status stored.
     */
    public WatchStatesInfo getWatchStatesBySn(String sn) {
        if (sqliteDb == null) {
            return null;
        }

        String selectSql = "SELECT * FROM " + TABLE_WATCH_STATES_NAME
                + " WHERE " + WATCH_STATES_SN + "= ?";

        WatchStatesInfo watchStatesInfo = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, new String[] {sn});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                watchStatesInfo = new WatchStatesInfo();
                watchStatesInfo.setSn(cursor.getString(cursor.getColumnIndex(WATCH_STATES_SN)));
                watchStatesInfo.setUpdateTime(cursor.getString(cursor.getColumnIndex(WATCH_STATES_UPDATETIME)));
                watchStatesInfo.setBluetoothState(cursor.getInt(cursor.getColumnIndex(WATCH_STATES_BLUETOOTH_STATE)));
                watchStatesInfo.setDistanceSensor(cursor.getInt(cursor.getColumnIndex(WATCH_STATES_DISTANCE_SENSOR)));
                watchStatesInfo.setGpsWorkMode(cursor.getInt(cursor.getColumnIndex(WATCH_STATES_GPSWORKMODE)));
                watchStatesInfo.setPower(cursor.getInt(cursor.getColumnIndex(WATCH_STATES_POWER)));
                watchStatesInfo.setRssi(cursor.getInt(cursor.getColumnIndex(WATCH_STATES_RSSI)));
                watchStatesInfo.setWorkMode(cursor.getInt(cursor.getColumnIndex(WATCH_STATES_WORKMODE)));
                watchStatesInfo.setSportSensor(cursor.getInt(cursor.getColumnIndex(WATCH_STATES_SPORT_SENSOR)));
                break;
            }
            cursor.close();
        }

        return watchStatesInfo;
    }

    /**
     * Matches on sn only, consistent with insertWatchStatesInfo keeping one row per watch.
     */
    public boolean hasWatchStatesInfo(String sn) {
        if (sqliteDb == null) {
            return false;
        }
        boolean ret = false;

        String[] args = new String[] { sn };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_WATCH_STATES_NAME + " WHERE "
                + WATCH_STATES_SN + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Upsert keyed by sn. The update replaces every status column and the update time, so any
     * field left at its Java default in watchStates overwrites the stored value.
     */
    public void insertWatchStatesInfo(WatchStatesInfo watchStates) {
        if (hasWatchStatesInfo(watchStates.getSn())) {
            sqliteDb.execSQL("UPDATE " + TABLE_WATCH_STATES_NAME
                            + " SET " + WATCH_STATES_GPSWORKMODE + "=?,"
                            + WATCH_STATES_WORKMODE + "=?,"
                            + WATCH_STATES_BLUETOOTH_STATE + "=?,"
                            + WATCH_STATES_DISTANCE_SENSOR + "=?,"
                            + WATCH_STATES_POWER + "=?,"
                            + WATCH_STATES_RSSI + "=?,"
                            + WATCH_STATES_UPDATETIME + "=?,"
                            + WATCH_STATES_SPORT_SENSOR + "=?"
                            + " WHERE " + WATCH_STATES_SN + "=?",
                    new String[] { watchStates.getGpsWorkMode() + "",
                            watchStates.getWorkMode() + "",
                            watchStates.getBluetoothState() + "",
                            watchStates.getDistanceSensor() + "",
                            watchStates.getPower() + "",
                            watchStates.getRssi() + "",
                            watchStates.getUpdateTime(),
                            watchStates.getSportSensor() + "",
                            watchStates.getSn()});
        } else {
            ContentValues cv = new ContentValues();
            cv.put(WATCH_STATES_SN, watchStates.getSn());
            cv.put(WATCH_STATES_GPSWORKMODE, watchStates.getGpsWorkMode());
            cv.put(WATCH_STATES_WORKMODE, watchStates.getWorkMode());
            cv.put(WATCH_STATES_BLUETOOTH_STATE, watchStates.getBluetoothState());
            cv.put(WATCH_STATES_DISTANCE_SENSOR, watchStates.getDistanceSensor());
            cv.put(WATCH_STATES_POWER, watchStates.getPower());
            cv.put(WATCH_STATES_RSSI, watchStates.getRssi());
            cv.put(WATCH_STATES_UPDATETIME, watchStates.getUpdateTime());
            cv.put(WATCH_STATES_SPORT_SENSOR, watchStates.getSportSensor());
            sqliteDb.insert(TABLE_WATCH_STATES_NAME, null, cv);
        }
    }


    /**
     * Returns the single stored position for the watch, or null before the first
     * insertCoordinateInfo.
     */
    public CoordinateInfo getCoordinateInfoBySn(String sn) {
        if (sqliteDb == null) {
            return null;
        }

        String selectSql = "SELECT * FROM " + TABLE_COORDINATE_NAME
                + " WHERE " + COORDINATE_SN + "= ?";

        CoordinateInfo coordinateInfo = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, new String[] { sn });
        if (cursor != null) {
            while (cursor.moveToNext()) {
                coordinateInfo = new CoordinateInfo();
                coordinateInfo.setSn(cursor.getString(cursor.getColumnIndex(COORDINATE_SN)));
                coordinateInfo.setUpdateTime(cursor.getString(cursor.getColumnIndex(COORDINATE_UPDATETIME)));
                coordinateInfo.setDirection(cursor.getInt(cursor.getColumnIndex(COORDINATE_DIRECTION)));
                coordinateInfo.setLatitude(cursor.getFloat(cursor.getColumnIndex(COORDINATE_LATITUDE)));
                coordinateInfo.setLongitude(cursor.getFloat(cursor.getColumnIndex(COORDINATE_LONGITUDE)));
                coordinateInfo.setType(cursor.getInt(cursor.getColumnIndex(COORDINATE_TYPE)));
                break;
            }
            cursor.close();
        }

        return coordinateInfo;
    }
    
    /**
     * Matches on sn only, so one coordinate row per watch is kept.
     */
    public boolean hasCoordinateInfo(String sn) {
        if (sqliteDb == null) {
            return false;
        }

        boolean ret = false;

        String[] args = new String[] { sn };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_COORDINATE_NAME + " WHERE "
                + COORDINATE_SN + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }
    
    /**
     * All errors are printed and swallowed, including a null coordinateInfo, because the first
     * dereference happens inside the try. Callers cannot tell whether the write took place.
     */
    public void insertCoordinateInfo(CoordinateInfo coordinateInfo) {
        try {
            if (hasCoordinateInfo(coordinateInfo.getSn())) {
                sqliteDb.execSQL("UPDATE " + TABLE_COORDINATE_NAME
                        + " SET " + COORDINATE_LONGITUDE + "=?,"
                        + COORDINATE_LATITUDE + "=?,"
                        + COORDINATE_DIRECTION + "=?,"
                        + COORDINATE_UPDATETIME + "=?,"
                        + COORDINATE_TYPE + "=?"
                        + " WHERE " + COORDINATE_SN + "=?",
                        new String[] { coordinateInfo.getLongitude() + "",
                                coordinateInfo.getLatitude() + "",
                                coordinateInfo.getDirection() + "",
                                coordinateInfo.getUpdateTime(),
                                coordinateInfo.getType() + "",
                                coordinateInfo.getSn()});
            } else {
                ContentValues cv = new ContentValues();
                cv.put(COORDINATE_SN, coordinateInfo.getSn());
                cv.put(COORDINATE_LONGITUDE, coordinateInfo.getLongitude());
                cv.put(COORDINATE_LATITUDE, coordinateInfo.getLatitude());
                cv.put(COORDINATE_DIRECTION, coordinateInfo.getDirection());
                cv.put(COORDINATE_UPDATETIME, coordinateInfo.getUpdateTime());
                cv.put(COORDINATE_TYPE, coordinateInfo.getType());
                sqliteDb.insert(TABLE_COORDINATE_NAME, null, cv);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Synchronized on this instance, as are the other reminder and security methods marked so. The
     * check and write inside insertRemindTask therefore cannot interleave with another
     * synchronized call. getRemindCount, the reminder list readers and deleteRemindTask are not
     * synchronized.
     */
    public synchronized boolean hasRemindTask(String id) {
        if (sqliteDb == null) {
            return false;
        }

        boolean ret = false;

        String[] args = new String[] { id };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_REMINDED_TASK_NAME + " WHERE "
                + REMINDED_TASK_ID + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Requires a user id but matches on the task id alone. Setting lunch to 1 makes the task
     * appear in getRemindItemsByType(int).
     */
    public synchronized void updateRemindTaskLunchStatu(String remindTaskId, int lunch) {
        if (sqliteDb == null) {
            return ;
        }

        if (appServerManager.getUserId() == null) {
            return;
        }
        sqliteDb.execSQL("UPDATE " + TABLE_REMINDED_TASK_NAME + " SET " + REMINDED_TASK_LUNCH + "=? WHERE "
                + REMINDED_TASK_ID + "=?",
                new String[] { lunch + "", remindTaskId });
    }

    /**
     * Returns the first row carrying this id, or null; lunch is included so callers can see its
     * current state.
     */
    public synchronized RemindTaskItem getRemindTaskItemById(String remindTaskId) {
        if (sqliteDb == null) {
            return null;
        }
        RemindTaskItem remindTaskItem = null;

        String[] args = new String[] { remindTaskId };

        String selectSql = "SELECT * FROM " + TABLE_REMINDED_TASK_NAME + " WHERE " + REMINDED_TASK_ID + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                remindTaskItem = new RemindTaskItem();
                remindTaskItem.setSn(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_SN)));
                remindTaskItem.setDeviceName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_DEVICE_NAME)));
                remindTaskItem.setId(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_ID)));
                remindTaskItem.setUid(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_UID)));
                remindTaskItem.setTime(cursor.getLong(cursor.getColumnIndex(REMINDED_TASK_REMIND_TIME)));
                remindTaskItem.setRemindName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_REMIND_NAME)));
                remindTaskItem.setRemindTopic(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_TOPIC)));
                remindTaskItem.setRepeatMode(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REPEAT_MODE)));
                remindTaskItem.setType(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REMIND_TYPE)));
                remindTaskItem.setLunch(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_LUNCH)));
                break;
            }
            cursor.close();
        }

        return remindTaskItem;
    }

    /**
     * Upsert keyed by the task id. The update leaves lunch unchanged. A new row starts with lunch
     * 0 from the column default, so it stays out of getRemindItemsByType(int) until
     * updateRemindTaskLunchStatu sets 1.
     */
    public synchronized void insertRemindTask(RemindTaskItem remindTask) {
        if (hasRemindTask(remindTask.getId())) {
            sqliteDb.execSQL("UPDATE " + TABLE_REMINDED_TASK_NAME
                            + " SET " + REMINDED_TASK_SN + "=?,"
                            + REMINDED_TASK_DEVICE_NAME + "=?,"
                            + REMINDED_TASK_UID + "=?,"
                            + REMINDED_TASK_ID + "=?,"
                            + REMINDED_TASK_REMIND_TIME + "=?,"
                            + REMINDED_TASK_REMIND_NAME + "=?,"
                            + REMINDED_TASK_TOPIC + "=?,"
                            + REMINDED_TASK_REPEAT_MODE + "=?,"
                            + REMINDED_TASK_REMIND_TYPE + "=?"
                            + " WHERE " + REMINDED_TASK_ID + "=?",
                    new String[] { remindTask.getSn(),
                            remindTask.getDeviceName(),
                            remindTask.getUid(),
                            remindTask.getId(),
                            remindTask.getTime() + "",
                            remindTask.getRemindName(),
                            remindTask.getRemindTopic(),
                            remindTask.getRepeatMode() + "",
                            remindTask.getType() + "",
                            remindTask.getId()});
        } else {
            ContentValues cv = new ContentValues();
            cv.put(REMINDED_TASK_SN, remindTask.getSn());
            cv.put(REMINDED_TASK_DEVICE_NAME, remindTask.getDeviceName());
            cv.put(REMINDED_TASK_UID, remindTask.getUid());
            cv.put(REMINDED_TASK_ID, remindTask.getId());
            cv.put(REMINDED_TASK_REMIND_TIME, remindTask.getTime());
            cv.put(REMINDED_TASK_REMIND_NAME, remindTask.getRemindName());
            cv.put(REMINDED_TASK_TOPIC, remindTask.getRemindTopic());
            cv.put(REMINDED_TASK_REPEAT_MODE, remindTask.getRepeatMode());
            cv.put(REMINDED_TASK_REMIND_TYPE, remindTask.getType());
            sqliteDb.insert(TABLE_REMINDED_TASK_NAME, null, cv);
        }
    }

    /**
     * Counts reminders of one type for one watch; the type is bound as a string and compared
     * against the integer column.
     */
    public int getRemindCount(String sn, int type) {
        if (sqliteDb == null) {
            return 0;
        }
        int ret = 0;

        String[] args = new String[] { sn, type + ""};

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_REMINDED_TASK_NAME + " WHERE "
                + REMINDED_TASK_SN + "= ?"
                + " AND "+ REMINDED_TASK_REMIND_TYPE + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = countNum;
                } else {
                    ret = 0;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Returns every reminder of the watch in table order, as an empty list when there are none,
     * and null only without a handle.
     */
    public List<RemindTaskItem> getRemindItemsBySn(String sn) {
        if (sqliteDb == null) {
            return null;
        }

        List<RemindTaskItem> remindTaskList = null;

        String[] args = new String[] { sn };

        String selectSql = "SELECT * FROM " + TABLE_REMINDED_TASK_NAME
                + " WHERE " + REMINDED_TASK_SN + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            remindTaskList = new ArrayList<RemindTaskItem>();
            while (cursor.moveToNext()) {
                RemindTaskItem remindTaskItem = new RemindTaskItem();
                remindTaskItem.setSn(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_SN)));
                remindTaskItem.setDeviceName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_DEVICE_NAME)));
                remindTaskItem.setId(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_ID)));
                remindTaskItem.setUid(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_UID)));
                remindTaskItem.setTime(cursor.getLong(cursor.getColumnIndex(REMINDED_TASK_REMIND_TIME)));
                remindTaskItem.setRemindName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_REMIND_NAME)));
                remindTaskItem.setRemindTopic(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_TOPIC)));
                remindTaskItem.setRepeatMode(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REPEAT_MODE)));
                remindTaskItem.setType(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REMIND_TYPE)));
                remindTaskItem.setLunch(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_LUNCH)));
                remindTaskList.add(remindTaskItem);
            }
            cursor.close();
        }

        return remindTaskList;
    }

    /**
     * Same as getRemindItemsBySn but also filtered by type. Example: sn X with two type-1 and one
     * type-2 reminder returns two items for type 1.
     */
    public List<RemindTaskItem> getRemindItemsByType(String sn, int type) {
        if (sqliteDb == null) {
            return null;
        }

        List<RemindTaskItem> remindTaskList = null;

        String[] args = new String[] { sn, "" + type };

        String selectSql = "SELECT * FROM " + TABLE_REMINDED_TASK_NAME
                + " WHERE " + REMINDED_TASK_SN + "= ? AND "
                + REMINDED_TASK_REMIND_TYPE + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            remindTaskList = new ArrayList<RemindTaskItem>();
            while (cursor.moveToNext()) {
                RemindTaskItem remindTaskItem = new RemindTaskItem();
                remindTaskItem.setSn(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_SN)));
                remindTaskItem.setDeviceName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_DEVICE_NAME)));
                remindTaskItem.setId(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_ID)));
                remindTaskItem.setUid(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_UID)));
                remindTaskItem.setTime(cursor.getLong(cursor.getColumnIndex(REMINDED_TASK_REMIND_TIME)));
                remindTaskItem.setRemindName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_REMIND_NAME)));
                remindTaskItem.setRemindTopic(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_TOPIC)));
                remindTaskItem.setRepeatMode(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REPEAT_MODE)));
                remindTaskItem.setType(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REMIND_TYPE)));
                remindTaskItem.setLunch(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_LUNCH)));
                remindTaskList.add(remindTaskItem);
            }
            cursor.close();
        }

        return remindTaskList;
    }

    /**
     * Spans all watches and returns only tasks whose lunch flag is 1 and whose type matches; new
     * tasks are left out until their flag is set.
     */
    public List<RemindTaskItem> getRemindItemsByType(int type) {
        if (sqliteDb == null) {
            return null;
        }

        List<RemindTaskItem> remindTaskList = null;

        String[] args = new String[] { "1", "" + type };

        String selectSql = "SELECT * FROM " + TABLE_REMINDED_TASK_NAME
                + " WHERE " + REMINDED_TASK_LUNCH + "= ? AND "
                + REMINDED_TASK_REMIND_TYPE + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            remindTaskList = new ArrayList<RemindTaskItem>();
            while (cursor.moveToNext()) {
                RemindTaskItem remindTaskItem = new RemindTaskItem();
                remindTaskItem.setSn(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_SN)));
                remindTaskItem.setDeviceName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_DEVICE_NAME)));
                remindTaskItem.setId(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_ID)));
                remindTaskItem.setUid(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_UID)));
                remindTaskItem.setTime(cursor.getLong(cursor.getColumnIndex(REMINDED_TASK_REMIND_TIME)));
                remindTaskItem.setRemindName(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_REMIND_NAME)));
                remindTaskItem.setRemindTopic(cursor.getString(cursor.getColumnIndex(REMINDED_TASK_TOPIC)));
                remindTaskItem.setRepeatMode(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REPEAT_MODE)));
                remindTaskItem.setType(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_REMIND_TYPE)));
                remindTaskItem.setLunch(cursor.getInt(cursor.getColumnIndex(REMINDED_TASK_LUNCH)));
                remindTaskList.add(remindTaskItem);
            }
            cursor.close();
        }

        return remindTaskList;
    }

    /**
     * Requires a user id but deletes by task id alone, so the row goes whichever user stored it.
     */
    public void deleteRemindTask(String id) {
        if (sqliteDb == null) {
            return;
        }
        if (appServerManager.getUserId() == null) {
            return;
        }

        sqliteDb.execSQL("DELETE FROM " + TABLE_REMINDED_TASK_NAME + " WHERE " + REMINDED_TASK_ID
                + "= ?",
                new String[]{ id});
    }



    /**
     * True when any row carries this token; only this table's token column is checked.
     */
    public synchronized boolean hasSecurityItem(String token) {
        if (sqliteDb == null) {
            return false;
        }
        boolean ret = false;

        String[] args = new String[] { token };

        String selectSql = "SELECT count(*) AS countNum FROM " + TABLE_SECURITY_NAME + " WHERE "
                + SECURITY_TOKEN + "= ?";

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
                if (countNum > 0) {
                    ret = true;
                } else {
                    ret = false;
                }

                break;
            }
            cursor.close();
        }

        return ret;
    }

    /**
     * Upsert keyed by token. On update all three key strings are replaced, so passing null for one
     * clears that column.
     */
    public synchronized void insertSecurityItem(SecurityItem securityItem) {
        if (hasSecurityItem(securityItem.getToken())) {
            sqliteDb.execSQL("UPDATE " + TABLE_SECURITY_NAME
                            + " SET " + SECURITY_SERVER_RSA_PUBLIC_KEY + "=?,"
                            + SECURITY_CLIENT_RSA_PRIVATE_KEY + "=?,"
                            + SECURITY_CLIENT_RSA_PUBLIC_KEY + "=?"
                            + " WHERE " + SECURITY_TOKEN + "=?",
                    new String[] { securityItem.getServerPlKey(),
                            securityItem.getClientPvKey(),
                            securityItem.getClientPlKey(),
                            securityItem.getToken()});
        } else {
            ContentValues cv = new ContentValues();
            cv.put(SECURITY_TOKEN, securityItem.getToken());
            cv.put(SECURITY_SERVER_RSA_PUBLIC_KEY, securityItem.getServerPlKey());
            cv.put(SECURITY_CLIENT_RSA_PRIVATE_KEY, securityItem.getClientPvKey());
            cv.put(SECURITY_CLIENT_RSA_PUBLIC_KEY, securityItem.getClientPlKey());
            sqliteDb.insert(TABLE_SECURITY_NAME, null, cv);
        }
    }

    /**
     * Returns null when no row has this token; otherwise the first matching row's token and three
     * key strings.
     */
    public synchronized SecurityItem getSecurityItemByToken(String token) {
        if (sqliteDb == null) {
            return null;
        }

        String[] args = new String[] { token };

        String selectSql = "SELECT * FROM " + TABLE_SECURITY_NAME
                + " WHERE " + SECURITY_TOKEN + "= ?";

        SecurityItem securityItem = null;

        Cursor cursor = sqliteDb.rawQuery(selectSql, args);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                securityItem = new SecurityItem();
                securityItem.setToken(cursor.getString(cursor.getColumnIndex(SECURITY_TOKEN)));
                securityItem.setClientPlKey(cursor.getString(cursor.getColumnIndex(SECURITY_CLIENT_RSA_PUBLIC_KEY)));
                securityItem.setClientPvKey(cursor.getString(cursor.getColumnIndex(SECURITY_CLIENT_RSA_PRIVATE_KEY)));
                securityItem.setServerPlKey(cursor.getString(cursor.getColumnIndex(SECURITY_SERVER_RSA_PUBLIC_KEY)));
                break;
            }
            cursor.close();
        }
        return securityItem;
    }
}
