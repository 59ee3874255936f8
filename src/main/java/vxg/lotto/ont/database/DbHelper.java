/*
 * Creates and upgrades the app's SQLite file Lotto.db through SQLiteOpenHelper. Table schemas are
 * built as string constants from the names in LottoEntry, and onCreate runs five of them on a
 * fresh install, creating the draw, ticket, line, winning and mm_winning tables. When an installed
 * database has a lower version than DATABASE_VERSION, SQLiteOpenHelper calls onUpgrade, which adds
 * only the mm_winning table and only when moving from version 2 to 3.
 */
package vxg.lotto.ont.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * The leading space lets a column name and its type join directly, e.g. "ticket_type" +
     * INT_TYPE gives "ticket_type INTEGER".
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    private static final String SQL_CREATE_DRAW_TABLE =
            "CREATE TABLE " + LottoEntry.DRAW_TABLE_NAME + " (" +
                    LottoEntry._ID + " INTEGER PRIMARY KEY," +
                    LottoEntry.COLUMN_NAME_TYPE + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_DATE + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_PRIZE  + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_NUMBERS + TEXT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_BONUS_NUMBERS + TEXT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_TICKET_JACKPOT + INT_TYPE +
                    ")";

    private static final String SQL_CREATE_TICKET_TABLE =
            "CREATE TABLE " + LottoEntry.TICKET_TABLE_NAME + " (" +
                    LottoEntry._ID + " INTEGER PRIMARY KEY," +
                    LottoEntry.COLUMN_NAME_TICKET_DRAW + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_HASH + TEXT_TYPE +
                    ")";

    private static final String SQL_CREATE_LINE_TABLE =
            "CREATE TABLE " + LottoEntry.LINE_TABLE_NAME + " (" +
                    LottoEntry._ID + " INTEGER PRIMARY KEY," +
                    LottoEntry.COLUMN_NAME_TICKET + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_NUMBERS + TEXT_TYPE +
                    ")";

    /**
     * The composite key allows one row per draw, match count and bonus count, so inserting the
     * same triple again violates the key.
     */
    private static final String SQL_CREATE_WINNING_TABLE =
            "CREATE TABLE " + LottoEntry.WINNING_TABLE_NAME + " (" +
                    LottoEntry.COLUMN_NAME_TICKET_DRAW + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_MATCH + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_BONUS + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_AMOUNT + INT_TYPE + COMMA_SEP +
                    "PRIMARY KEY (" + LottoEntry.COLUMN_NAME_TICKET_DRAW + COMMA_SEP + LottoEntry.COLUMN_NAME_MATCH + COMMA_SEP + LottoEntry.COLUMN_NAME_BONUS + ")" +
            ")";
    /**
     * Has no primary key, so the same draw can hold any number of rows, one per prize line.
     */
    private static final String SQL_CREATE_MAXMILLIONS_WINNING_TABLE =
            "CREATE TABLE " + LottoEntry.MAXMILLIONS_WINNING_TABLE_NAME + " (" +
                    LottoEntry.COLUMN_NAME_TICKET_DRAW + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_AMOUNT + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_NUMBERS + TEXT_TYPE +
                    ")";

    private static final String SQL_CREATE_MAXMILLIONS_DRAW_TABLE =
            "CREATE TABLE " + LottoEntry.MAXMILLIONS_DRAW_TABLE_NAME + " (" +
                    LottoEntry._ID + " INTEGER PRIMARY KEY," +
                    LottoEntry.COLUMN_NAME_TICKET_DRAW + INT_TYPE + COMMA_SEP +
                    LottoEntry.COLUMN_NAME_NUMBERS + TEXT_TYPE +
                    ")";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, so onUpgrade must
     * then handle the new step.
     */
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "Lotto.db";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_DRAW_TABLE);
        db.execSQL(SQL_CREATE_TICKET_TABLE);
        db.execSQL(SQL_CREATE_LINE_TABLE);
        db.execSQL(SQL_CREATE_WINNING_TABLE);
        db.execSQL(SQL_CREATE_MAXMILLIONS_WINNING_TABLE);
    }
    /**
     * Any other version pair, such as 1 to 3, runs nothing and leaves the existing tables as they
     * are.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if ((oldVersion == 2) && (newVersion == DATABASE_VERSION)) {
            db.execSQL(SQL_CREATE_MAXMILLIONS_WINNING_TABLE);
        }
    }
}
