/*
 * Room database for four tables (pairs, pairs_stats, pigeons, tasks) at schema version 4. Each DAO
 * accessor builds its DAO lazily, once per database object, and passes it this database, so all
 * DAOs share its connection and transactions. createOpenHelper wires a RoomOpenHelper delegate
 * that creates, drops, opens and validates the schema, and clearAllTables reaches the database
 * through the helper it returns. createInvalidationTracker lists the same four tables, so changes
 * to them can be reported to observers, and clearAllTables empties all four in one transaction.
 */
package com.torsatra.pigeons;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Implements the abstract DAO accessors and Room hooks of MyLoftDatabase; one instance owns the
 * four cached DAOs declared below.
 */
@SuppressWarnings("unchecked")
public final class MyLoftDatabase_Impl extends MyLoftDatabase {
  /**
   * This field and the three below start null and are each set at most once by their accessor;
   * volatile makes a reference written inside the synchronized block visible to threads that take
   * the unlocked fast path.
   */
  private volatile PairDao pairDao;

  private volatile PairStatsDao pairStatsDao;

  private volatile PigeonDao pigeonDao;

  private volatile TaskDao taskDao;

  /**
   * Double-checked locking: the unlocked read returns an existing DAO cheaply, and the second null
   * check inside synchronized(this) stops two racing threads from each building a PairDaoImpl, so
   * both get the same instance.
   */
  @Override
  public PairDao pairDao() {
    if (pairDao != null) {
      return pairDao;
    } else {
      synchronized(this) {
        if(pairDao == null) {
          pairDao = new PairDaoImpl(this);
        }
        return pairDao;
      }
    }
  }

  /**
   * Same pattern as pairDao(), caching one PairStatsDaoImpl bound to this database.
   */
  @Override
  public PairStatsDao pairStatsDao() {
    if (pairStatsDao != null) {
      return pairStatsDao;
    } else {
      synchronized(this) {
        if(pairStatsDao == null) {
          pairStatsDao = new PairStatsDaoImpl(this);
        }
        return pairStatsDao;
      }
    }
  }

  /**
   * Same pattern as pairDao(), caching one PigeonDaoImpl.
   */
  @Override
  public PigeonDao pigeonDao() {
    if (pigeonDao != null) {
      return pigeonDao;
    } else {
      synchronized(this) {
        if(pigeonDao == null) {
          pigeonDao = new PigeonDaoImpl(this);
        }
        return pigeonDao;
      }
    }
  }

  /**
   * Same pattern as pairDao(), caching one TaskDaoImpl.
   */
  @Override
  public TaskDao taskDao() {
    if (taskDao != null) {
      return taskDao;
    } else {
      synchronized(this) {
        if(taskDao == null) {
          taskDao = new TaskDaoImpl(this);
        }
        return taskDao;
      }
    }
  }

