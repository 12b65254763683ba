/*
 * Maps Pigeon objects to rows of the pigeons table and back, all through the one RoomDatabase
 * passed to the constructor. Writes go through three statement adapters, and each write method
 * opens its own transaction around a single adapter call. Reads take a pooled RoomSQLiteQuery, run
 * it with DBUtil.query, copy every column of each row into a new Pigeon, then close the cursor and
 * release the query. Most reads leave out rows whose STATE is 3, while getPigeonsLive and
 * getPigeonsToSync return every row and getSyncedPigeons keeps only STATE 2. The two LiveData
 * reads hold on to their query and run it again whenever Room reports that pigeons has changed.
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
 * DAO for the pigeons table. Each adapter is built once here and reused for every call. Its SQL
 * from createQuery() and its bind() must stay in step: bind() fills exactly the placeholders that
 * SQL declares, by position.
 */
public final class PigeonDaoImpl implements PigeonDao {
  /**
   * Shared by every method here: it opens the transactions, runs the queries, enforces the
   * main-thread check and supplies the invalidation tracker for the LiveData reads.
   */
  private final RoomDatabase database;

  /**
   * Writes all 14 columns, in the same order as Pigeon's constructor arguments, so insert and read
   * stay symmetric.
   */
  private final EntityInsertionAdapter<Pigeon> insertionAdapterOfPigeon;

  /**
   * Matches a row by ID only, so the other fields of the Pigeon passed in play no part in choosing
   * what is deleted.
   */
  private final EntityDeletionOrUpdateAdapter<Pigeon> deletionAdapterOfPigeon;

  /**
   * Rewrites all 14 columns of the row whose ID equals the pigeon's ID.
   */
  private final EntityDeletionOrUpdateAdapter<Pigeon> updateAdapterOfPigeon;


