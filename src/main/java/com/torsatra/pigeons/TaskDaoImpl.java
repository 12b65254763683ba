/*
 * Maps Task objects to and from rows of the tasks table through Room. The three write methods each
 * run one prepared-statement adapter, built once in the constructor, inside a transaction that is
 * marked successful only if the adapter returns normally. The one-shot reads acquire a pooled
 * RoomSQLiteQuery, run it through DBUtil.query, find each column by name, build one Task per row,
 * then close the cursor and release the query. The two LiveData methods instead hand a Callable to
 * the invalidation tracker, so the same query reruns whenever the tasks table changes. Every
 * method that is not LiveData-based calls assertNotMainThread before it touches the database.
 */
package com.torsatra.pigeons;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room DAO implementation for the {@code tasks} table.
 */
public final class TaskDaoImpl implements TaskDao {
    /**
     * Shared by the three adapters and every query method; the adapters are bound to it when the
     * constructor creates them.
     */
    private final RoomDatabase database;

    /**
     * Writes all nine columns with INSERT OR REPLACE, so inserting a Task whose ID already exists
     * overwrites that row instead of failing.
     */
    private final EntityInsertionAdapter<Task> insertionAdapter;
    /**
     * Binds only the ID, so a delete matches rows by key alone, whatever the other fields of the
     * Task hold.
     */
    private final EntityDeletionOrUpdateAdapter<Task> deletionAdapter;
    /**
     * Binds ten values: the nine column values for the SET list, then the ID again for the WHERE
     * clause.
     */
    private final EntityDeletionOrUpdateAdapter<Task> updateAdapter;