  /**
   * Deletes every row of the four tables but keeps the tables themselves; assertNotMainThread
   * rejects calls from the main thread unless the database was built to allow them.
   */
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so a failure partway rolls back and no table is
      // left emptied on its own.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `pairs`");
      _db.execSQL("DELETE FROM `pairs_stats`");
      _db.execSQL("DELETE FROM `pigeons`");
      _db.execSQL("DELETE FROM `tasks`");
      super.setTransactionSuccessful();
    } finally {
      // The full WAL checkpoint runs after the transaction ends; its cursor is closed at once
      // because only the side effect matters.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction; if the caller holds an outer transaction,
      // endTransaction above only closes the nested one, inTransaction() stays true and compaction
      // is skipped.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: this schema has no shadow tables or views, so only the four plain table
    // names below are tracked, and a table left out would not notify observers.
    HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "pairs","pairs_stats","pigeons","tasks");
  }

  /**
   * Builds the SQLite open helper from Room's configuration; the delegate's version 4 and the two
   * hash strings let RoomOpenHelper decide on open whether to create, migrate or reject the stored
   * schema.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Nullability here must match onValidateSchema: for example ACTIVATED_EGGS is nullable in
        // pairs but NOT NULL in pairs_stats, and changing one side only makes validation fail on
        // the next open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pairs` (`ID` INTEGER NOT NULL, `IMAGE` TEXT, `ACTIVATED_ALARM` INTEGER NOT NULL, `HATCHED_ALARM` INTEGER NOT NULL, `WEARING_RING_ALARM` INTEGER NOT NULL, `INCUBATION_STATE` INTEGER NOT NULL, `INCUBATION_DATA` TEXT, `NEST_NUMBER` INTEGER NOT NULL, `PAIR_TYPE` TEXT NOT NULL, `FATHER` TEXT NOT NULL, `MOTHER` TEXT NOT NULL, `LOFT_NAME` TEXT NOT NULL, `ADDED_DATE` INTEGER NOT NULL, `ACTIVATED_EGGS` INTEGER, `HATCHED_EGGS` INTEGER, `NOTES` TEXT NOT NULL, `STATE` INTEGER NOT NULL, `VERSION` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pairs_stats` (`ID` INTEGER NOT NULL, `NEST_NUMBER` INTEGER NOT NULL, `ADDED_DATE` INTEGER NOT NULL, `ACTIVATED_EGGS` INTEGER NOT NULL, `HATCHED_EGGS` INTEGER NOT NULL, `VERSION` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `pigeons` (`ID` INTEGER NOT NULL, `RING_ID` TEXT, `BIRTH_YEAR` INTEGER NOT NULL, `IMAGE` TEXT, `PIGEON_TYPE` TEXT NOT NULL, `PIGEON_COLOR` TEXT NOT NULL, `FATHER` TEXT, `MOTHER` TEXT, `LOFT_NAME` TEXT NOT NULL, `GENDER` INTEGER NOT NULL, `STATUS` INTEGER NOT NULL, `NOTES` TEXT NOT NULL, `STATE` INTEGER NOT NULL, `VERSION` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`ID` INTEGER NOT NULL, `ACTIVE` INTEGER, `REPEAT` INTEGER, `REPEAT_VALUE` INTEGER NOT NULL, `ALARM_DATE` INTEGER NOT NULL, `TITLE` TEXT NOT NULL, `NOTES` TEXT NOT NULL, `STATE` INTEGER NOT NULL, `VERSION` INTEGER NOT NULL, PRIMARY KEY(`ID`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that RoomOpenHelper reads back on open; it must equal the
        // first hash string passed to the RoomOpenHelper constructor below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '10de515cea2799c7618d21f8732c64f9')");
      }

      // Runs on destructive migration: drops the four entity tables, leaves room_master_table
      // alone, then tells each registered callback.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `pairs`");
        _db.execSQL("DROP TABLE IF EXISTS `pairs_stats`");
        _db.execSQL("DROP TABLE IF EXISTS `pigeons`");
        _db.execSQL("DROP TABLE IF EXISTS `tasks`");
        // mCallbacks is null when no callbacks were registered, so the loop is guarded.
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Forwards first-time creation of the database file to any registered callbacks.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set up on this connection before user
        // callbacks run, so a callback that queries or observes finds them ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      // Removes FTS sync triggers before a migration runs.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected pairs layout; each Column takes name, type, NOT NULL flag, primary-key position
        // (1 for ID, 0 elsewhere) and no default, e.g. IMAGE is false, matching the nullable IMAGE
        // TEXT in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsPairs = new HashMap<String, TableInfo.Column>(18);
        _columnsPairs.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsPairs.put("IMAGE", new TableInfo.Column("IMAGE", "TEXT", false, 0, null, 1));
        _columnsPairs.put("ACTIVATED_ALARM", new TableInfo.Column("ACTIVATED_ALARM", "INTEGER", true, 0, null, 1));
        _columnsPairs.put("HATCHED_ALARM", new TableInfo.Column("HATCHED_ALARM", "INTEGER", true, 0, null, 1));
        _columnsPairs.put("WEARING_RING_ALARM", new TableInfo.Column("WEARING_RING_ALARM", "INTEGER", true, 0, null, 1));
        _columnsPairs.put("INCUBATION_STATE", new TableInfo.Column("INCUBATION_STATE", "INTEGER", true, 0, null, 1));
        _columnsPairs.put("INCUBATION_DATA", new TableInfo.Column("INCUBATION_DATA", "TEXT", false, 0, null, 1));
        _columnsPairs.put("NEST_NUMBER", new TableInfo.Column("NEST_NUMBER", "INTEGER", true, 0, null, 1));
        _columnsPairs.put("PAIR_TYPE", new TableInfo.Column("PAIR_TYPE", "TEXT", true, 0, null, 1));
        _columnsPairs.put("FATHER", new TableInfo.Column("FATHER", "TEXT", true, 0, null, 1));
        _columnsPairs.put("MOTHER", new TableInfo.Column("MOTHER", "TEXT", true, 0, null, 1));
        _columnsPairs.put("LOFT_NAME", new TableInfo.Column("LOFT_NAME", "TEXT", true, 0, null, 1));
        _columnsPairs.put("ADDED_DATE", new TableInfo.Column("ADDED_DATE", "INTEGER", true, 0, null, 1));
        _columnsPairs.put("ACTIVATED_EGGS", new TableInfo.Column("ACTIVATED_EGGS", "INTEGER", false, 0, null, 1));
        _columnsPairs.put("HATCHED_EGGS", new TableInfo.Column("HATCHED_EGGS", "INTEGER", false, 0, null, 1));
        _columnsPairs.put("NOTES", new TableInfo.Column("NOTES", "TEXT", true, 0, null, 1));
        _columnsPairs.put("STATE", new TableInfo.Column("STATE", "INTEGER", true, 0, null, 1));
        _columnsPairs.put("VERSION", new TableInfo.Column("VERSION", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPairs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPairs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPairs = new TableInfo("pairs", _columnsPairs, _foreignKeysPairs, _indicesPairs);
        final TableInfo _existingPairs = TableInfo.read(_db, "pairs");
        // The first mismatch returns at once with both descriptions, so later tables are not
        // checked, and the open fails with this message.
        if (! _infoPairs.equals(_existingPairs)) {
          return new RoomOpenHelper.ValidationResult(false, "pairs(com.torsatra.pigeons.Pair).\n"
                  + " Expected:\n" + _infoPairs + "\n"
                  + " Found:\n" + _existingPairs);
        }
        // pairs_stats check; unlike pairs, ACTIVATED_EGGS and HATCHED_EGGS are NOT NULL here.
        final HashMap<String, TableInfo.Column> _columnsPairsStats = new HashMap<String, TableInfo.Column>(6);
        _columnsPairsStats.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsPairsStats.put("NEST_NUMBER", new TableInfo.Column("NEST_NUMBER", "INTEGER", true, 0, null, 1));
        _columnsPairsStats.put("ADDED_DATE", new TableInfo.Column("ADDED_DATE", "INTEGER", true, 0, null, 1));
        _columnsPairsStats.put("ACTIVATED_EGGS", new TableInfo.Column("ACTIVATED_EGGS", "INTEGER", true, 0, null, 1));
        _columnsPairsStats.put("HATCHED_EGGS", new TableInfo.Column("HATCHED_EGGS", "INTEGER", true, 0, null, 1));
        _columnsPairsStats.put("VERSION", new TableInfo.Column("VERSION", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPairsStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPairsStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPairsStats = new TableInfo("pairs_stats", _columnsPairsStats, _foreignKeysPairsStats, _indicesPairsStats);
        final TableInfo _existingPairsStats = TableInfo.read(_db, "pairs_stats");
        if (! _infoPairsStats.equals(_existingPairsStats)) {
          return new RoomOpenHelper.ValidationResult(false, "pairs_stats(com.torsatra.pigeons.PairStats).\n"
                  + " Expected:\n" + _infoPairsStats + "\n"
                  + " Found:\n" + _existingPairsStats);
        }
        // pigeons check; FATHER and MOTHER are nullable here, whereas in pairs they are NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsPigeons = new HashMap<String, TableInfo.Column>(14);
        _columnsPigeons.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsPigeons.put("RING_ID", new TableInfo.Column("RING_ID", "TEXT", false, 0, null, 1));
        _columnsPigeons.put("BIRTH_YEAR", new TableInfo.Column("BIRTH_YEAR", "INTEGER", true, 0, null, 1));
        _columnsPigeons.put("IMAGE", new TableInfo.Column("IMAGE", "TEXT", false, 0, null, 1));
        _columnsPigeons.put("PIGEON_TYPE", new TableInfo.Column("PIGEON_TYPE", "TEXT", true, 0, null, 1));
        _columnsPigeons.put("PIGEON_COLOR", new TableInfo.Column("PIGEON_COLOR", "TEXT", true, 0, null, 1));
        _columnsPigeons.put("FATHER", new TableInfo.Column("FATHER", "TEXT", false, 0, null, 1));
        _columnsPigeons.put("MOTHER", new TableInfo.Column("MOTHER", "TEXT", false, 0, null, 1));
        _columnsPigeons.put("LOFT_NAME", new TableInfo.Column("LOFT_NAME", "TEXT", true, 0, null, 1));
        _columnsPigeons.put("GENDER", new TableInfo.Column("GENDER", "INTEGER", true, 0, null, 1));
        _columnsPigeons.put("STATUS", new TableInfo.Column("STATUS", "INTEGER", true, 0, null, 1));
        _columnsPigeons.put("NOTES", new TableInfo.Column("NOTES", "TEXT", true, 0, null, 1));
        _columnsPigeons.put("STATE", new TableInfo.Column("STATE", "INTEGER", true, 0, null, 1));
        _columnsPigeons.put("VERSION", new TableInfo.Column("VERSION", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPigeons = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPigeons = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPigeons = new TableInfo("pigeons", _columnsPigeons, _foreignKeysPigeons, _indicesPigeons);
        final TableInfo _existingPigeons = TableInfo.read(_db, "pigeons");
        if (! _infoPigeons.equals(_existingPigeons)) {
          return new RoomOpenHelper.ValidationResult(false, "pigeons(com.torsatra.pigeons.Pigeon).\n"
                  + " Expected:\n" + _infoPigeons + "\n"
                  + " Found:\n" + _existingPigeons);
        }
        // tasks check; ACTIVE and REPEAT are its only nullable columns.
        final HashMap<String, TableInfo.Column> _columnsTasks = new HashMap<String, TableInfo.Column>(9);
        _columnsTasks.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsTasks.put("ACTIVE", new TableInfo.Column("ACTIVE", "INTEGER", false, 0, null, 1));
        _columnsTasks.put("REPEAT", new TableInfo.Column("REPEAT", "INTEGER", false, 0, null, 1));
        _columnsTasks.put("REPEAT_VALUE", new TableInfo.Column("REPEAT_VALUE", "INTEGER", true, 0, null, 1));
        _columnsTasks.put("ALARM_DATE", new TableInfo.Column("ALARM_DATE", "INTEGER", true, 0, null, 1));
        _columnsTasks.put("TITLE", new TableInfo.Column("TITLE", "TEXT", true, 0, null, 1));
        _columnsTasks.put("NOTES", new TableInfo.Column("NOTES", "TEXT", true, 0, null, 1));
        _columnsTasks.put("STATE", new TableInfo.Column("STATE", "INTEGER", true, 0, null, 1));
        _columnsTasks.put("VERSION", new TableInfo.Column("VERSION", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTasks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTasks = new TableInfo("tasks", _columnsTasks, _foreignKeysTasks, _indicesTasks);
        final TableInfo _existingTasks = TableInfo.read(_db, "tasks");
        if (! _infoTasks.equals(_existingTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "tasks(com.torsatra.pigeons.Task).\n"
                  + " Expected:\n" + _infoTasks + "\n"
                  + " Found:\n" + _existingTasks);
        }
        // Reached only when all four tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "10de515cea2799c7618d21f8732c64f9", "88618356529842eb0340c030b3bf0f3e");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfigBuilder.name(config.name);
    _sqliteConfigBuilder.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = _sqliteConfigBuilder.build();
    // The configured factory builds the real helper; the RoomOpenHelper callback set above runs
    // creation, migration and validation when a connection is first opened.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }
}
