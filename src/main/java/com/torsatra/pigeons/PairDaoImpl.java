/*
 * Maps Pair objects to rows of the Room table pairs and back. The constructor builds three
 * adapters whose bind methods write a Pair's eighteen fields by position into INSERT OR REPLACE,
 * DELETE and UPDATE statements. Each write method runs its adapter inside its own transaction.
 * Each read acquires a RoomSQLiteQuery, runs it through DBUtil.query, finds the eighteen columns
 * by name and rebuilds Pair objects in constructor order. Every synchronous method first calls
 * assertNotMainThread, while the two LiveData methods rerun their query whenever the pairs table
 * changes, and seven of the eleven reads filter out rows with STATE 3.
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
 * The only state is the final database and the three adapters set in the constructor, so once an
 * instance exists its methods can be called in any order.
 */
public final class PairDaoImpl implements PairDao {
  /**
   * Every method uses this one database. The adapters are built against it, synchronous calls
   * check the calling thread and open transactions on it, and the LiveData methods take its
   * invalidation tracker to learn when pairs changes.
   */
  private final RoomDatabase database;

  /**
   * Backs insertPair. Its statement is INSERT OR REPLACE, so inserting a Pair whose row would
   * break a unique constraint on pairs removes the conflicting row and writes the new one instead
   * of failing.
   */
  private final EntityInsertionAdapter<Pair> insertionAdapter;

  /**
   * Backs deletePair. Its statement matches on ID alone, so only the Pair's id matters and every
   * other field of the Pair passed in is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<Pair> deletionAdapter;

  /**
   * Backs updatePair. It has the same adapter type as the deletion adapter, but its statement
   * rewrites every column of the row whose ID matches.
   */
  private final EntityDeletionOrUpdateAdapter<Pair> updateAdapter;

