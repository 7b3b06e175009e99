/*
 * Runs database work one task at a time on a single shared background thread, with at most 500
 * tasks waiting. postSql and postCallback first reserve a slot through tryAcquireSlot. If no slot
 * is free, the request is dropped without notice; otherwise a task is posted to the shared
 * Handler. Each task opens the database from EventStorage's helper, runs its execute step and
 * passes the result to the callback if one is set. In a finally block it then releases the slot
 * and closes the cursor and the database. The thread and Handler are created lazily on first use
 * and shared by every caller.
 */
package com.dataeye.sdk.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicInteger;

public class DbWriteQueue {
    /**
     * Created and started lazily by getHandlerThread; every task runs on this one looper, in
     * posting order.
     */
    private static HandlerThread handlerThread = null;
    private static Handler handler = null;

    /**
     * Counts tasks posted but not yet finished; incremented in tryAcquireSlot and decremented in
     * DbTask.run's finally block.
     */
    private static AtomicInteger pendingCount = new AtomicInteger(0);
    private static int maxPending = 500;

    public static synchronized HandlerThread getHandlerThread() {
        try {
            if(null == handlerThread) {
                handlerThread = new HandlerThread("DC_Queue");
            }
            // Starts the thread on first use; returns null only if creating or starting it throws.
            if(null != handlerThread && !handlerThread.isAlive()) handlerThread.start();
            return handlerThread;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static synchronized Handler getHandler() {
        if(handler == null) {
            // getLooper waits until the started thread has its looper ready, so the Handler is
            // bound to that background thread.
            handler = new Handler(getHandlerThread().getLooper());
        }
        return handler;
    }

    public interface DbAction {
        void apply(SQLiteDatabase db);
    }

    public interface DbResultCallback {
        void onResult(Object result, SQLiteDatabase db);
    }

    // Returns true when the queue is full; otherwise reserves a slot and returns false
    private static boolean tryAcquireSlot() {
        // Example: with 500 tasks pending, the next call returns true and the caller posts
        // nothing.
        if (pendingCount.intValue() >= maxPending) {
            return true;
        }

        pendingCount.incrementAndGet();
        return false;
    }

    /************************************** Task Defines **************************************/
    private static abstract class DbTask implements Runnable {
        protected SQLiteDatabase db;
        /**
         * Closed in run's finally block if a subclass assigns it.
         */
        protected Cursor cursor;
        public DbResultCallback callback;

        public abstract Object execute(SQLiteDatabase db);

        @Override
        public void run() {
            // Any Throwable from execute or the callback is caught and printed, so one failing
            // task does not stop the looper from running later tasks.
            try {
                db = EventStorage.getDbHelper().getDatabase();

                // The callback gets the still-open database and runs before it is closed in
                // finally, so it can query it directly.
                if(callback != null) {
                    Object result = execute(db);
                    callback.onResult(result, db);
                }else{
                    execute(db);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }finally {
                pendingCount.decrementAndGet();

                closeQuietly(db, cursor);
            }
        }

        /**
         * Closes the cursor before handing the database back to the helper.
         */
        public void closeQuietly(SQLiteDatabase db, Cursor cursor){
            try {
                if(null != cursor) cursor.close();
                if(null != db) EventStorage.getDbHelper().closeDatabase(db);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private static class SqlTask extends DbTask {
        private DbAction afterExecute;
        private String sql;
        private Object[] args;

        public SqlTask(String sql, Object[] args) {
            this.sql = sql;
            this.args = args;
        }

        @Override
        public Object execute(SQLiteDatabase db) {

            // With null args the SQL runs without bound parameters.
            if(args == null){
                db.execSQL(sql);
            } else {
                db.execSQL(sql, args);
            }

            if(afterExecute != null){
                // Runs on the same open database, after the SQL and before the close in run.
                afterExecute.apply(db);
            }

            return null;
        }
    }

    private static class CallbackTask extends DbTask {

        public CallbackTask(DbResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public Object execute(SQLiteDatabase db) {
            // The returned object is only a non-null placeholder; the callback runs on the queue
            // thread after every task posted before it.
            return new Object();
        }
    }

    
    /************************************** Invoke API's **************************************/
    public static void postSql(String sql, Object[] args){
        // A full queue drops the request; the slot reserved here is freed when the task's run
        // finishes.
        if(tryAcquireSlot()) return;
        getHandler().post(new SqlTask(sql, args));
    }

    public static void postCallback(DbResultCallback callback){
        if(tryAcquireSlot()) return;
        getHandler().post(new CallbackTask(callback));
    }
}
