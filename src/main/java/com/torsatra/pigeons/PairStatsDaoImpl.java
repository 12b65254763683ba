/*
 * Room DAO for the pairs_stats table, mapping each row to a PairStats built from six columns.
 * Writes go through three adapters built once in the constructor, each call wrapped in its own
 * transaction on the shared database. Reads acquire a pooled RoomSQLiteQuery, bind arguments, read
 * the cursor by column index and release both in a finally block. Row identity is the ID column
 * throughout: insert replaces by ID, and update and delete match on ID.
 */
package com.torsatra.pigeons;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PairStatsDaoImpl implements PairStatsDao {
  /**
   * Shared with the three adapters, which compile their statements against it.
   */
  private final RoomDatabase db;

  private final EntityInsertionAdapter<PairStats> insertionAdapterOfPairStats;

  private final EntityDeletionOrUpdateAdapter<PairStats> deletionAdapterOfPairStats;

  private final EntityDeletionOrUpdateAdapter<PairStats> updateAdapterOfPairStats;

  public PairStatsDaoImpl(RoomDatabase database) {
    this.db = database;
    // INSERT OR REPLACE means inserting a PairStats whose ID already exists overwrites that row
    // instead of failing; a bound 0 is stored as ID 0, since only NULL gets a new key.
    this.insertionAdapterOfPairStats = new EntityInsertionAdapter<PairStats>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `pairs_stats` (`ID`,`NEST_NUMBER`,`ADDED_DATE`,`ACTIVATED_EGGS`,`HATCHED_EGGS`,`VERSION`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PairStats value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getNestNo());
        stmt.bindLong(3, value.getAddedDate());
        stmt.bindLong(4, value.getActiveEggs());
        stmt.bindLong(5, value.getHatchedEggs());
        stmt.bindLong(6, value.getVersion());
      }
    };
    // Only the ID is bound, so the other fields of the passed object are ignored and an outdated
    // copy still deletes the row.
    this.deletionAdapterOfPairStats = new EntityDeletionOrUpdateAdapter<PairStats>(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM `pairs_stats` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PairStats value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // ID is bound twice, at position 1 to set it and at 7 in the WHERE; both read getId(), so an
    // update can never move a row to another ID, and OR ABORT aborts the statement on a constraint
    // error.
    this.updateAdapterOfPairStats = new EntityDeletionOrUpdateAdapter<PairStats>(database) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `pairs_stats` SET `ID` = ?,`NEST_NUMBER` = ?,`ADDED_DATE` = ?,`ACTIVATED_EGGS` = ?,`HATCHED_EGGS` = ?,`VERSION` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PairStats value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getNestNo());
        stmt.bindLong(3, value.getAddedDate());
        stmt.bindLong(4, value.getActiveEggs());
        stmt.bindLong(5, value.getHatchedEggs());
        stmt.bindLong(6, value.getVersion());
        stmt.bindLong(7, value.getId());
      }
    };
  }

  /**
   * insertAndReturnId returns the rowid; ID is an INTEGER primary key and so aliases the rowid,
   * meaning inserting ID 7 returns 7.
   */
  @Override
  public long insertStats(PairStats stats) {
    // Rejects a call made inside a suspending Room transaction, since this blocking transaction
    // could not join it.
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      long _result = insertionAdapterOfPairStats.insertAndReturnId(stats);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int updateStats(PairStats stats) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      int _total = 0;
      // handle returns the rows changed: 1 when a row with that ID exists, 0 otherwise.
      _total += updateAdapterOfPairStats.handle(stats);
      db.setTransactionSuccessful();
      return _total;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * No count is returned, so deleting a missing ID passes silently.
   */
  @Override
  public void deleteStats(PairStats stats) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      deletionAdapterOfPairStats.handle(stats);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<PairStats> getAllStats() {
    // Ascending by ADDED_DATE; rows with equal dates come back in no set order.
    final String _sql = "select * from pairs_stats order by ADDED_DATE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // The cursor is not copied and no cancellation signal is used.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Column indexes are resolved once before the loop and throw if a column is absent.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      final int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      final int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      final int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      // An empty table yields an empty list, not null.
      final List<PairStats> _result = new ArrayList<PairStats>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PairStats _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final int _tmpActiveEggs;
        _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        final int _tmpHatchedEggs;
        _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new PairStats(_tmpId,_tmpNestNo,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the statement back to Room's pool run even if mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PairStats getStats(int id) {
    final String _sql = "select * from pairs_stats where ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      final int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      final int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      final int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final PairStats _result;
      // Only the first row is read; ID is the primary key, so at most one matches, and null comes
      // back when none does.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final int _tmpActiveEggs;
        _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        final int _tmpHatchedEggs;
        _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _result = new PairStats(_tmpId,_tmpNestNo,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpVersion);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countStats(String id) {
    final String _sql = "select count(*) from pairs_stats where ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _result;
      // count(*) without grouping yields one row, so the else branch only guards an empty cursor;
      // the value is 0 or 1 since ID is unique.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<PairStats> getStatsByDate(long date) {
    // Strictly earlier: date 1000 returns a row added at 999 but not one at 1000, and with no
    // ORDER BY the order is unspecified.
    final String _sql = "select * from pairs_stats where ? > ADDED_DATE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, date);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      final int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      final int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      final int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      // Same mapping as getAllStats; no match gives an empty list.
      final List<PairStats> _result = new ArrayList<PairStats>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PairStats _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final int _tmpActiveEggs;
        _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        final int _tmpHatchedEggs;
        _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new PairStats(_tmpId,_tmpNestNo,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