  /**
   * The adapters capture the database here, so each one runs its statement against the same
   * database as the read methods below.
   */
  public PigeonDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapterOfPigeon = new EntityInsertionAdapter<Pigeon>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that clashes on a unique or primary-key constraint is deleted and
        // the new row is written in its place. For example, inserting a Pigeon whose ID already
        // exists replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `pigeons` (`ID`,`RING_ID`,`BIRTH_YEAR`,`IMAGE`,`PIGEON_TYPE`,`PIGEON_COLOR`,`FATHER`,`MOTHER`,`LOFT_NAME`,`GENDER`,`STATUS`,`NOTES`,`STATE`,`VERSION`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Pigeon value) {
        // Numeric fields are bound with bindLong and need no null check. Each String field is
        // bound as SQL NULL when the getter returns null, and as text otherwise.
        stmt.bindLong(1, value.getId());
        if (value.getRingId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRingId());
        }
        stmt.bindLong(3, value.getBirthYear());
        if (value.getImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImage());
        }
        if (value.getPigeonType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPigeonType());
        }
        if (value.getPigeonColor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPigeonColor());
        }
        if (value.getFather() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFather());
        }
        if (value.getMother() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMother());
        }
        if (value.getLoftName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLoftName());
        }
        // GENDER, STATUS, STATE and VERSION are ints in Pigeon, so they are always written as
        // numbers and can never be NULL through this adapter.
        stmt.bindLong(10, value.getGender());
        stmt.bindLong(11, value.getStatus());
        if (value.getNotes() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNotes());
        }
        stmt.bindLong(13, value.getState());
        stmt.bindLong(14, value.getVersion());
      }
    };
    // Only the ID is read from the Pigeon, so a Pigeon holding nothing but the right ID is enough
    // to delete the row.
    this.deletionAdapterOfPigeon = new EntityDeletionOrUpdateAdapter<Pigeon>(database) {
      @Override
      public String createQuery() {
        // With no LIMIT, every row that has this ID is removed, and handle() reports how many rows
        // that was.
        return "DELETE FROM `pigeons` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Pigeon value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.updateAdapterOfPigeon = new EntityDeletionOrUpdateAdapter<Pigeon>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw. Because the enclosing transaction is then
        // never marked successful, endTransaction rolls the write back.
        return "UPDATE OR ABORT `pigeons` SET `ID` = ?,`RING_ID` = ?,`BIRTH_YEAR` = ?,`IMAGE` = ?,`PIGEON_TYPE` = ?,`PIGEON_COLOR` = ?,`FATHER` = ?,`MOTHER` = ?,`LOFT_NAME` = ?,`GENDER` = ?,`STATUS` = ?,`NOTES` = ?,`STATE` = ?,`VERSION` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Pigeon value) {
        stmt.bindLong(1, value.getId());
        if (value.getRingId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRingId());
        }
        stmt.bindLong(3, value.getBirthYear());
        if (value.getImage() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImage());
        }
        if (value.getPigeonType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPigeonType());
        }
        if (value.getPigeonColor() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPigeonColor());
        }
        if (value.getFather() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getFather());
        }
        if (value.getMother() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getMother());
        }
        if (value.getLoftName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLoftName());
        }
        stmt.bindLong(10, value.getGender());
        stmt.bindLong(11, value.getStatus());
        if (value.getNotes() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNotes());
        }
        stmt.bindLong(13, value.getState());
        stmt.bindLong(14, value.getVersion());
        // The WHERE placeholder gets the same ID as the SET `ID` placeholder at position 1. The
        // row's key is therefore written back unchanged, and this adapter cannot move a pigeon to
        // a different ID.
        stmt.bindLong(15, value.getId());
      }
    };
  }

  /**
   * The single write is wrapped in try/finally. setTransactionSuccessful() is reached only when the
   * adapter call returns normally, and endTransaction() runs on every path, including when the
   * write throws.
   */
  @Override
  public long insertPigeon(Pigeon pigeon) {
    // Throws when called on the main thread, unless the database was built to allow main-thread
    // queries. It runs before the transaction opens, so no transaction is left half-begun.
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      // Returns the SQLite rowid of the newly written row, and also when OR REPLACE removed an
      // older row to make room for it.
      long _result = insertionAdapterOfPigeon.insertAndReturnId(pigeon);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns the number of rows removed. The count is 0 when no row has the pigeon's ID, and that
   * case does not throw.
   */
  @Override
  public int deletePigeon(Pigeon pigeon) {
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      int _total = 0;
      // handle() binds the ID, runs the DELETE and returns the number of rows changed. The += adds
      // that count to a total that starts at 0.
      _total += deletionAdapterOfPigeon.handle(pigeon);
      database.setTransactionSuccessful();
      return _total;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * No result is returned, so an update that matches no row finishes silently and leaves the table
   * unchanged.
   */
  @Override
  public void updatePigeon(Pigeon pigeon) {
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      // The row count that handle() returns is not used.
      updateAdapterOfPigeon.handle(pigeon);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Like findPigeonById, this matches the pigeon's ID (a photo's file name, a cloud document's
   * name). count(*) always yields exactly one row, so the else branch only covers a cursor that
   * has none.
   * Rows with STATE 3 are left out. Rows whose STATE is NULL are left out as well, because NULL !=
   * 3 is not true in SQL.
   */
  @Override
  public int countById(String id) {
    // The query takes one argument, and acquire's second parameter, 1, must equal the number of ?
    // placeholders in the SQL.
    final String _sql = "select count(*) from pigeons where ID = ? and STATE != 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id is bound as SQL NULL, and ID = NULL is never true in SQL. The count for a null id
    // is therefore 0.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    database.assertNotMainThread();
    // The main-thread check sits just before the query runs, after the pooled statement has been
    // filled. The false argument means the cursor is not copied into memory first, so it must be
    // read before the finally block closes it.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // This runs whether or not reading throws, so the cursor is closed and release() is called
      // on the statement on every path.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The key is the pigeon's ID, as every caller passes it: the part after a parent's "id=", the
   * "pigeonID" extra, a cloud document's name. Returns null when nothing matches. If several rows
   * match, only the first one the cursor reports is used. Which row that is is not fixed, since
   * the query has no ORDER BY.
   */
  @Override
  public Pigeon findPigeonById(String id) {
    // Uses the same WHERE clause as countById, so when a row is found here, countById gives at
    // least 1 for the same id.
    final String _sql = "select * from pigeons where ID = ? and STATE != 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // As in countById, a null id matches no row, so the method returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Each column index is looked up by name once, before any row is read. If SELECT * does not
      // return one of these names, the call throws, so the table's column names must match these
      // strings exactly.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfRingId = CursorUtil.getColumnIndexOrThrow(_cursor, "RING_ID");
      final int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "BIRTH_YEAR");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      final int _cursorIndexOfPigeonType = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_TYPE");
      final int _cursorIndexOfPigeonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_COLOR");
      final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "GENDER");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final Pigeon _result;
      // moveToFirst() returns false on an empty result. That false leads to the null return, and
      // no Pigeon is built.
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpRingId;
        _tmpRingId = _cursor.getString(_cursorIndexOfRingId);
        final int _tmpBirthYear;
        _tmpBirthYear = _cursor.getInt(_cursorIndexOfBirthYear);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpPigeonType;
        _tmpPigeonType = _cursor.getString(_cursorIndexOfPigeonType);
        final String _tmpPigeonColor;
        _tmpPigeonColor = _cursor.getString(_cursorIndexOfPigeonColor);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        // Values are passed positionally, and several neighbouring slots share a type. Swapping
        // two String arguments, such as father and mother, would still compile but mix up the
        // fields.
        _result = new Pigeon(_tmpId,_tmpRingId,_tmpBirthYear,_tmpImage,_tmpPigeonType,_tmpPigeonColor,_tmpFather,_tmpMother,_tmpLoftName,_tmpGender,_tmpStatus,_tmpNotes,_tmpState,_tmpVersion);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Each observer gets the same query, with the same STATE and BIRTH_YEAR filtering and order as
   * getAll, but the result is delivered as LiveData.
   */
  @Override
  public LiveData<List<Pigeon>> getAllLive() {
    final String _sql = "select * from pigeons where STATE != 3 order by BIRTH_YEAR";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table list tells Room which table to watch. After any write to pigeons, the callable
    // runs again and the LiveData receives a fresh list. The false argument means the query is not
    // wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"pigeons"}, false, new Callable<List<Pigeon>>() {
      // The pooled query is released only once the callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }

      // Room runs this on its own query executor, not on the caller's thread. That is why no
      // assertNotMainThread call appears before the query.
      @Override
      public List<Pigeon> call() throws Exception {
        // The same _statement is reused for every run of this callable. The finally block below
        // therefore only closes the cursor and leaves the query unreleased.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfRingId = CursorUtil.getColumnIndexOrThrow(_cursor, "RING_ID");
          final int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "BIRTH_YEAR");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
          final int _cursorIndexOfPigeonType = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_TYPE");
          final int _cursorIndexOfPigeonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_COLOR");
          final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
          final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
          final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "GENDER");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
          // getCount() sizes the list up front. moveToNext() starts before the first row, so an
          // empty result skips the loop and returns an empty list, never null.
          final List<Pigeon> _result = new ArrayList<Pigeon>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Pigeon _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpRingId;
            _tmpRingId = _cursor.getString(_cursorIndexOfRingId);
            final int _tmpBirthYear;
            _tmpBirthYear = _cursor.getInt(_cursorIndexOfBirthYear);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final String _tmpPigeonType;
            _tmpPigeonType = _cursor.getString(_cursorIndexOfPigeonType);
            final String _tmpPigeonColor;
            _tmpPigeonColor = _cursor.getString(_cursorIndexOfPigeonColor);
            final String _tmpFather;
            _tmpFather = _cursor.getString(_cursorIndexOfFather);
            final String _tmpMother;
            _tmpMother = _cursor.getString(_cursorIndexOfMother);
            final String _tmpLoftName;
            _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            _item = new Pigeon(_tmpId,_tmpRingId,_tmpBirthYear,_tmpImage,_tmpPigeonType,_tmpPigeonColor,_tmpFather,_tmpMother,_tmpLoftName,_tmpGender,_tmpStatus,_tmpNotes,_tmpState,_tmpVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Runs once and returns a snapshot, so later writes do not change the list it returned. Rows
   * come out in ascending BIRTH_YEAR order, and rows with equal years have no fixed order among
   * themselves.
   */
  @Override
  public List<Pigeon> getAll() {
    // Rows whose STATE is 3 are left out, as are rows whose STATE is NULL, because NULL != 3 is
    // not true in SQL.
    final String _sql = "select * from pigeons where STATE != 3 order by BIRTH_YEAR";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfRingId = CursorUtil.getColumnIndexOrThrow(_cursor, "RING_ID");
      final int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "BIRTH_YEAR");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      final int _cursorIndexOfPigeonType = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_TYPE");
      final int _cursorIndexOfPigeonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_COLOR");
      final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "GENDER");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final List<Pigeon> _result = new ArrayList<Pigeon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pigeon _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpRingId;
        _tmpRingId = _cursor.getString(_cursorIndexOfRingId);
        final int _tmpBirthYear;
        _tmpBirthYear = _cursor.getInt(_cursorIndexOfBirthYear);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpPigeonType;
        _tmpPigeonType = _cursor.getString(_cursorIndexOfPigeonType);
        final String _tmpPigeonColor;
        _tmpPigeonColor = _cursor.getString(_cursorIndexOfPigeonColor);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new Pigeon(_tmpId,_tmpRingId,_tmpBirthYear,_tmpImage,_tmpPigeonType,_tmpPigeonColor,_tmpFather,_tmpMother,_tmpLoftName,_tmpGender,_tmpStatus,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Unlike getAllLive, this has no STATE filter, so observers also see rows whose STATE is 3.
   */
  @Override
  public LiveData<List<Pigeon>> getPigeonsLive() {
    // The only condition is the sort, so every row in the table is emitted, whatever its STATE.
    final String _sql = "select * from pigeons order by BIRTH_YEAR";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"pigeons"}, false, new Callable<List<Pigeon>>() {
      // The pooled query is released only once the callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Pigeon> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfRingId = CursorUtil.getColumnIndexOrThrow(_cursor, "RING_ID");
          final int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "BIRTH_YEAR");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
          final int _cursorIndexOfPigeonType = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_TYPE");
          final int _cursorIndexOfPigeonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_COLOR");
          final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
          final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
          final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
          final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "GENDER");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
          final List<Pigeon> _result = new ArrayList<Pigeon>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Pigeon _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpRingId;
            _tmpRingId = _cursor.getString(_cursorIndexOfRingId);
            final int _tmpBirthYear;
            _tmpBirthYear = _cursor.getInt(_cursorIndexOfBirthYear);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final String _tmpPigeonType;
            _tmpPigeonType = _cursor.getString(_cursorIndexOfPigeonType);
            final String _tmpPigeonColor;
            _tmpPigeonColor = _cursor.getString(_cursorIndexOfPigeonColor);
            final String _tmpFather;
            _tmpFather = _cursor.getString(_cursorIndexOfFather);
            final String _tmpMother;
            _tmpMother = _cursor.getString(_cursorIndexOfMother);
            final String _tmpLoftName;
            _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
            final int _tmpGender;
            _tmpGender = _cursor.getInt(_cursorIndexOfGender);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            _item = new Pigeon(_tmpId,_tmpRingId,_tmpBirthYear,_tmpImage,_tmpPigeonType,_tmpPigeonColor,_tmpFather,_tmpMother,_tmpLoftName,_tmpGender,_tmpStatus,_tmpNotes,_tmpState,_tmpVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  /**
   * Counts the same rows getAll returns, so the value equals getAll().size() when nothing is
   * written between the two calls.
   */
  @Override
  public int countPigeons() {
    final String _sql = "select count(*) from pigeons where STATE != 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // count(*) without GROUP BY gives one row even when the table is empty, and in that case the
      // value read here is 0.
      if (_cursor.moveToFirst()) {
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

  /**
   * Returns every row in ascending BIRTH_YEAR order, with no STATE filter. Rows with STATE 3,
   * which every other one-shot read except getSyncedPigeons leaves out, are included here.
   */
  @Override
  public List<Pigeon> getPigeonsToSync() {
    // Uses the same SQL as getPigeonsLive, but returns a one-time list instead of one that
    // refreshes.
    final String _sql = "select * from pigeons order by BIRTH_YEAR";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs on the caller's thread, so it must be called from a background thread like the other
    // one-shot reads.
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfRingId = CursorUtil.getColumnIndexOrThrow(_cursor, "RING_ID");
      final int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "BIRTH_YEAR");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      final int _cursorIndexOfPigeonType = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_TYPE");
      final int _cursorIndexOfPigeonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_COLOR");
      final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "GENDER");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final List<Pigeon> _result = new ArrayList<Pigeon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pigeon _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpRingId;
        _tmpRingId = _cursor.getString(_cursorIndexOfRingId);
        final int _tmpBirthYear;
        _tmpBirthYear = _cursor.getInt(_cursorIndexOfBirthYear);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpPigeonType;
        _tmpPigeonType = _cursor.getString(_cursorIndexOfPigeonType);
        final String _tmpPigeonColor;
        _tmpPigeonColor = _cursor.getString(_cursorIndexOfPigeonColor);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new Pigeon(_tmpId,_tmpRingId,_tmpBirthYear,_tmpImage,_tmpPigeonType,_tmpPigeonColor,_tmpFather,_tmpMother,_tmpLoftName,_tmpGender,_tmpStatus,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Keeps only rows whose STATE is exactly 2. For example, a row with STATE 2 is returned here and
   * also by getAll, while a row with STATE 3 is returned only by getPigeonsToSync and
   * getPigeonsLive.
   */
  @Override
  public List<Pigeon> getSyncedPigeons() {
    // There is no ORDER BY, so unlike the other list reads, the order of the rows is not fixed.
    final String _sql = "select * from pigeons where STATE = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfRingId = CursorUtil.getColumnIndexOrThrow(_cursor, "RING_ID");
      final int _cursorIndexOfBirthYear = CursorUtil.getColumnIndexOrThrow(_cursor, "BIRTH_YEAR");
      final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      final int _cursorIndexOfPigeonType = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_TYPE");
      final int _cursorIndexOfPigeonColor = CursorUtil.getColumnIndexOrThrow(_cursor, "PIGEON_COLOR");
      final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      final int _cursorIndexOfGender = CursorUtil.getColumnIndexOrThrow(_cursor, "GENDER");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "STATUS");
      final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      // Rows with a NULL STATE do not match STATE = 2, so they never reach this list.
      final List<Pigeon> _result = new ArrayList<Pigeon>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pigeon _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpRingId;
        _tmpRingId = _cursor.getString(_cursorIndexOfRingId);
        final int _tmpBirthYear;
        _tmpBirthYear = _cursor.getInt(_cursorIndexOfBirthYear);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final String _tmpPigeonType;
        _tmpPigeonType = _cursor.getString(_cursorIndexOfPigeonType);
        final String _tmpPigeonColor;
        _tmpPigeonColor = _cursor.getString(_cursorIndexOfPigeonColor);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final int _tmpGender;
        _tmpGender = _cursor.getInt(_cursorIndexOfGender);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new Pigeon(_tmpId,_tmpRingId,_tmpBirthYear,_tmpImage,_tmpPigeonType,_tmpPigeonColor,_tmpFather,_tmpMother,_tmpLoftName,_tmpGender,_tmpStatus,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether the row loop ends normally or
      // throws, so the statement returns to the pool on every path.
      _cursor.close();
      _statement.release();
    }
  }
}
