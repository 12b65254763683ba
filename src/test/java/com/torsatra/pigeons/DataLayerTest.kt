/*
 * Checks the database's DAOs against a real SQLite file under Robolectric. Each test inserts rows,
 * changes them, reads them back through the DAO's queries and deletes them. resetDatabase runs
 * before every test, so each test starts from an empty store. The last test writes a version-1
 * file by hand before its first getInstance call, so opening that file goes through the upgrade to
 * the current schema.
 */
package com.torsatra.pigeons

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test so rows from one test never appear in the next; the getAll and
     * getRecentPairs list assertions rely on starting empty.
     */
    @Before
    fun freshDatabase() = resetDatabase()

    private fun db() = MyLoftDatabase.getInstance(context)

    @Test
    fun pigeonIsStoredEditedListedAndDeleted() {
        val dao = db().pigeonDao()
        val pigeon = Pigeon(11, "EG-1", 2020, null, "racer", "blue", null, null, "home", 0, 0, "", 0, 0)
        dao.insertPigeon(pigeon)
        pigeon.pigeonColor = "red"
        pigeon.version = 1
        dao.updatePigeon(pigeon)
        // findPigeonById takes the id as a String, so the Int key 11 is looked up as "11".
        assertEquals("red", dao.findPigeonById("11")!!.pigeonColor)
        assertEquals(listOf(11), dao.getAll().map { it.id })
        // deletePigeon returns the number of rows removed, so 1 means exactly the inserted row
        // went.
        assertEquals(1, dao.deletePigeon(pigeon))
        assertTrue(dao.getAll().isEmpty())
    }

    @Test
    fun pairIsStoredEditedListedAndDeleted() {
        val dao = db().pairDao()
        val pair = Pair(21, null, false, false, false, 0, null, 3, "racing", "M1", "F1", "home",
            1000L, null, null, "", 0, 0)
        dao.insertPair(pair)
        pair.nestNo = 4
        dao.updatePair(pair)
        // The pair was inserted with nest number 3 (the eighth argument), so reading 4 shows the
        // update reached the stored row.
        assertEquals(4, dao.findPairById("21")!!.nestNo)
        assertEquals(listOf(21), dao.getRecentPairs().map { it.id })
        assertEquals(1, dao.deletePair(pair))
        assertTrue(dao.getRecentPairs().isEmpty())
    }

    @Test
    fun taskIsStoredEditedListedAndDeleted() {
        val dao = db().taskDao()
        val task = Task(31, true, null, 0, 5000L, "feed", "", 0, 0)
        dao.insert(task)
        task.title = "clean"
        // update returns the affected-row count, which is checked here, unlike updatePigeon and
        // updatePair above.
        assertEquals(1, dao.update(task))
        assertEquals("clean", dao.getTaskById("31")!!.title)
        assertEquals(1, dao.countById("31"))
        assertEquals(listOf(31), dao.getAllTasks().map { it.id })
        dao.delete(task)
        assertNull(dao.getTaskById("31"))
    }

    @Test
    fun pairStatsAreReadBackByPairAndByDate() {
        val dao = db().pairStatsDao()
        dao.insertStats(PairStats(41, 2, 1000L, 2, 1, 0))
        dao.insertStats(PairStats(42, 3, 9000L, 2, 2, 0))
        // countStats and getStats both find the row by id, one as a String and one as an Int.
        assertEquals(1, dao.countStats("41"))
        assertEquals(1, dao.getStats(41).hatchedEggs)
        assertEquals(2, dao.getAllStats().size)
        // One row is dated on each side of 5000: the 1000 row is kept and the 9000 row dropped, so
        // the query selects rows dated before the given time.
        assertEquals(listOf(41), dao.getStatsByDate(5000L).map { it.id })
    }

    @Test
    fun versionOneDatabaseIsMigratedToTheCurrentSchema() {
        // Written before this test's first db() call, so getInstance opens an existing file
        // instead of creating a fresh one.
        val file = context.getDatabasePath("my_loft.db")
        file.parentFile!!.mkdirs()
        val old = SQLiteDatabase.openOrCreateDatabase(file, null)
        old.execSQL("CREATE TABLE `pairs` (`ID` INTEGER NOT NULL, `IMAGE` TEXT, `ACTIVATED_ALARM` INTEGER NOT NULL, `HATCHED_ALARM` INTEGER NOT NULL, `WEARING_RING_ALARM` INTEGER NOT NULL, `INCUBATION_STATE` INTEGER NOT NULL, `INCUBATION_DATA` TEXT, `NEST_NUMBER` INTEGER NOT NULL, `PAIR_TYPE` TEXT NOT NULL, `FATHER` TEXT NOT NULL, `MOTHER` TEXT NOT NULL, `LOFT_NAME` TEXT NOT NULL, `ADDED_DATE` INTEGER NOT NULL, `ACTIVATED_EGGS` INTEGER, `HATCHED_EGGS` INTEGER, `NOTES` TEXT NOT NULL, `STATE` INTEGER NOT NULL, `VERSION` INTEGER NOT NULL, PRIMARY KEY(`ID`))")
        old.execSQL("INSERT INTO pairs VALUES (5, NULL, 0, 0, 0, 0, NULL, 1, 't', 'm', 'f', 'l', 0, NULL, NULL, '', 0, 0)")
        // Setting the SQLite user version to 1 makes the next open see an old schema and run the
        // upgrade.
        old.version = 1
        old.close()
        val dao = db().pairDao()
        // The row inserted under the old schema is still there after the upgrade.
        assertEquals(listOf(5), dao.getRecentPairs().map { it.id })
        // A successful insert shows the tasks table exists after the upgrade, and reading active
        // back as null shows that column accepts null.
        db().taskDao().insert(Task(6, null, 1, 2, 0L, "t", "", 0, 0))
        assertNull(db().taskDao().getTaskById("6")!!.active)
    }
}