    /**
     * Each adapter pairs the SQL from its createQuery with a bind method that fills that SQL's
     * placeholders from a Task, and the write methods below only call these adapters.
     */
    public TaskDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new EntityInsertionAdapter<Task>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Task task) {
                // Placeholder positions 1 to 9 follow the column order in createQuery. Reordering
                // one without the other would write values into the wrong columns.
                statement.bindLong(1, task.getId());
                Integer activeValue;
                // A nullable Boolean is stored as 1, 0 or NULL. For example, TRUE binds 1, FALSE
                // binds 0 and null binds NULL, and the readers below turn any non-zero value back
                // into true.
                if (task.getActive() == null) {
                    activeValue = null;
                } else {
                    activeValue = task.getActive().booleanValue() ? 1 : 0;
                }

                if (activeValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, activeValue.intValue());
                }

                // REPEAT is nullable, so a null repeat is stored as NULL rather than 0 and stays
                // null after a round trip.
                if (task.getRepeat() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, task.getRepeat().intValue());
                }

                // REPEAT_VALUE, ALARM_DATE, STATE and VERSION are bound with no null check, unlike
                // ACTIVE, REPEAT, TITLE and NOTES.
                statement.bindLong(4, task.getRepeatValue());
                statement.bindLong(5, task.getAlarmDate());
                if (task.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, task.getTitle());
                }

                if (task.getNotes() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, task.getNotes());
                }

                statement.bindLong(8, task.getState());
                statement.bindLong(9, task.getVersion());
            }

            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `tasks` (`ID`,`ACTIVE`,`REPEAT`,`REPEAT_VALUE`,`ALARM_DATE`,`TITLE`,`NOTES`,`STATE`,`VERSION`) VALUES (?,?,?,?,?,?,?,?,?)";
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Task>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Task task) {
                // Only position 1 is bound, which matches the single placeholder in the DELETE
                // statement.
                statement.bindLong(1, task.getId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `tasks` WHERE `ID` = ?";
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<Task>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Task task) {
                // Positions 1 to 9 use the same order as the insert adapter, and ID is set to its
                // own value, so the row's key does not change.
                statement.bindLong(1, task.getId());
                Integer activeValue;
                if (task.getActive() == null) {
                    activeValue = null;
                } else {
                    activeValue = task.getActive() ? 1 : 0;
                }

                if (activeValue == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindLong(2, activeValue.intValue());
                }

                if (task.getRepeat() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, task.getRepeat().intValue());
                }

                statement.bindLong(4, task.getRepeatValue());
                statement.bindLong(5, task.getAlarmDate());
                if (task.getTitle() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, task.getTitle());
                }

                if (task.getNotes() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, task.getNotes());
                }

                statement.bindLong(8, task.getState());
                statement.bindLong(9, task.getVersion());
                // Position 10 fills the WHERE placeholder with the same getId value, so the
                // statement rewrites only the row that already has this Task's ID.
                statement.bindLong(10, task.getId());
            }

            @Override
            public String createQuery() {
                // With OR ABORT, a constraint conflict aborts the statement. If no row has the ID,
                // nothing changes and the adapter reports 0 affected rows.
                return "UPDATE OR ABORT `tasks` SET `ID` = ?,`ACTIVE` = ?,`REPEAT` = ?,`REPEAT_VALUE` = ?,`ALARM_DATE` = ?,`TITLE` = ?,`NOTES` = ?,`STATE` = ?,`VERSION` = ? WHERE `ID` = ?";
            }
        };
    }

    @Override
    public long insert(Task task) {
        // Room rejects this call when it comes from the main thread, and it does so before any
        // transaction is opened.
        database.assertNotMainThread();
        database.beginTransaction();

        long rowId;
        // setTransactionSuccessful() is reached only when the adapter call returns normally,
        // while endTransaction() runs on every path, including when the adapter throws.
        try {
            // If insertAndReturnId throws, setTransactionSuccessful is skipped, so endTransaction
            // rolls the write back and the exception reaches the caller.
            rowId = this.insertionAdapter.insertAndReturnId(task);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // The value is returned only after endTransaction has run, so a caller that gets a value
        // without an exception is looking at a finished transaction.
        return rowId;
    }

    @Override
    public int update(Task task) {
        database.assertNotMainThread();
        database.beginTransaction();

        int updatedRows;
        try {
            // The count starts at 0 and adds the number of rows that handle reports: 1 when a row
            // with this ID exists, 0 when none does.
            updatedRows = 0;
            updatedRows += this.updateAdapter.handle(task);
            // As in insert, the transaction is marked successful only after handle returns, and
            // endTransaction in the finally block ends it on every path.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        return updatedRows;
    }

    @Override
    public void delete(Task task) {
        database.assertNotMainThread();
        database.beginTransaction();

        try {
            // The affected-row count from handle is discarded, so deleting a Task whose ID is not
            // in the table finishes without any signal.
            this.deletionAdapter.handle(task);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

    }

    @Override
    public List<Task> getAllTasks() {
        // The query takes no arguments and comes from a shared pool, so it has to be released in
        // the finally block below once the cursor is done.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from tasks order by ALARM_DATE", 0);
        database.assertNotMainThread();
        List<Task> result;
        // false means Room returns the cursor as it is rather than a copy. null means there is no
        // cancellation signal, so the query cannot be cancelled from outside.
        Cursor cursor = DBUtil.query(database, statement, false, null);

        try {
            // Columns are found by name rather than by position because select * leaves their
            // order to the table schema. A missing column throws before any row is read.
            int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "ID");
            int columnActive = CursorUtil.getColumnIndexOrThrow(cursor, "ACTIVE");
            int columnRepeat = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT");
            int columnRepeatValue = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT_VALUE");
            int columnAlarmDate = CursorUtil.getColumnIndexOrThrow(cursor, "ALARM_DATE");
            int columnTitle = CursorUtil.getColumnIndexOrThrow(cursor, "TITLE");
            int columnNotes = CursorUtil.getColumnIndexOrThrow(cursor, "NOTES");
            int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "STATE");
            int columnVersion = CursorUtil.getColumnIndexOrThrow(cursor, "VERSION");

            // getCount only sizes the list up front. An empty result gives an empty list, never
            // null.
            List<Task> tasks = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                int id = cursor.getInt(columnId);
                Integer activeValue;
                // NULL in ACTIVE stays null. A stored 0 reads as false, and 1 or any other
                // non-zero value, such as 5, reads as true.
                if (cursor.isNull(columnActive)) {
                    activeValue = null;
                } else {
                    activeValue = cursor.getInt(columnActive);
                }

                Boolean active = activeValue == null ? null : activeValue != 0;
                Integer repeat;
                // REPEAT keeps NULL as null, the reverse of the insert binding, instead of letting
                // getInt supply a number.
                if (cursor.isNull(columnRepeat)) {
                    repeat = null;
                } else {
                    repeat =  cursor.getInt(columnRepeat);
                }

                int repeatValue = cursor.getInt(columnRepeatValue);
                long alarmDate = cursor.getLong(columnAlarmDate);
                // getString returns null for a NULL TITLE or NOTES, which mirrors the bindNull
                // calls in the adapters.
                String title = cursor.getString(columnTitle);
                String notes = cursor.getString(columnNotes);
                int state = cursor.getInt(columnState);
                int version = cursor.getInt(columnVersion);
                tasks.add(new Task(id, active, repeat, repeatValue, alarmDate, title, notes, state, version));
            }

            result = tasks;
        } finally {
            // The cursor is closed before the query goes back to the pool, and both steps run even
            // if a column lookup throws.
            cursor.close();
            statement.release();
        }

        return result;
    }

    @Override
    public List<Task> getCompletedTasks() {
        // Only rows with STATE equal to 2 match. There is no ORDER BY, so SQL leaves the row order
        // unspecified, unlike the other list queries.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from tasks where STATE = 2", 0);
        database.assertNotMainThread();
        List<Task> result;
        Cursor cursor = DBUtil.query(database, statement, false, null);

        try {
            int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "ID");
            int columnActive = CursorUtil.getColumnIndexOrThrow(cursor, "ACTIVE");
            int columnRepeat = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT");
            int columnRepeatValue = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT_VALUE");
            int columnAlarmDate = CursorUtil.getColumnIndexOrThrow(cursor, "ALARM_DATE");
            int columnTitle = CursorUtil.getColumnIndexOrThrow(cursor, "TITLE");
            int columnNotes = CursorUtil.getColumnIndexOrThrow(cursor, "NOTES");
            int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "STATE");
            int columnVersion = CursorUtil.getColumnIndexOrThrow(cursor, "VERSION");

            // The same name-based column lookup and row mapping as getAllTasks, applied to the
            // filtered rows.
            List<Task> tasks = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                int id = cursor.getInt(columnId);
                Integer activeValue;
                if (cursor.isNull(columnActive)) {
                    activeValue = null;
                } else {
                    activeValue = cursor.getInt(columnActive);
                }

                Boolean active = activeValue == null ? null : activeValue != 0;
                Integer repeat;
                if (cursor.isNull(columnRepeat)) {
                    repeat = null;
                } else {
                    repeat =  cursor.getInt(columnRepeat);
                }

                int repeatValue = cursor.getInt(columnRepeatValue);
                long alarmDate = cursor.getLong(columnAlarmDate);
                String title = cursor.getString(columnTitle);
                String notes = cursor.getString(columnNotes);
                int state = cursor.getInt(columnState);
                int version = cursor.getInt(columnVersion);
                tasks.add(new Task(id, active, repeat, repeatValue, alarmDate, title, notes, state, version));
            }

            result = tasks;
        } finally {
            cursor.close();
            statement.release();
        }

        return result;
    }

    @Override
    public List<Task> getActiveTasks() {
        // Rows with STATE 3 are left out. A row whose STATE is NULL is also left out, because a
        // comparison with NULL is never true in SQL. The remaining rows are sorted by ALARM_DATE
        // ascending.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from tasks where STATE != 3 order by ALARM_DATE", 0);
        database.assertNotMainThread();
        List<Task> result;
        Cursor cursor = DBUtil.query(database, statement, false, null);

        try {
            int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "ID");
            int columnActive = CursorUtil.getColumnIndexOrThrow(cursor, "ACTIVE");
            int columnRepeat = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT");
            int columnRepeatValue = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT_VALUE");
            int columnAlarmDate = CursorUtil.getColumnIndexOrThrow(cursor, "ALARM_DATE");
            int columnTitle = CursorUtil.getColumnIndexOrThrow(cursor, "TITLE");
            int columnNotes = CursorUtil.getColumnIndexOrThrow(cursor, "NOTES");
            int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "STATE");
            int columnVersion = CursorUtil.getColumnIndexOrThrow(cursor, "VERSION");

            // The result list is built the same way as in getAllTasks, so an empty match again
            // gives an empty list.
            List<Task> tasks = new ArrayList<>(cursor.getCount());

            while (cursor.moveToNext()) {
                int id = cursor.getInt(columnId);
                Integer activeValue;
                if (cursor.isNull(columnActive)) {
                    activeValue = null;
                } else {
                    activeValue = cursor.getInt(columnActive);
                }

                Boolean active = activeValue == null ? null : activeValue != 0;
                Integer repeat;
                if (cursor.isNull(columnRepeat)) {
                    repeat = null;
                } else {
                    repeat =  cursor.getInt(columnRepeat);
                }

                int repeatValue = cursor.getInt(columnRepeatValue);
                long alarmDate = cursor.getLong(columnAlarmDate);
                String title = cursor.getString(columnTitle);
                String notes = cursor.getString(columnNotes);
                int state = cursor.getInt(columnState);
                int version = cursor.getInt(columnVersion);
                tasks.add(new Task(id, active, repeat, repeatValue, alarmDate, title, notes, state, version));
            }

            result = tasks;
        } finally {
            cursor.close();
            statement.release();
        }

        return result;
    }

    @Override
    public LiveData<List<Task>> getAllTasksLive() {
        // The query is acquired once for the lifetime of the returned LiveData, so it is not
        // released in a finally block here.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from tasks order by ALARM_DATE", 0);
        // The tracker watches the tasks table and reruns call() after it changes. false marks the
        // query as not running inside a transaction.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"tasks"}, false, new Callable<List<Task>>() {
            // The query is shared by every run of the callable, so it is released only when the callable is collected.
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<Task> call() throws Exception {
                // call() runs the shared query each time, so nothing in this method may change its
                // bindings. It does not call assertNotMainThread.
                Cursor cursor = DBUtil.query(database, statement, false, null);

                List<Task> result;
                try {
                    int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "ID");
                    int columnActive = CursorUtil.getColumnIndexOrThrow(cursor, "ACTIVE");
                    int columnRepeat = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT");
                    int columnRepeatValue = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT_VALUE");
                    int columnAlarmDate = CursorUtil.getColumnIndexOrThrow(cursor, "ALARM_DATE");
                    int columnTitle = CursorUtil.getColumnIndexOrThrow(cursor, "TITLE");
                    int columnNotes = CursorUtil.getColumnIndexOrThrow(cursor, "NOTES");
                    int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "STATE");
                    int columnVersion = CursorUtil.getColumnIndexOrThrow(cursor, "VERSION");

                    List<Task> tasks = new ArrayList<>(cursor.getCount());

                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(columnId);
                        Integer activeValue;
                        if (cursor.isNull(columnActive)) {
                            activeValue = null;
                        } else {
                            activeValue = cursor.getInt(columnActive);
                        }

                        Boolean active = activeValue == null ? null : activeValue != 0;
                        Integer repeat;
                        if (cursor.isNull(columnRepeat)) {
                            repeat = null;
                        } else {
                            repeat =  cursor.getInt(columnRepeat);
                        }

                        int repeatValue = cursor.getInt(columnRepeatValue);
                        long alarmDate = cursor.getLong(columnAlarmDate);
                        String title = cursor.getString(columnTitle);
                        String notes = cursor.getString(columnNotes);
                        int state = cursor.getInt(columnState);
                        int version = cursor.getInt(columnVersion);
                        tasks.add(new Task(id, active, repeat, repeatValue, alarmDate, title, notes, state, version));
                    }

                    result = tasks;
                } finally {
                    // Only the cursor is closed after each run. The query stays acquired for the
                    // next invalidation.
                    cursor.close();
                }

                return result;
            }
        });
    }

    @Override
    public LiveData<List<Task>> getActiveTasksLive() {
        // Same filter and ordering as getActiveTasks, but observed through LiveData instead of
        // read once.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from tasks where STATE != 3 order by ALARM_DATE", 0);
        // Same tracker setup as getAllTasksLive, so this list also refreshes after any change to
        // the tasks table, not only changes to rows that are not in state 3.
        return this.database.getInvalidationTracker().createLiveData(new String[]{"tasks"}, false, new Callable<List<Task>>() {
            // The query is shared by every run of the callable, so it is released only when the callable is collected.
            @Override
            protected void finalize() {
                statement.release();
            }

            @Override
            public List<Task> call() throws Exception {
                // Each invalidation opens a new cursor on the shared query. The cursor's lifetime
                // is one run, while the query's lifetime is that of the callable.
                Cursor cursor = DBUtil.query(database, statement, false, null);

                List<Task> result;
                try {
                    int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "ID");
                    int columnActive = CursorUtil.getColumnIndexOrThrow(cursor, "ACTIVE");
                    int columnRepeat = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT");
                    int columnRepeatValue = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT_VALUE");
                    int columnAlarmDate = CursorUtil.getColumnIndexOrThrow(cursor, "ALARM_DATE");
                    int columnTitle = CursorUtil.getColumnIndexOrThrow(cursor, "TITLE");
                    int columnNotes = CursorUtil.getColumnIndexOrThrow(cursor, "NOTES");
                    int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "STATE");
                    int columnVersion = CursorUtil.getColumnIndexOrThrow(cursor, "VERSION");

                    List<Task> tasks = new ArrayList<>(cursor.getCount());

                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(columnId);
                        Integer activeValue;
                        if (cursor.isNull(columnActive)) {
                            activeValue = null;
                        } else {
                            activeValue = cursor.getInt(columnActive);
                        }

                        Boolean active = activeValue == null ? null : activeValue != 0;
                        Integer repeat;
                        if (cursor.isNull(columnRepeat)) {
                            repeat = null;
                        } else {
                            repeat =  cursor.getInt(columnRepeat);
                        }

                        int repeatValue = cursor.getInt(columnRepeatValue);
                        long alarmDate = cursor.getLong(columnAlarmDate);
                        String title = cursor.getString(columnTitle);
                        String notes = cursor.getString(columnNotes);
                        int state = cursor.getInt(columnState);
                        int version = cursor.getInt(columnVersion);
                        tasks.add(new Task(id, active, repeat, repeatValue, alarmDate, title, notes, state, version));
                    }

                    result = tasks;
                } finally {
                    cursor.close();
                }

                return result;
            }
        });
    }

    @Override
    public Task getTaskById(String id) {
        // One placeholder is reserved for the id. The id arrives as a String and is bound as text,
        // while ID is read back below with getInt.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select * from tasks where ID = ? and STATE != 3", 1);
        // A null id binds NULL. Because ID = NULL is never true in SQL, the query then matches
        // nothing and the method returns null.
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }

        database.assertNotMainThread();
        Task result;
        Cursor cursor = DBUtil.query(database, statement, false, null);

        try {
            int columnId = CursorUtil.getColumnIndexOrThrow(cursor, "ID");
            int columnActive = CursorUtil.getColumnIndexOrThrow(cursor, "ACTIVE");
            int columnRepeat = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT");
            int columnRepeatValue = CursorUtil.getColumnIndexOrThrow(cursor, "REPEAT_VALUE");
            int columnAlarmDate = CursorUtil.getColumnIndexOrThrow(cursor, "ALARM_DATE");
            int columnTitle = CursorUtil.getColumnIndexOrThrow(cursor, "TITLE");
            int columnNotes = CursorUtil.getColumnIndexOrThrow(cursor, "NOTES");
            int columnState = CursorUtil.getColumnIndexOrThrow(cursor, "STATE");
            int columnVersion = CursorUtil.getColumnIndexOrThrow(cursor, "VERSION");

            Task task = null;
            // Only the first matching row is mapped. No match leaves task null, and any rows after
            // the first are ignored.
            if (cursor.moveToFirst()) {
                // The local is named taskId so it does not shadow the String parameter id, which
                // is already bound to the query above.
                int taskId = cursor.getInt(columnId);
                Integer activeValue;
                if (cursor.isNull(columnActive)) {
                    activeValue = null;
                } else {
                    activeValue = cursor.getInt(columnActive);
                }

                Boolean active = activeValue == null ? null : activeValue != 0;
                Integer repeat;
                if (cursor.isNull(columnRepeat)) {
                    repeat = null;
                } else {
                    repeat = cursor.getInt(columnRepeat);
                }

                int repeatValue = cursor.getInt(columnRepeatValue);
                long alarmDate = cursor.getLong(columnAlarmDate);
                String title = cursor.getString(columnTitle);
                String notes = cursor.getString(columnNotes);
                int state = cursor.getInt(columnState);
                int version = cursor.getInt(columnVersion);
                task = new Task(taskId, active, repeat, repeatValue, alarmDate, title, notes, state, version);
            }

            result = task;
        } finally {
            cursor.close();
            statement.release();
        }

        return result;
    }

    @Override
    public int countById(String id) {
        // The same ID and STATE filter as getTaskById, so the count agrees with whether that
        // method would find a row.
        final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire("select count(*) from tasks where ID = ? and STATE != 3", 1);
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }

        database.assertNotMainThread();
        int count;
        Cursor cursor = DBUtil.query(database, statement, false, null);

        try {
            // count(*) yields one row even when nothing matches. The fallback to 0 covers only a
            // cursor that has no rows at all.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
                // Returning inside try still runs the finally block, so the cursor is closed and
                // the query released on this path too.
                return count;
            }

            count = 0;
        } finally {
            cursor.close();
            statement.release();
        }

        return count;
    }
}
