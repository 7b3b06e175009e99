/*
 * Persists events as serialized, Base64-encoded messages in the agenda and history tables and
 * reads them back. init creates the single instance and the shared DatabaseHelper once, and
 * getInstance returns null until then. Agenda inserts go to DbWriteQueue, while history writes,
 * reads and deletes run on a database handle the caller passes in. loadAgenda also records the ids
 * of the rows it reads in the static pendingIds list.
 */
package com.dataeye.sdk.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dataeye.message.EventMessage;
import com.dataeye.message.HistoryMessage;
import com.dataeye.codec.Base64Codec;
import com.dataeye.serial.ProtoMessage;
import com.dataeye.serial.ProtoReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventStorage {

    /**
     * Ids accumulate across loadAgenda calls until clearPendingIds empties the list.
     */
    public static ArrayList pendingIds = new ArrayList();
    private static EventStorage instance;

    public static EventStorage getInstance() {
        return instance;
    }

    public static void clearPendingIds() {
        pendingIds.clear();
    }

    public static void init(Context context) {
        // Later calls keep the first instance, so the context passed first fixes which database
        // file is used.
        if (instance != null) {
            return;
        }
        instance = new EventStorage(context);
    }

    public static DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static DatabaseHelper dbHelper;

    private EventStorage(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void saveAgenda(Context context, ProtoMessage events) {
        if (instance == null)
            init(context);
        // The message is serialized and then Base64-encoded so it fits the TEXT column.
        Object[] params = new Object[]{Base64Codec.encode(events.toByteArray())};
        // The insert is handed to DbWriteQueue instead of running here, unlike saveHistory, which
        // writes directly to the given database.
        DbWriteQueue.postSql("insert  or replace into dataeye_agenda_log(agenda_data)  values(?)", params);

    }

    public void saveHistory(Context context, SQLiteDatabase database, ProtoMessage history) {
        if (instance == null)
            init(context);
        Object[] params = new Object[]{Base64Codec.encode(history.toByteArray())};
        database.execSQL("insert  or replace into dataeye_history_log( history_data )  values( ? )", params);
    }


    public ArrayList loadAgenda(Context context, SQLiteDatabase database) {
        String tbName = "dataeye_agenda_log";
        // Newest rows come first, by descending _id.
        String orderBy = " _id desc ";
        Cursor c = database.query(tbName, null, null, null, null, null, orderBy, null);
        ArrayList<ProtoMessage> agenda = new ArrayList<ProtoMessage>();

        // A decode failure stops the loop at that row, but messages loaded before it are still
        // returned.
        try {
            if (c.getCount() != 0) {
                // The loop exits only through isLast, which is why the zero-row case is checked
                // first.
                for (c.moveToFirst(); ; c.moveToNext()) {
                    int pid = c.getInt(c.getColumnIndex("_id"));
                    // The id is recorded before the row is decoded, so a row that fails to decode
                    // still has its id in pendingIds.
                    pendingIds.add(pid);

                    String agendaStr = c.getString(c.getColumnIndex("agenda_data"));
                    EventMessage agendaMessage = new EventMessage();
                    agendaMessage.readFrom(new ProtoReader(Base64Codec.decode(agendaStr)));
                    agenda.add(agendaMessage);
                    if (c.isLast()) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            c.close();
        }

        return agenda;
    }

    public HashMap loadHistory(Context context, SQLiteDatabase database) {
        if (instance == null) {
            init(context);
        }
        String tbName = "dataeye_history_log";
        String[] columns = new String[]{"*"};
        String orderBy = " _id desc ";
        Cursor c = database.query(tbName, columns, null, null, null, null, orderBy, null);
        HashMap map = new HashMap();

        try {
            if (c.getCount() != 0) {
                for (c.moveToFirst(); ; c.moveToNext()) {
                    int pid = c.getInt(c.getColumnIndex("_id"));
                    String historyStr = c.getString(c.getColumnIndex("history_data"));
                    HistoryMessage historyMessage = new HistoryMessage();
                    try {
                        historyMessage.readFrom(new ProtoReader(Base64Codec.decode(historyStr)));
                        // Keyed by row id; the HashMap does not keep the query's descending order.
                        map.put(pid, historyMessage);
                    } catch (Throwable t) {
                        // a row that does not decode is skipped; the rows after it still load
                    }
                    if (c.isLast()) {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
        } finally {
            c.close();
        }
        return map;
    }


    public void deleteAgenda(Context context, SQLiteDatabase database, List<Integer> pids) {
        if (instance == null) {
            init(context);
        }
        // The ids are joined into an IN list, e.g. [3, 5, 9] gives DELETE ... WHERE _id IN
        // (3,5,9).
        String whereClause = TextUtils.join(",", pids.toArray());
        database.execSQL(String.format("DELETE FROM dataeye_agenda_log WHERE _id IN (%s)", whereClause));

    }

    public void deleteHistory(Context context,SQLiteDatabase database,Integer id){
        if(instance==null)
            init(context);
        database.execSQL(String.format("DELETE FROM dataeye_history_log WHERE _id = %s", "" + id));
    }
}
