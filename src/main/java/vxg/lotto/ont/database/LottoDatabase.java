/*
 * Wraps the app's SQLite store of lottery draws, scanned tickets, their lines and two prize tables
 * behind typed load, create, update and delete methods. A caller constructs it, calls open() to
 * get the writable handle, and calls close() when done. Most methods test that handle through
 * checkDB() and return null when it is missing; the methods without that check dereference it
 * directly. Rows link by id: tickets point to a draw, lines to a ticket, and winning and
 * mm_winning rows to a draw, so setDrawings keeps draw ids stable when it refreshes results.
 * Scanned tickets are recognised within a draw by the hash of their first line.
 */
package vxg.lotto.ont.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import vxg.lotto.ont.LottoHelper;
import vxg.lotto.ont.data.Draw;
import vxg.lotto.ont.data.Line;
import vxg.lotto.ont.data.Lottery;
import vxg.lotto.ont.data.LottoMaxLottery;
import vxg.lotto.ont.data.LottoMaxWinning;
import vxg.lotto.ont.data.ScannedDraw;
import vxg.lotto.ont.data.Ticket;
import vxg.lotto.ont.data.Winning;

public class LottoDatabase {
    /**
     * Set to the application context in the constructor, so this object does not keep a
     * shorter-lived context such as an activity alive.
     */
    Context context;
    DbHelper dbHelper;
    /**
     * Stays null until open() or getMaxDrawDate() assigns it; checkDB() tests only this field.
     */
    SQLiteDatabase db;

    public LottoDatabase(Context context) {
        this.context = context.getApplicationContext();
        this.dbHelper = new DbHelper(this.context);
    }

    /**
     * Returns this so construction and opening can be chained; it must run before the query
     * methods, most of which otherwise log an error and return null.
     */
    public LottoDatabase open() {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes through the helper, which closes the handle it gave out; the db field is not cleared,
     * so checkDB() still reports true afterwards.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Loads every draw row, newest ticket_date first, or returns null when the database has not
     * been opened. Numbers and bonus are split on single spaces here rather than converted through
     * LottoHelper, so "5 12 33" becomes [5, 12, 33]; a NULL column leaves that array on the Draw
     * as the constructor set it.
     */
    public List<Draw> getDraws() {
        List<Draw> draws = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetDraws. Can't execute task");
        } else {
            draws = new ArrayList<Draw>();
            // Select All Query
            String selectQuery = "SELECT * FROM draw ORDER BY " + LottoEntry.COLUMN_NAME_DATE + " DESC";

            Cursor cursor = db.rawQuery(selectQuery, null);

            // looping through all rows and adding to list
            if (cursor.moveToFirst()) {
                do {
                    Draw dr = new Draw(
                            cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                            cursor.getInt(cursor.getColumnIndexOrThrow("ticket_type")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("ticket_date"))
                    );
                    String str_numbers = cursor.getString(cursor.getColumnIndexOrThrow("ticket_numbers"));
                    if (str_numbers != null) {
                        String[] str_arr = str_numbers.split(" ");
                        dr.numbers = getNumbersFromStringArray(str_arr);
                    }
                    String str_bonus = cursor.getString(cursor.getColumnIndexOrThrow("ticket_bonus"));
                    if (str_bonus != null) {
                        String[] str_arr = str_bonus.split(" ");
                        dr.bonus = getNumbersFromStringArray(str_arr);
                    }

                    // Adding draw to list
                    draws.add(dr);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // return all draws
        return draws;
    }

    /**
     * Returns the ticket headers of one draw, highest id first, without their lines; each ticket
     * gets the passed Draw object rather than a reloaded copy, and only its id and hash are read
     * from the row.
     */
    public List<Ticket> getTicketsByDraw(Draw draw) {
        List<Ticket> tickets = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetTicketsByDraw. Can't execute task");
        } else {
            tickets = new ArrayList<>();
            String selectQuery = "SELECT * FROM ticket WHERE draw=" + draw.id + " ORDER BY _id DESC";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    // get ticket
                    Ticket ticket = new Ticket(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
                    ticket.draw = draw;
                    ticket.hashCode = cursor.getInt(cursor.getColumnIndexOrThrow("ticket_hash"));
                    // Adding Ticket to list
                    tickets.add(ticket);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return tickets;
    }

    /**
     * Same as getTicketsByDraw but in the table's own order and with lines filled in, which costs
     * one extra line query per ticket.
     */
    public List<Ticket> getTicketsAndLinesByDraw(Draw draw) {
        List<Ticket> tickets = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetTicketsAndLinesByDraw. Can't execute task");
        } else {
            tickets = new ArrayList<Ticket>();
            String selectQuery = "SELECT * FROM ticket WHERE draw=" + draw.id;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    // get ticket
                    Ticket ticket = new Ticket(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
                    ticket.draw = draw;
                    ticket.hashCode = cursor.getInt(cursor.getColumnIndexOrThrow("ticket_hash"));
                    // get lines
                    ticket.lines = getLinesByTicket(ticket);
                    // Adding Ticket to list
                    tickets.add(ticket);
                } while (cursor.moveToNext());

                cursor.close();
            } else {
                cursor.close();
            }
        }
        return tickets;
    }

    /**
     * Builds a fully populated ticket: its draw row, that draw's regular and second-prize winning
     * lists, its hash and its lines. Returns null both when the database is closed and when no
     * ticket has this id.
     */
    public Ticket getTicket(long ticketId) {
        Ticket ticket = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetTicket. Can't execute task");
        } else {
            ticket = new Ticket(ticketId);
            String selectQuery = "SELECT * FROM ticket WHERE _id=" + ticketId;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                // The draw is looked up by the foreign key stored on the ticket row, and both
                // winning lists below are attached to that loaded object.
                ticket.draw = getDrawById(cursor.getLong(
                        cursor.getColumnIndexOrThrow("draw"))
                );
                ticket.draw.winnings = getWinnings(ticket.draw);
                ticket.draw.mm_winnings = getMaxmillionsWinnings(ticket.draw);
                ticket.hashCode = cursor.getInt(cursor.getColumnIndexOrThrow("ticket_hash"));
                ticket.lines = getLinesByTicket(ticket);
            } else {
                ticket = null;
            }
            cursor.close();
        }

        return ticket;
    }