  /**
   * Only stores the database and builds the adapters. Each adapter pairs the SQL from createQuery
   * with a bind method that fills its placeholders, so the two must always be changed together.
   */
  public PairDaoImpl(final RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Pair>(database) {
      @Override
      public String createQuery() {
        // The eighteen placeholders take values in the order of the column list, and bind below
        // fills them as 1 to 18 in that same order. Adding or moving a column means changing the
        // list, the placeholder count and every bind index together.
        return "INSERT OR REPLACE INTO `pairs` (`ID`,`IMAGE`,`ACTIVATED_ALARM`,`HATCHED_ALARM`,`WEARING_RING_ALARM`,`INCUBATION_STATE`,`INCUBATION_DATA`,`NEST_NUMBER`,`PAIR_TYPE`,`FATHER`,`MOTHER`,`LOFT_NAME`,`ADDED_DATE`,`ACTIVATED_EGGS`,`HATCHED_EGGS`,`NOTES`,`STATE`,`VERSION`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Pair value) {
        stmt.bindLong(1, value.getId());
        if (value.getImage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImage());
        }
        // SQLite has no boolean type, so the three alarm flags are written as 1 or 0. The readers
        // turn them back with != 0.
        stmt.bindLong(3, value.getActiveAlarm() ? 1L : 0L);
        stmt.bindLong(4, value.getHatchedAlarm() ? 1L : 0L);
        stmt.bindLong(5, value.getWearingRingAlarm() ? 1L : 0L);
        // The incubation state is a plain int, so it is bound without a null check and is never
        // stored as NULL by this adapter.
        stmt.bindLong(6, value.getIncubationState());
        if (value.getIncubationData() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIncubationData());
        }
        stmt.bindLong(8, value.getNestNo());
        if (value.getPairType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPairType());
        }
        if (value.getFather() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFather());
        }
        if (value.getMother() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMother());
        }
        if (value.getLoftName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLoftName());
        }
        // ADDED_DATE is the sort key for most of the list queries and the value compared in
        // getPairsByAddedDate.
        stmt.bindLong(13, value.getAddedDate());
        // Egg counts are nullable Integers, and null is written as SQL NULL, not 0. The where
        // clauses in getPairsAwaitingActivatedEggs, getPairsAwaitingHatchedEggs and
        // getPairsAwaitingRings depend on NULL and 0 staying distinct.
        if (value.getActiveEggs() == null) {
          stmt.bindNull(14);
        } else {
          // The null check has to come first. bindLong takes a primitive, so unboxing a null
          // Integer here would throw a NullPointerException.
          stmt.bindLong(14, value.getActiveEggs());
        }
        if (value.getHatchedEggs() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getHatchedEggs());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getNotes());
        }
        // STATE comes from an int, so this adapter never writes it as NULL. A NULL STATE would
        // fail every STATE != 3 filter, because a comparison with NULL is not true.
        stmt.bindLong(17, value.getState());
        stmt.bindLong(18, value.getVersion());
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Pair>(database) {
      @Override
      public String createQuery() {
        // Deletes by ID only. If no row has that ID, the statement changes nothing and deletePair
        // reports 0.
        return "DELETE FROM `pairs` WHERE `ID` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Pair value) {
        // There is a single placeholder, so only position 1 is bound.
        stmt.bindLong(1, value.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Pair>(database) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint violation abort this statement with an error instead
        // of replacing rows. The nineteenth placeholder belongs to the WHERE clause, after the
        // eighteen SET values.
        return "UPDATE OR ABORT `pairs` SET `ID` = ?,`IMAGE` = ?,`ACTIVATED_ALARM` = ?,`HATCHED_ALARM` = ?,`WEARING_RING_ALARM` = ?,`INCUBATION_STATE` = ?,`INCUBATION_DATA` = ?,`NEST_NUMBER` = ?,`PAIR_TYPE` = ?,`FATHER` = ?,`MOTHER` = ?,`LOFT_NAME` = ?,`ADDED_DATE` = ?,`ACTIVATED_EGGS` = ?,`HATCHED_EGGS` = ?,`NOTES` = ?,`STATE` = ?,`VERSION` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final Pair value) {
        // Positions 1 to 18 repeat the insertion adapter's binding in the same order, so a column
        // change must be mirrored in both bind methods.
        stmt.bindLong(1, value.getId());
        if (value.getImage() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getImage());
        }
        stmt.bindLong(3, value.getActiveAlarm() ? 1L : 0L);
        stmt.bindLong(4, value.getHatchedAlarm() ? 1L : 0L);
        stmt.bindLong(5, value.getWearingRingAlarm() ? 1L : 0L);
        stmt.bindLong(6, value.getIncubationState());
        if (value.getIncubationData() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getIncubationData());
        }
        stmt.bindLong(8, value.getNestNo());
        if (value.getPairType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPairType());
        }
        if (value.getFather() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getFather());
        }
        if (value.getMother() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getMother());
        }
        if (value.getLoftName() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getLoftName());
        }
        stmt.bindLong(13, value.getAddedDate());
        if (value.getActiveEggs() == null) {
          stmt.bindNull(14);
        } else {
          // As in the insertion adapter, the unboxing to long is reached only after the null
          // branch has been ruled out.
          stmt.bindLong(14, value.getActiveEggs());
        }
        if (value.getHatchedEggs() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindLong(15, value.getHatchedEggs());
        }
        if (value.getNotes() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getNotes());
        }
        stmt.bindLong(17, value.getState());
        stmt.bindLong(18, value.getVersion());
        // Position 19 binds the id again as the WHERE key. Position 1 sets ID to that same value,
        // so an update never moves a row to another ID: a Pair with id 7 runs SET ID = 7 … WHERE
        // ID = 7.
        stmt.bindLong(19, value.getId());
      }
    };
  }

  @Override
  public void updatePair(final Pair pair) {
    // Room throws here if the caller is on the main thread, before any transaction is opened.
    database.assertNotMainThread();
    // The transaction wraps the single UPDATE. If handle throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the change back.
    database.beginTransaction();
    try {
      // handle returns the number of rows changed, but this method discards it. An update for an
      // ID with no row changes nothing and reports nothing.
      updateAdapter.handle(pair);
      database.setTransactionSuccessful();
    } finally {
      // Running endTransaction in finally closes the transaction even when the update throws, so
      // the database is not left inside an open transaction.
      database.endTransaction();
    }
  }

  @Override
  public int deletePair(final Pair pair) {
    // Like the other writes, this refuses to run on the main thread before touching the database.
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      // The count starts at 0 and adds what handle returns, which is the number of rows deleted: 1
      // when a row with the Pair's ID existed, 0 when none did.
      int result = 0;
      result += deletionAdapter.handle(pair);
      database.setTransactionSuccessful();
      return result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public List<Pair> getPairsAwaitingRings() {
    // Selects rows whose WEARING_RING_ALARM is 0, whose HATCHED_EGGS is neither 0 nor NULL, and
    // whose STATE is not 3, oldest ADDED_DATE first. In SQL, NULL != 0 is not true, so
    // HATCHED_EGGS 2 is selected but 0 and NULL are not.
    final String _sql = "select * from pairs where WEARING_RING_ALARM = 0 and HATCHED_EGGS != 0 and STATE != 3 order by ADDED_DATE";
    // The second argument is the number of bind arguments, 0 here because the SQL has no
    // placeholders. acquire takes a statement from Room's shared pool, which is why it is released
    // in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // This check runs before the query, so a main-thread call fails without reading anything.
    database.assertNotMainThread();
    // Runs the query with no cancellation signal, and the false flag asks for the cursor as it is
    // rather than a copied one.
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Indexes are looked up by column name, not by position, so select * works whatever the
      // table's column order is. getColumnIndexOrThrow fails at once if a column is missing.
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
      int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
      int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
      int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
      int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
      int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
      int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      // The list is sized from getCount so it needs no regrowth. An empty result gives an empty
      // list, not null.
      final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pair _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final boolean _tmpActiveAlarm;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
        // Any nonzero stored value becomes true, which matches the 1 and 0 the adapters write.
        _tmpActiveAlarm = _tmp != 0;
        final boolean _tmpHatchedAlarm;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
        _tmpHatchedAlarm = _tmp_1 != 0;
        final boolean _tmpWearingRingAlarm;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
        _tmpWearingRingAlarm = _tmp_2 != 0;
        final int _tmpIncubationState;
        _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
        final String _tmpIncubationData;
        _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final String _tmpPairType;
        _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final Integer _tmpActiveEggs;
        // isNull is checked before reading, so a NULL egg count stays null instead of being read
        // as a number. This keeps NULL and 0 apart on the way out, as the adapters do on the way
        // in.
        if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
          _tmpActiveEggs = null;
        } else {
          _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        }
        final Integer _tmpHatchedEggs;
        if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
          _tmpHatchedEggs = null;
        } else {
          _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        }
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        // The arguments follow the Pair constructor's parameter order, which matches the adapters'
        // column order. A change to that order must be repeated in every read method here.
        _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor and the pooled statement are both released in finally, so they are returned
      // even if building a Pair throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Pair> getPairsAwaitingActivatedEggs() {
    // Picks pairs with no activated egg count recorded yet, excluding STATE 3, oldest first. Only
    // NULL matches "is null", so a pair with ACTIVATED_EGGS 0 has a recorded count and is not
    // returned.
    final String _sql = "select * from pairs where ACTIVATED_EGGS is null and STATE != 3 order by ADDED_DATE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
      int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
      int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
      int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
      int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
      int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
      int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pair _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final boolean _tmpActiveAlarm;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
        _tmpActiveAlarm = _tmp != 0;
        final boolean _tmpHatchedAlarm;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
        _tmpHatchedAlarm = _tmp_1 != 0;
        final boolean _tmpWearingRingAlarm;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
        _tmpWearingRingAlarm = _tmp_2 != 0;
        final int _tmpIncubationState;
        _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
        final String _tmpIncubationData;
        _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final String _tmpPairType;
        _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final Integer _tmpActiveEggs;
        // The query has already required ACTIVATED_EGGS to be NULL, so this branch yields null for
        // every row returned here.
        if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
          _tmpActiveEggs = null;
        } else {
          _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        }
        final Integer _tmpHatchedEggs;
        if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
          _tmpHatchedEggs = null;
        } else {
          _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        }
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Pair> getPairsToClear() {
    // Selects every row with STATE exactly 2, whatever its egg counts or alarms. There is no ORDER
    // BY, so the list comes in whatever order SQLite produces.
    final String _sql = "select * from pairs where STATE = 2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
      int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
      int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
      int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
      int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
      int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
      int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pair _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final boolean _tmpActiveAlarm;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
        _tmpActiveAlarm = _tmp != 0;
        final boolean _tmpHatchedAlarm;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
        _tmpHatchedAlarm = _tmp_1 != 0;
        final boolean _tmpWearingRingAlarm;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
        _tmpWearingRingAlarm = _tmp_2 != 0;
        final int _tmpIncubationState;
        _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
        final String _tmpIncubationData;
        _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final String _tmpPairType;
        _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final Integer _tmpActiveEggs;
        if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
          _tmpActiveEggs = null;
        } else {
          _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        }
        final Integer _tmpHatchedEggs;
        if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
          _tmpHatchedEggs = null;
        } else {
          _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        }
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        // Each row becomes a new Pair and nothing is cached between calls, so two calls give
        // distinct objects for the same row.
        _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Pair>> getPairsLive() {
    // Unlike getAllLive, this query keeps rows of every STATE, including 3, sorted by ADDED_DATE
    // with the smallest first.
    final String _sql = "select * from pairs order by ADDED_DATE";
    // The statement is acquired once, here, and reused by every run of the callable below. It is
    // not released after each run but in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches the pairs table and, while the LiveData has active observers, reruns
    // call() after each change and emits a fresh list. The false argument means the query does not
    // have to run inside a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"pairs"}, false, new Callable<List<Pair>>() {
      @Override
      public List<Pair> call() throws Exception {
        // call() runs on a Room background executor rather than on the caller's thread, which is
        // why this method has no assertNotMainThread check.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
          final int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
          final int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
          final int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
          final int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
          final int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
          final int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
          final int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
          final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
          final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
          final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
          final int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
          final int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
          final int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
          final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Pair _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final boolean _tmpActiveAlarm;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
            _tmpActiveAlarm = _tmp != 0;
            final boolean _tmpHatchedAlarm;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
            _tmpHatchedAlarm = _tmp_1 != 0;
            final boolean _tmpWearingRingAlarm;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
            _tmpWearingRingAlarm = _tmp_2 != 0;
            final int _tmpIncubationState;
            _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
            final String _tmpIncubationData;
            _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
            final int _tmpNestNo;
            _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
            final String _tmpPairType;
            _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
            final String _tmpFather;
            _tmpFather = _cursor.getString(_cursorIndexOfFather);
            final String _tmpMother;
            _tmpMother = _cursor.getString(_cursorIndexOfMother);
            final String _tmpLoftName;
            _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
            final long _tmpAddedDate;
            _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
            final Integer _tmpActiveEggs;
            if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
              _tmpActiveEggs = null;
            } else {
              _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
            }
            final Integer _tmpHatchedEggs;
            if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
              _tmpHatchedEggs = null;
            } else {
              _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
            }
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The statement must stay acquired for the next rerun.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<Pair> getRecentPairs() {
    // Same SQL as getPairsLive, but run once on the calling thread. It returns every row of every
    // STATE, the smallest ADDED_DATE first.
    final String _sql = "select * from pairs order by ADDED_DATE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
      int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
      int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
      int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
      int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
      int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
      int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pair _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final boolean _tmpActiveAlarm;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
        _tmpActiveAlarm = _tmp != 0;
        final boolean _tmpHatchedAlarm;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
        _tmpHatchedAlarm = _tmp_1 != 0;
        final boolean _tmpWearingRingAlarm;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
        _tmpWearingRingAlarm = _tmp_2 != 0;
        final int _tmpIncubationState;
        _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
        final String _tmpIncubationData;
        _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final String _tmpPairType;
        _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final Integer _tmpActiveEggs;
        if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
          _tmpActiveEggs = null;
        } else {
          _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        }
        final Integer _tmpHatchedEggs;
        if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
          _tmpHatchedEggs = null;
        } else {
          _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        }
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
        // Rows are added in cursor order, so the list keeps the ascending ADDED_DATE order of the
        // SQL.
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insertPair(final Pair pair) {
    // The main-thread check comes before beginTransaction, so a rejected call leaves no
    // transaction behind.
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      // insertAndReturnId gives the row id SQLite reports for the inserted row, and adding it to 0
      // leaves it unchanged. If the insert replaced a conflicting row, the id belongs to the newly
      // written row.
      long _result = 0;
      _result += insertionAdapter.insertAndReturnId(pair);
      // On success the insert commits when endTransaction runs in finally. A thrown exception
      // skips this line, and the insert is rolled back.
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public int countPairs() {
    // Counts pairs whose STATE is not 3. A row with STATE NULL would also be left out, since NULL
    // != 3 is not true.
    final String _sql = "select count(*) from pairs where STATE != 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // Worked case: with five rows of which two have STATE 3, the single result row holds 3 and
      // the method returns 3.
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
  public LiveData<List<Pair>> getAllLive() {
    // Same as getPairsLive except that rows with STATE 3 are left out. A new list is emitted
    // after each change to the pairs table.
    final String _sql = "select * from pairs where STATE != 3 order by ADDED_DATE";
    // As in getPairsLive, the statement is acquired once and kept until finalize at the end of
    // this method.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return database.getInvalidationTracker().createLiveData(new String[]{"pairs"}, false, new Callable<List<Pair>>() {
      @Override
      public List<Pair> call() throws Exception {
        // Each run opens a fresh cursor on the shared statement, so every emitted list reflects
        // the table after the change that triggered it.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
          final int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
          final int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
          final int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
          final int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
          final int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
          final int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
          final int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
          final int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
          final int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
          final int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
          final int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
          final int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
          final int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
          final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Pair _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpImage;
            _tmpImage = _cursor.getString(_cursorIndexOfImage);
            final boolean _tmpActiveAlarm;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
            _tmpActiveAlarm = _tmp != 0;
            final boolean _tmpHatchedAlarm;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
            _tmpHatchedAlarm = _tmp_1 != 0;
            final boolean _tmpWearingRingAlarm;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
            _tmpWearingRingAlarm = _tmp_2 != 0;
            final int _tmpIncubationState;
            _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
            final String _tmpIncubationData;
            _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
            final int _tmpNestNo;
            _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
            final String _tmpPairType;
            _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
            final String _tmpFather;
            _tmpFather = _cursor.getString(_cursorIndexOfFather);
            final String _tmpMother;
            _tmpMother = _cursor.getString(_cursorIndexOfMother);
            final String _tmpLoftName;
            _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
            final long _tmpAddedDate;
            _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
            final Integer _tmpActiveEggs;
            if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
              _tmpActiveEggs = null;
            } else {
              _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
            }
            final Integer _tmpHatchedEggs;
            if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
              _tmpHatchedEggs = null;
            } else {
              _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
            }
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final int _tmpState;
            _tmpState = _cursor.getInt(_cursorIndexOfState);
            final int _tmpVersion;
            _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
            _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int countById(final String id) {
    // This counts rows with the given ID, leaving out STATE 3. The id is bound as text, so the
    // result depends on how SQLite compares that text with the ID column's stored type.
    final String _sql = "select count(*) from pairs where ID = ? and STATE != 3";
    // The second argument is 1, for the single id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds SQL NULL, and "ID = NULL" is never true, so the count is 0 for a null id.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _result;
      // As in countPairs, count(*) yields one row; 0 is only a fallback for an empty cursor.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      // After release the statement and its bound id go back to the pool and must not be used
      // again.
      _statement.release();
    }
  }

  @Override
  public Pair findPairById(final String id) {
    // Uses the same filter as countById, so a row with this id but STATE 3 is not found.
    final String _sql = "select * from pairs where ID = ? and STATE != 3";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which matches no row, so the method returns null.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
      int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
      int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
      int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
      int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
      int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
      int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final Pair _result;
      // Only the first row is read. If more than one row matched the id, the rest are ignored and
      // no error is raised.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final boolean _tmpActiveAlarm;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
        _tmpActiveAlarm = _tmp != 0;
        final boolean _tmpHatchedAlarm;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
        _tmpHatchedAlarm = _tmp_1 != 0;
        final boolean _tmpWearingRingAlarm;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
        _tmpWearingRingAlarm = _tmp_2 != 0;
        final int _tmpIncubationState;
        _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
        final String _tmpIncubationData;
        _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final String _tmpPairType;
        _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final Integer _tmpActiveEggs;
        if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
          _tmpActiveEggs = null;
        } else {
          _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        }
        final Integer _tmpHatchedEggs;
        if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
          _tmpHatchedEggs = null;
        } else {
          _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        }
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _result = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
      } else {
        // No match gives null rather than an exception, so callers must check the result before
        // using it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Pair> getPairsAwaitingHatchedEggs() {
    // Picks pairs with an activated count recorded that is not 0 and no hatched count yet,
    // excluding STATE 3, oldest first. ACTIVATED_EGGS NULL fails != 0, so pairs still waiting in
    // getPairsAwaitingActivatedEggs never appear here. ACTIVATED 4 with HATCHED NULL is returned,
    // while ACTIVATED 0 or NULL is not.
    final String _sql = "select * from pairs where HATCHED_EGGS is null and ACTIVATED_EGGS != 0 and STATE != 3 order by ADDED_DATE";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
      int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
      int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
      int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
      int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
      int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
      int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pair _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final boolean _tmpActiveAlarm;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
        _tmpActiveAlarm = _tmp != 0;
        final boolean _tmpHatchedAlarm;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
        _tmpHatchedAlarm = _tmp_1 != 0;
        final boolean _tmpWearingRingAlarm;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
        _tmpWearingRingAlarm = _tmp_2 != 0;
        final int _tmpIncubationState;
        _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
        final String _tmpIncubationData;
        _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final String _tmpPairType;
        _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final Integer _tmpActiveEggs;
        if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
          _tmpActiveEggs = null;
        } else {
          _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        }
        final Integer _tmpHatchedEggs;
        // The query has already required HATCHED_EGGS to be NULL, so each Pair returned here has a
        // null hatched count.
        if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
          _tmpHatchedEggs = null;
        } else {
          _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        }
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Pair> getPairsByAddedDate(final long addedBefore) {
    // Pairs added before the given time: DailyWorker passes its cut-off for expired nests.
    final String _sql = "select * from pairs where ? > ADDED_DATE";
    // The comparison is strict: with a cut-off of 1000, a row with ADDED_DATE 999 is returned and
    // one with 1000 is not. There is no STATE filter and no ORDER BY, so STATE 3 rows are included
    // and the list has no set order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // bindLong takes the primitive directly, so unlike the String lookups there is no null case to
    // bind.
    _statement.bindLong(_argIndex, addedBefore);
    database.assertNotMainThread();
    Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "IMAGE");
      int _cursorIndexOfActiveAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_ALARM");
      int _cursorIndexOfHatchedAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_ALARM");
      int _cursorIndexOfWearingRingAlarm = CursorUtil.getColumnIndexOrThrow(_cursor, "WEARING_RING_ALARM");
      int _cursorIndexOfIncubationState = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_STATE");
      int _cursorIndexOfIncubationData = CursorUtil.getColumnIndexOrThrow(_cursor, "INCUBATION_DATA");
      int _cursorIndexOfNestNo = CursorUtil.getColumnIndexOrThrow(_cursor, "NEST_NUMBER");
      int _cursorIndexOfPairType = CursorUtil.getColumnIndexOrThrow(_cursor, "PAIR_TYPE");
      int _cursorIndexOfFather = CursorUtil.getColumnIndexOrThrow(_cursor, "FATHER");
      int _cursorIndexOfMother = CursorUtil.getColumnIndexOrThrow(_cursor, "MOTHER");
      int _cursorIndexOfLoftName = CursorUtil.getColumnIndexOrThrow(_cursor, "LOFT_NAME");
      int _cursorIndexOfAddedDate = CursorUtil.getColumnIndexOrThrow(_cursor, "ADDED_DATE");
      int _cursorIndexOfActiveEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "ACTIVATED_EGGS");
      int _cursorIndexOfHatchedEggs = CursorUtil.getColumnIndexOrThrow(_cursor, "HATCHED_EGGS");
      int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "NOTES");
      int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "STATE");
      int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "VERSION");
      final List<Pair> _result = new ArrayList<Pair>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Pair _item;
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpImage;
        _tmpImage = _cursor.getString(_cursorIndexOfImage);
        final boolean _tmpActiveAlarm;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfActiveAlarm);
        _tmpActiveAlarm = _tmp != 0;
        final boolean _tmpHatchedAlarm;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHatchedAlarm);
        _tmpHatchedAlarm = _tmp_1 != 0;
        final boolean _tmpWearingRingAlarm;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfWearingRingAlarm);
        _tmpWearingRingAlarm = _tmp_2 != 0;
        final int _tmpIncubationState;
        _tmpIncubationState = _cursor.getInt(_cursorIndexOfIncubationState);
        final String _tmpIncubationData;
        _tmpIncubationData = _cursor.getString(_cursorIndexOfIncubationData);
        final int _tmpNestNo;
        _tmpNestNo = _cursor.getInt(_cursorIndexOfNestNo);
        final String _tmpPairType;
        _tmpPairType = _cursor.getString(_cursorIndexOfPairType);
        final String _tmpFather;
        _tmpFather = _cursor.getString(_cursorIndexOfFather);
        final String _tmpMother;
        _tmpMother = _cursor.getString(_cursorIndexOfMother);
        final String _tmpLoftName;
        _tmpLoftName = _cursor.getString(_cursorIndexOfLoftName);
        final long _tmpAddedDate;
        _tmpAddedDate = _cursor.getLong(_cursorIndexOfAddedDate);
        final Integer _tmpActiveEggs;
        if (_cursor.isNull(_cursorIndexOfActiveEggs)) {
          _tmpActiveEggs = null;
        } else {
          _tmpActiveEggs = _cursor.getInt(_cursorIndexOfActiveEggs);
        }
        final Integer _tmpHatchedEggs;
        if (_cursor.isNull(_cursorIndexOfHatchedEggs)) {
          _tmpHatchedEggs = null;
        } else {
          _tmpHatchedEggs = _cursor.getInt(_cursorIndexOfHatchedEggs);
        }
        final String _tmpNotes;
        _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
        final int _tmpState;
        _tmpState = _cursor.getInt(_cursorIndexOfState);
        final int _tmpVersion;
        _tmpVersion = _cursor.getInt(_cursorIndexOfVersion);
        _item = new Pair(_tmpId,_tmpImage,_tmpActiveAlarm,_tmpHatchedAlarm,_tmpWearingRingAlarm,_tmpIncubationState,_tmpIncubationData,_tmpNestNo,_tmpPairType,_tmpFather,_tmpMother,_tmpLoftName,_tmpAddedDate,_tmpActiveEggs,_tmpHatchedEggs,_tmpNotes,_tmpState,_tmpVersion);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The statement goes back to the pool only after the cursor over it has been closed on the
      // line above.
      _statement.release();
    }
  }
}
