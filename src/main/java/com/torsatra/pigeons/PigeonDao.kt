package com.torsatra.pigeons

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Update

@Dao
interface PigeonDao {
    @Query("SELECT * FROM pigeons WHERE STATE != 3 ORDER BY BIRTH_YEAR")
    fun getAll(): List<Pigeon>

    /**
     * Every row, those marked deleted (state 3) included.
     */
    @Query("SELECT * FROM pigeons ORDER BY BIRTH_YEAR")
    fun getPigeonsToSync(): List<Pigeon>

    @Query("SELECT * FROM pigeons WHERE STATE = 2")
    fun getSyncedPigeons(): List<Pigeon>

    @Query("SELECT * FROM pigeons ORDER BY BIRTH_YEAR")
    fun getPigeonsLive(): LiveData<List<Pigeon>>

    @Query("SELECT * FROM pigeons WHERE STATE != 3 ORDER BY BIRTH_YEAR")
    fun getAllLive(): LiveData<List<Pigeon>>

    /**
     * The key is the pigeon's ID, as every caller passes it. Only one row is returned when several
     * match.
     */
    @Query("SELECT * FROM pigeons WHERE ID = :id AND STATE != 3")
    fun findPigeonById(id: String): Pigeon?

    @Insert(onConflict = REPLACE)
    fun insertPigeon(pigeon: Pigeon): Long

    @Update
    fun updatePigeon(pigeon: Pigeon)

    @Delete
    fun deletePigeon(pigeon: Pigeon): Int

    /**
     * The same key as findPigeonById. A null argument compares as NULL and counts 0.
     */
    @Query("SELECT COUNT(*) FROM pigeons WHERE ID = :id AND STATE != 3")
    fun countById(id: String?): Int

    /**
     * Rows marked deleted (state 3) are not counted.
     */
    @Query("SELECT COUNT(*) FROM pigeons WHERE STATE != 3")
    fun countPigeons(): Int
}