    /**
     * Loads the lines of one ticket, each pointing back at the given Ticket object; the stored
     * number text is turned into an int array by LottoHelper.
     */
    public List<Line> getLinesByTicket(Ticket ticket) {
        List<Line> lines = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetLinesByTicket. Can't execute task");
        } else {
            lines = new ArrayList<>();
            String selectQuery = "SELECT * FROM line WHERE ticket=" + ticket.id;
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    // get line
                    Line line = new Line(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
                    line.ticket = ticket;
                    String str_numbers = cursor.getString(
                            cursor.getColumnIndexOrThrow("ticket_numbers")
                    );
                    line.numbers = LottoHelper.convertStringToNumbers(str_numbers);
                    // Adding Line to list
                    lines.add(line);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return lines;
    }

    /**
     * Reads one draw by primary key with its numbers and bonus but without winnings; returns null
     * when no row matches or the database is closed. The id is bound as a query argument rather
     * than concatenated.
     */
    public Draw getDrawById(long id) {
        Draw draw = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetDrawById. Can't execute task");
        } else {
            String whereString = " WHERE " + BaseColumns._ID + " = ?";
            String selectQuery = "SELECT * FROM draw" + whereString;
            Cursor cursor = db.rawQuery(selectQuery, new String[]{ String.valueOf(id) });
            if (cursor.moveToFirst()) {
                draw = new Draw(
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ticket_type")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("ticket_date"))
                );

                String str_numbers = cursor.getString(cursor.getColumnIndexOrThrow("ticket_numbers"));
                if (str_numbers != null) {
                    draw.numbers = LottoHelper.convertStringToNumbers(str_numbers);
                }

                String str_bonus = cursor.getString(cursor.getColumnIndexOrThrow("ticket_bonus"));
                if (str_bonus != null) {
                    draw.bonus = LottoHelper.convertStringToNumbers(str_bonus);
                }
            }
            cursor.close();
        }
        return draw;
    }

