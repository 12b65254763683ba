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
    @Query("SELECT * FROM pigeon_table")
    fun getAll(): List<Pigeon>

    /**
     * Gender 0 here matches the male colour in PigeonsAdapter, and 1 below matches the female
     * colour.
     */
    @Query("SELECT * FROM pigeon_table WHERE gender=0")
    fun getPigeonsToSync(): List<Pigeon>

    @Query("SELECT * FROM pigeon_table WHERE gender=1")
    fun getFemalePigeons(): List<Pigeon>

    @Query("SELECT * FROM pigeon_table")
    fun getPigeonsLive(): LiveData<List<Pigeon>>

    @Query("SELECT * FROM pigeon_table")
    fun getAllLive(): LiveData<List<Pigeon>>

    /**
     * Also matches nicknames, so the pair list can resolve an "id=" parent given either form. Only
     * one row is returned when several match.
     */
    @Query("SELECT * FROM pigeon_table WHERE ringId=:ringId OR nickname=:ringId")
    fun findPigeonByRingId(ringId: String): Pigeon?

    @Insert(onConflict = REPLACE)
    fun insertPigeon(pigeon: Pigeon): Long

    @Update(onConflict = REPLACE)
    fun updatePigeon(pigeon: Pigeon)

    @Delete
    fun deletePigeon(pigeon: Pigeon): Int

    /**
     * Unlike findPigeonByRingId, nicknames are not matched. A null argument compares as NULL and
     * counts 0.
     */
    @Query("SELECT COUNT(ringId) FROM pigeon_table WHERE ringId = :ringId")
    fun countByRingId(ringId: String?): Int

    /**
     * Rows with a NULL ringId are not counted.
     */
    @Query("SELECT COUNT(ringId) FROM pigeon_table")
    fun count3(): Int
}
