/*
 * Defines the Room database over four entity tables and hands out one shared instance through
 * getInstance. The companion keeps that instance in a volatile field and builds it at most once
 * under a lock. It registers step-by-step schema migrations, so a stored database at version 1, 2
 * or 3 is upgraded in order to version 4. Each DAO accessor is implemented by Room's generated
 * subclass and works through that same instance.
 */
package com.torsatra.pigeons

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration added in getInstance; otherwise the destructive
 * fallback drops the stored tables on upgrade.
 */
@Database(entities = [Pigeon::class,Pair::class, PairStats::class,Task::class], version = 4, exportSchema = false)
abstract class MyLoftDatabase : RoomDatabase() {

    abstract fun pigeonDao(): PigeonDao
    abstract  fun pairDao():PairDao
    abstract fun pairStatsDao(): PairStatsDao
    abstract fun taskDao(): TaskDao

    companion object DatabaseProvider {
        @Volatile
        private var instance: MyLoftDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Column types and NOT NULL flags must match the Pigeon and PairStats fields,
                // because Room checks the migrated schema against the entities and fails on any
                // mismatch.
                database.execSQL("CREATE TABLE pigeons (ID INTEGER PRIMARY KEY NOT NULL, RING_ID TEXT, BIRTH_YEAR INTEGER NOT NULL, IMAGE TEXT, PIGEON_TYPE TEXT NOT NULL, PIGEON_COLOR TEXT NOT NULL, FATHER TEXT, MOTHER TEXT, LOFT_NAME TEXT NOT NULL, GENDER INTEGER NOT NULL, STATUS INTEGER NOT NULL, NOTES TEXT NOT NULL, STATE INTEGER NOT NULL, VERSION INTEGER NOT NULL)")
                database.execSQL("CREATE TABLE pairs_stats (ID INTEGER PRIMARY KEY NOT NULL, NEST_NUMBER INTEGER NOT NULL, ADDED_DATE INTEGER NOT NULL, ACTIVATED_EGGS INTEGER NOT NULL, HATCHED_EGGS INTEGER NOT NULL, VERSION INTEGER NOT NULL)")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE tasks (ID INTEGER PRIMARY KEY NOT NULL, ACTIVE INTEGER NOT NULL, REPEAT INTEGER, REPEAT_VALUE INTEGER NOT NULL, ALARM_DATE INTEGER NOT NULL, TITLE TEXT NOT NULL, NOTES TEXT NOT NULL, STATE INTEGER NOT NULL, VERSION INTEGER NOT NULL)")
            }
        }

        // Recreates the tasks table so that ACTIVE becomes nullable
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE tasks2" +
                        "(ID INTEGER PRIMARY KEY NOT NULL, ACTIVE INTEGER, REPEAT INTEGER, REPEAT_VALUE INTEGER NOT NULL, ALARM_DATE INTEGER NOT NULL, TITLE TEXT NOT NULL, NOTES TEXT NOT NULL, STATE INTEGER NOT NULL, VERSION INTEGER NOT NULL)")
                // SELECT * copies by column position, so tasks2 must list the same columns in the
                // same order as tasks. The copy runs before the drop so that no rows are lost.
                database.execSQL("INSERT INTO tasks2 SELECT * FROM tasks")
                database.execSQL("DROP TABLE tasks")
                database.execSQL("ALTER TABLE tasks2 RENAME TO tasks")
            }
        }

        /**
         * Double-checked locking: the unlocked check skips the lock once the database is built,
         * and the second check stops two threads that both saw null from each building one.
         */
        fun getInstance(context: Context): MyLoftDatabase {
            if (instance == null) {
                synchronized(MyLoftDatabase::class.java) {
                    if (instance == null) {
                        val builder= Room.databaseBuilder(context.applicationContext,MyLoftDatabase::class.java,"my_loft.db")
                        builder.fallbackToDestructiveMigration()
                        builder.addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                        // The screens and receivers query on the main thread.
                        builder.allowMainThreadQueries()
                        instance = builder.build()
                    }
                }
            }
            return instance!!
        }

    }


}