    /**
     * Same lookup as getDrawById, then attaches the regular winning list for every draw type, and
     * the second-prize list only when the type is TYPE_LOTTO_MAX, so for other types mm_winnings
     * keeps whatever the Draw constructor set.
     */
    public Draw getDrawByIdWitchWinnings(long id) {
        Draw draw = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetDrawById. Can't execute task");
        } else {
            String whereString = " WHERE " + BaseColumns._ID + " = ?";
            String selectQuery = "SELECT * FROM draw" + whereString;
            Cursor cursor = db.rawQuery(selectQuery, new String[]{ String.valueOf(id) });
            if (cursor.moveToFirst()) {
                draw = new Draw(
                        cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        cursor.getInt(cursor.getColumnIndexOrThrow("ticket_type")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("ticket_date"))
                );

                String str_numbers = cursor.getString(cursor.getColumnIndexOrThrow("ticket_numbers"));
                if (str_numbers != null) {
                    draw.numbers = LottoHelper.convertStringToNumbers(str_numbers);
                }

                String str_bonus = cursor.getString(cursor.getColumnIndexOrThrow("ticket_bonus"));
                if (str_bonus != null) {
                    draw.bonus = LottoHelper.convertStringToNumbers(str_bonus);
                }
                draw.winnings = getWinnings(draw);
                if (draw.type == Draw.TYPE_LOTTO_MAX) {
                    draw.mm_winnings = getMaxmillionsWinnings(draw);
                }
            }
            cursor.close();
        }
        return draw;
    }

    /**
     * Inserts a draw with only type and date; numbers and bonus are written later through
     * updateDraw or setDrawings.
     */
    public Draw createDraw(int type, long drawDate) {
        Draw draw = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. CreateDraw. Can't execute task");
        } else {
            ContentValues values = new ContentValues();
            values.put("ticket_type", type);
            values.put("ticket_date", drawDate);
            // insert row
            long drow_id = db.insert("draw", null, values);
            draw = new Draw(drow_id, type, drawDate);
        }
        return draw;
    }

    /**
     * Inserts the ticket header for a draw and stores the hash of the given line, which
     * checkTicketByHash later matches to recognise the same ticket. No lines are written here, and
     * the returned ticket has a null line list.
     */
    public Ticket createTicket(Draw draw, Line line) {
        Ticket ticket = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. CreateTicket. Can't execute task");
        } else {
            int hash = line.getHashCode();
            ContentValues values = new ContentValues();
            values.put("draw", draw.id);
            values.put("ticket_hash", hash);
            // insert row
            long ticket_id = db.insert("ticket", null, values);
            ticket = new Ticket(ticket_id, draw, hash, null);
        }

        return ticket;
    }

    /**
     * Inserts a new line row for the ticket whatever id the passed line has.
     */
    public Line saveLine(Ticket ticket, Line line) {
        Line dbLine = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. SaveLine. Can't execute task");
        } else {
            dbLine = createLine(ticket, line);
        }
        return dbLine;
    }

    /**
     * With checkForExisting set, a line whose id is -1 is inserted and any other line updates the
     * row with that id; without it, this behaves like the two-argument form.
     */
    public Line saveLine(Ticket ticket, Line line, boolean checkForExisting) {
        Line dbLine = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. SaveLine. Can't execute task");
        } else {
            if (!checkForExisting) {
                dbLine = createLine(ticket, line);
            } else {
                // a line without a database id has not been stored yet
                if (line.id == -1) {
                    dbLine = createLine(ticket, line);
                } else {
                    dbLine = updateLine(line);
                }
            }
        }
        return dbLine;
    }

    /**
     * Stores the numbers as text and returns a new Line holding the fresh row id, the ticket and
     * the same number array instance as the input.
     */
    private Line createLine(Ticket ticket, Line line) {
        String str_numbers = LottoHelper.convertNumbersToString(line.numbers);
        ContentValues values = new ContentValues();
        values.put("ticket", ticket.id);
        values.put("ticket_numbers", str_numbers);
        long id = db.insert("line", null, values);
        return new Line(id, ticket, line.numbers);
    }

    /**
     * Rewrites only the numbers of the row matching line.id and leaves its ticket column as
     * stored. The passed Line is returned whether or not a row changed; a miss is only logged.
     */
    private Line updateLine(Line line) {
        ContentValues values = new ContentValues();
        String str_numbers = LottoHelper.convertNumbersToString(line.numbers);
        values.put("ticket_numbers", str_numbers);

        String where = BaseColumns._ID + " = ?";
        int rows_affected = db.update("line", values, where, new String[]{String.valueOf(line.id)});
        if (rows_affected == 0) {
            Log.e("LottoD", "LottoD. No Line rows were updated");
        }
        return line;
    }

    /**
     * Parses each element with Integer.valueOf, keeping order and length, so {"7", "19"} gives [7,
     * 19]; a non-numeric element makes the call throw NumberFormatException.
     */
    private int[] getNumbersFromStringArray(String[] str_arr) {
        int[] result = new int[str_arr.length];
        int i = 0;
        for (String el : str_arr) {
            result[i++] = Integer.valueOf(el);
        }

        return result;
    }

    /**
     * Saves a scanned ticket in one call: finds or creates the draw for type and date, replaces
     * any earlier copy of the same ticket, then stores the header and every line. Returns null
     * when the line list is null or empty.
     */
    public Ticket createDrawTicketLines(int type, long drawDate, List<Line> lines) {
        Ticket ticket = null;
        if (lines == null || lines.size() == 0) {
            Log.e("LottoD", "LottoD. Can't create ticket: 'No lines submitted'");
        } else {
            Draw draw = selectOrCreateDraw(type, drawDate);
            // Only the first line's hash identifies the ticket, so two scans whose first lines
            // hash alike in the same draw count as one ticket.
            Ticket checkTicket = checkTicketByHash(draw, lines.get(0).getHashCode());
            Log.d("LottoD", "LottoD. Checking ticket: drawid = " + draw.id +
                    " hashcode = " + lines.get(0).getHashCode());

            if (checkTicket != null) {
                // The old copy loses its lines and its header row, but the draw stays because the
                // new ticket is about to reference it.
                deleteTicket(checkTicket, false);
            }

            ticket = createTicket(draw, lines.get(0));
            // The list is filled with the stored copies returned by saveLine, which carry database
            // ids, not with the passed lines.
            ticket.lines = new ArrayList<>();
            for (Line line : lines) {
                Line ls = saveLine(ticket, line);
                ticket.lines.add(ls);
            }
        }

        return ticket;
    }

    /**
     * Returns the first ticket in the draw with the given hash, or null. It does not call
     * checkDB(), so the database must already be open.
     */
    public Ticket checkTicketByHash(Draw draw, int hash) {
        Ticket ticket = null;
        String drawSelectQuery =
                "SELECT * FROM " + LottoEntry.TICKET_TABLE_NAME + " WHERE " +
                        LottoEntry.COLUMN_NAME_TICKET_DRAW + "=? AND " + LottoEntry.COLUMN_NAME_HASH + "=?";
        Cursor c = db.rawQuery(drawSelectQuery, new String[]{ String.valueOf(draw.id), String.valueOf(hash) });
        if (c.moveToFirst()) {
            ticket = new Ticket(c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)));
            ticket.draw = draw;
            ticket.hashCode = c.getInt(c.getColumnIndexOrThrow("ticket_hash"));
            c.close();
        } else {
            c.close();
        }

        return ticket;
    }

    /**
     * Reuses a stored draw of this type and date or inserts one; a newly inserted draw then has
     * both winning lists read back for its new id, so those fields hold lists rather than the
     * constructor's values.
     */
    private Draw selectOrCreateDraw(int type, long drawDate) {
        Draw draw = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. SelectOrCreateDraw. Can't execute task");
        } else {
            draw = findDrawByTypeAndDate(type, drawDate);
            if (draw == null) {
                draw = createDraw(type, drawDate);
                draw.winnings = getWinnings(draw);
                draw.mm_winnings = getMaxmillionsWinnings(draw);
            }
        }
        return draw;
    }

    /**
     * Shorthand that always loads winnings, numbers and bonus for a found draw.
     */
    private Draw findDrawByTypeAndDate(int type, long date) {
        return findDrawByTypeAndDate(type, date, true);
    }

    /**
     * Matches a draw on exact type and date, both bound as arguments, so the date must equal the
     * stored millisecond value. With checkWinnings false the returned Draw carries only id, type
     * and date.
     */
    public Draw findDrawByTypeAndDate(int type, long date, boolean checkWinnings) {
        Draw draw = null;
        String drawSelectQuery =
                "SELECT * FROM " + LottoEntry.DRAW_TABLE_NAME + " WHERE " +
                        LottoEntry.COLUMN_NAME_TYPE + "=? AND " + LottoEntry.COLUMN_NAME_DATE + "=?";

        Cursor c = db.rawQuery(drawSelectQuery, new String[]{ String.valueOf(type), String.valueOf(date) });
        if (c.moveToFirst()) {
            draw = new Draw(c.getLong(c.getColumnIndexOrThrow(BaseColumns._ID)),
                            c.getInt(c.getColumnIndexOrThrow("ticket_type")),
                            c.getLong(c.getColumnIndexOrThrow("ticket_date"))
            );
        }

        // The cursor still sits on the matched row here, so numbers and bonus can be read after
        // the two winning queries have run; it is closed only after that.
        if (checkWinnings && draw != null) {
            draw.winnings = getWinnings(draw);
            draw.mm_winnings = getMaxmillionsWinnings(draw);

            String str_numbers = c.getString(c.getColumnIndexOrThrow("ticket_numbers"));
            if (str_numbers != null) {
                draw.numbers = LottoHelper.convertStringToNumbers(str_numbers);
            }

            String str_bonus = c.getString(c.getColumnIndexOrThrow("ticket_bonus"));
            if (str_bonus != null) {
                draw.bonus = LottoHelper.convertStringToNumbers(str_bonus);
            }
        }

        c.close();

        return draw;
    }

    /**
     * Overwrites type and date of the draw row and, only when given, its numbers and bonus. When a
     * row changed, a new Draw is built from the arguments, so a null array gives a Draw with null
     * numbers even though the stored column kept its earlier text; when no row changed the
     * original object comes back.
     */
    public Draw updateDraw(Draw draw, int type, long date, int[] numbers, int[] bonus) {
        Draw updated = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. UpdateDraw. Can't execute task");
        } else {
            ContentValues values = new ContentValues();
            values.put("ticket_type", type);
            values.put("ticket_date", date);
            if (numbers != null) {
                values.put("ticket_numbers", LottoHelper.convertNumbersToString(numbers));
            }
            if (bonus != null) {
                values.put("ticket_bonus", LottoHelper.convertNumbersToString(bonus));
            }
            String where = BaseColumns._ID + " = ?";
            int rows = db.update("draw", values, where, new String[]{String.valueOf(draw.id)});
            updated = rows > 0 ?  new Draw(draw.id, type, date, numbers, bonus) : draw;
        }
        return updated;
    }

    /**
     * Adds one regular prize tier for a draw: a main match count, a bonus match count and the
     * amount, with no duplicate check.
     */
    public void createWinning(Draw draw, int match, int bonus, int amount) {
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. CreateWinning. Can't execute task");
        } else {
            ContentValues values = new ContentValues();
            values.put("draw", draw.id);
            values.put("match", match);
            values.put("bonus", bonus);
            values.put("amount", amount);

            db.insert("winning", null, values);
        }
    }

    /**
     * Lists the regular prize tiers stored for a draw in table order, or null when the database is
     * closed; an empty list means no tiers are stored.
     */
    public List<Winning> getWinnings(Draw draw) {
        List<Winning> winnings = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetWinnings. Can't execute task");
        } else {
            winnings = new ArrayList<>();
            String winningsSelectQuery =
                    "SELECT * FROM " + LottoEntry.WINNING_TABLE_NAME +
                            " WHERE " + LottoEntry.COLUMN_NAME_TICKET_DRAW + "=?";
            Cursor c = db.rawQuery(winningsSelectQuery, new String[]{ String.valueOf(draw.id) });
            if (c.moveToFirst()) {
                do {
                    winnings.add(
                            new Winning(
                                    draw,
                                    c.getInt(c.getColumnIndexOrThrow("match")),
                                    c.getInt(c.getColumnIndexOrThrow("bonus")),
                                    c.getInt(c.getColumnIndexOrThrow("amount"))
                            )
                    );
                } while (c.moveToNext());
                c.close();
            } else {
                c.close();
            }
        }
        return winnings;
    }

    /**
     * Lists the second-prize entries of a draw, each a number set with an amount; rows whose
     * number text is NULL are skipped rather than returned with empty numbers.
     */
    public List<LottoMaxWinning> getMaxmillionsWinnings(Draw draw) {
        List<LottoMaxWinning> winnings = null;
        if (!checkDB()) {
            Log.e("LottoD", "LottoD. DB. GetWinnings. Can't execute task");
        } else {
            winnings = new ArrayList<>();
            String winningsSelectQuery =
                    "SELECT * FROM " + LottoEntry.MAXMILLIONS_WINNING_TABLE_NAME +
                            " WHERE " + LottoEntry.COLUMN_NAME_TICKET_DRAW + "=?";
            Cursor c = db.rawQuery(winningsSelectQuery, new String[]{ String.valueOf(draw.id) });
            if (c.moveToFirst()) {
                do {
                    String str_number = c.getString(c.getColumnIndexOrThrow("ticket_numbers"));
                    if (str_number != null) {
                        int[] numbers = LottoHelper.convertStringToNumbers(str_number);
                        winnings.add(
                                new LottoMaxWinning(
                                        draw,
                                        numbers,
                                        c.getInt(c.getColumnIndexOrThrow("amount"))
                                )
                        );
                    }
                } while (c.moveToNext());
                c.close();
            } else {
                c.close();
            }
        }
        return winnings;
    }

    /**
     * Removes the lines and then the row of a ticket, and with dropDrawIfEmpty also the draw when
     * this ticket is the last one in it.
     */
    public void deleteTicket(Ticket ticket, boolean dropDrawIfEmpty) {
        deleteLinesByTicket(ticket);
        if (dropDrawIfEmpty) {
            int count = getTicketCountByDraw(ticket.draw);
            Log.d("LottoD", "LottoD. Ticket Count: " + count);
            // The count is taken before the ticket row is deleted, so a value of 1 means this
            // ticket is the draw's only one; the draw's winning rows are not touched here.
            if (count == 1) {
                deleteDraw(ticket.draw);
                Log.d("LottoD", "LottoD. Removing draw");
            }
        }
        String whereClause = BaseColumns._ID + " = " + ticket.id;
        db.delete("ticket", whereClause, null);
    }

    /**
     * Counts ticket rows pointing at the draw; longForQuery reads the single value of the first
     * result row, which is then narrowed to int.
     */
    public int getTicketCountByDraw(Draw draw) {
        return (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ticket WHERE draw = ?",
                new String[]{ String.valueOf(draw.id) });
    }

    /**
     * Returns true when a draw row with this id existed and was removed; its tickets, lines and
     * winnings are left in place.
     */
    public boolean deleteDraw(Draw draw) {
        String whereClause = BaseColumns._ID + " = " + draw.id;
        return db.delete("draw", whereClause, null) > 0;
    }

    /**
     * Deletes every line of the ticket and reports whether any existed.
     */
    private boolean deleteLinesByTicket(Ticket ticket) {
        String where = LottoEntry.COLUMN_NAME_TICKET + " = ?";
        return db.delete("line", where, new String[]{String.valueOf(ticket.id)}) > 0;
    }

    /**
     * Only tests that open() or getMaxDrawDate() has assigned the handle, not that it is still
     * open.
     */
    protected boolean checkDB() {
        return db != null;
    }

    /**
     * Replaces the stored draw results with a downloaded list while keeping the ids that tickets
     * already reference. An incoming lottery matching a stored row on type and parsed date takes
     * that row's id, unmatched lotteries get ids above the highest stored one, and stored rows
     * that match nothing are kept as pending draws with only type and date. The rewrite runs
     * inside one transaction.
     */
    public void setDrawings(ArrayList<Lottery> list) {
        Lottery[] arry = new Lottery[list.size()];
        ArrayList<Draw> pandingDraw = new ArrayList<>();
        Lottery[] newArry = list.toArray(arry);

        Cursor cur = db.rawQuery("select * from draw", null);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Ends one past the largest stored id so new ids cannot collide: with stored ids 3 and 7
        // it becomes 8, and two unmatched lotteries then receive 8 and 9.
        int maxBaseId = 1;

        if (cur.getCount() > 0) {
            cur.moveToFirst();
            do {
                int d_id = cur.getInt(cur.getColumnIndex("_id"));
                long currentDraw = cur.getLong(cur.getColumnIndex("ticket_date"));
                int ticket_type = cur.getInt(cur.getColumnIndex("ticket_type"));

                if (d_id >= maxBaseId)
                    maxBaseId = d_id + 1;

                boolean isPanding = true;
                // Every incoming lottery is compared with this row, and each match overwrites that
                // lottery's baseId, so the last matching row wins.
                for (int i = 0; i < newArry.length; i++) {
                    long draw = 0;
                    try {
                        // Dates are parsed as midnight in the device's default time zone and
                        // compared in milliseconds with the stored value; a parse failure leaves
                        // the value at 0, which matches only a stored date of 0.
                        Date d = sdf.parse(newArry[i].date);
                        draw = d.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if ((newArry[i].id == ticket_type) && (draw == currentDraw)) {
                        newArry[i].baseId = d_id;
                        isPanding = false;
                    }
                }
                // A stored draw absent from the downloaded list, such as one created for a scanned
                // ticket, is remembered so it survives the wipe below.
                if (isPanding) {
                    pandingDraw.add(new Draw(d_id, ticket_type, currentDraw ));
                }
            } while (cur.moveToNext());
        }
        cur.close();

        db.beginTransaction();

        // All draws and both prize tables are emptied before reinsertion, while ticket and line
        // rows stay, which is why the ids must be preserved.
        db.delete("draw", "", null);
        db.delete("winning", "", null);
        db.delete("mm_winning", "", null);

        for (int i = 0; i < newArry.length; i++) {
            Lottery c = newArry[i];
            // A baseId still at -1 marks a lottery that no stored row matched, so it takes the
            // next free id.
            if (c.baseId == -1) {
                c.baseId = maxBaseId++;
            }

            long draw = 0;
            try {
                Date d = sdf.parse(newArry[i].date);
                draw = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            ContentValues draw_content = new ContentValues();
            // The id is written explicitly instead of letting SQLite assign one, so existing
            // ticket rows keep pointing at the same draw.
            draw_content.put(BaseColumns._ID, c.baseId);
            draw_content.put("ticket_type", c.id);
            draw_content.put("ticket_date", draw);
            draw_content.put("ticket_numbers", LottoHelper.convertNumbersToString(c.numbers));
            draw_content.put("ticket_bonus", LottoHelper.convertNumbersToString(c.bonus));

            db.insert("draw", null, draw_content);

            for (Winning w: c.winnings) {
                ContentValues winning_content = new ContentValues();
                winning_content.put("draw", c.baseId);
                winning_content.put("match", w.match);
                winning_content.put("bonus", w.bonus);
                winning_content.put("amount", w.amount);
                db.insert("winning", null, winning_content);
            }

            // Only LottoMaxLottery instances carry second-prize entries, written to mm_winning
            // under the same draw id.
            if (c instanceof LottoMaxLottery) {
                LottoMaxLottery mm_ll = ((LottoMaxLottery)c);
                for (LottoMaxWinning we: mm_ll.mm_winnings) {
                    ContentValues mm_winning_content = new ContentValues();
                    mm_winning_content.put("draw", c.baseId);
                    mm_winning_content.put("amount", we.amount);
                    mm_winning_content.put("ticket_numbers", LottoHelper.convertNumbersToString(we.numbers));
                    db.insert("mm_winning", null, mm_winning_content);
                }
            }
        }

        // Pending draws are reinserted under their old ids without numbers or bonus, so
        // getMaxDrawDate does not count them.
        for (Draw d: pandingDraw) {
            ContentValues draw_content = new ContentValues();
            draw_content.put(BaseColumns._ID, d.id);
            draw_content.put("ticket_type", d.type);
            draw_content.put("ticket_date", d.date);
            db.insert("draw", null, draw_content);
        }

        // Marking the transaction successful before ending it commits the deletes and inserts;
        // ending without the mark would discard them.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @SuppressLint("Range")
    public ArrayList<ScannedDraw> getAllScannedTicketWithDraw(){
        String select =
                String.format("SELECT * FROM %s ORDER BY %s",
                        LottoEntry.TICKET_TABLE_NAME, LottoEntry.COLUMN_NAME_TICKET_DRAW);
        Cursor cursor = db.rawQuery(select, new String[0]);
        SparseArray<ScannedDraw> draws = new SparseArray<>();

        // Установка итератора курсора на результаты
        while(cursor.moveToNext()){
            int drawId = cursor.getInt(cursor.getColumnIndex("draw"));
            // The SparseArray caches each draw by id, so a draw with many tickets triggers only
            // one draw query.
            ScannedDraw scannedDraw = draws.get(drawId);

            if(scannedDraw == null){
                Draw draw = getDrawByIdWitchWinnings(drawId);
                scannedDraw = new ScannedDraw(draw);
                draws.put(drawId, scannedDraw);
            }

            // The ticket starts with a null line list, which setLines replaces right after.
            Ticket ticket = new Ticket(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)),
                    draws.get(drawId).getDraw(),
                    cursor.getInt(cursor.getColumnIndex("ticket_hash")),
                    null);
            ticket.setLines(getLinesByTicket(ticket));
            scannedDraw.addTicket(ticket);
        }
        cursor.close();

        ArrayList<ScannedDraw> result = new ArrayList<>();
        for (int i = 0; i < draws.size(); i++) {
            int key = draws.keyAt(i);
            result.add(draws.get(key));
        }
        db.close();
        return result;
    }

    @SuppressLint("Range")
    public long getMaxDrawDate() {
        db = dbHelper.getReadableDatabase();

        // Draws with NULL or empty number text, such as pending draws kept by setDrawings, are
        // left out; an aggregate without GROUP BY returns one row even when no draw qualifies, its
        // value then being NULL.
        String selectMaxDrawDate = String.format("SELECT MAX(%s) FROM %s " +
                        "WHERE %s NOT NULL AND %s <> '' ",
                LottoEntry.COLUMN_NAME_DATE, LottoEntry.DRAW_TABLE_NAME, LottoEntry.COLUMN_NAME_NUMBERS, LottoEntry.COLUMN_NAME_NUMBERS);

        Cursor cursor = db.rawQuery(selectMaxDrawDate, null);
        if (cursor.moveToFirst()) {
            long maxDate = cursor.getLong(0);
            cursor.close();
            return maxDate;
        } else {
            cursor.close();
            return 0;
        }
    }

}
