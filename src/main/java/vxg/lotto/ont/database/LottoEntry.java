/*
 * Holds the table and column names shared by DbHelper's schema strings. BaseColumns supplies _ID,
 * the "_id" key column.
 */
package vxg.lotto.ont.database;

import android.provider.BaseColumns;

abstract class LottoEntry implements BaseColumns {

    public static final String DRAW_TABLE_NAME = "draw";

    // Draw table columns
    public static final String COLUMN_NAME_TYPE = "ticket_type";
    public static final String COLUMN_NAME_DATE = "ticket_date";
    public static final String COLUMN_NAME_PRIZE = "ticket_prize";
    /**
     * Reused as the numbers column in several tables, so renaming it changes each of their
     * schemas.
     */
    public static final String COLUMN_NAME_NUMBERS = "ticket_numbers";
    public static final String COLUMN_NAME_BONUS_NUMBERS = "ticket_bonus";
    public static final String COLUMN_NAME_TICKET_JACKPOT = "ticket_jackpot";

    // Ticket table columns
    public static final String TICKET_TABLE_NAME = "ticket";
    /**
     * Links rows to a draw in the ticket, winning and mm_winning tables, and its value is the same
     * text as DRAW_TABLE_NAME.
     */
    public static final String COLUMN_NAME_TICKET_DRAW = "draw";
    public static final String COLUMN_NAME_HASH = "ticket_hash";

    // Line table columns
    public static final String LINE_TABLE_NAME = "line";
    /**
     * Line table column linking a line to its ticket, with the same text as TICKET_TABLE_NAME.
     */
    public static final String COLUMN_NAME_TICKET = "ticket";

    // Winning table columns
    public static final String WINNING_TABLE_NAME = "winning";
    public static final String COLUMN_NAME_MATCH = "match";
    public static final String COLUMN_NAME_BONUS = "bonus";
    public static final String COLUMN_NAME_AMOUNT = "amount";

    // MaxMillions winning table columns
    public static final String MAXMILLIONS_WINNING_TABLE_NAME = "mm_winning";

    public static final String MAXMILLIONS_DRAW_TABLE_NAME = "maxmillions";

}
