package com.torsatra.pigeons

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import androidx.room.Update

@Dao
interface PairDao {
    /**
     * Every pair, oldest addedDate first: sync walks all of them by state.
     */
    @Query("SELECT * FROM pair_table ORDER BY addedDate")
    fun getRecentPairs(): List<Pair>

    @Query("SELECT * FROM pair_table")
    fun getAll(): List<Pair>

    @Query("SELECT * FROM pair_table")
    fun getAllLive(): LiveData<List<Pair>>

    /**
     * Active pairs whose hatch alarm is not yet set.
     */
    @Query("SELECT * FROM pair_table WHERE hatchedAlarm=0 AND active=1")
    fun getActivePairs(): List<Pair>

    @Query("SELECT * FROM pair_table WHERE active=1")
    fun getActiveLive(): LiveData<List<Pair>>

    @Query("SELECT * FROM pair_table WHERE hatchedAlarm=0")
    fun getPairsToClear(): List<Pair>

    @Query("SELECT * FROM pair_table WHERE hatchedAlarm=1")
    fun getHatchedPairs(): List<Pair>

    /**
     * The key matches either ringId or nickname. If several rows match, only one is returned.
     */
    @Query("SELECT * FROM pair_table WHERE ringId=:ringId OR nickname=:ringId")
    fun findPairByKey(ringId: String): Pair?

    @Insert(onConflict = REPLACE)
    fun insertPair(pair: Pair):Long

    /**
     * Conflicts on update replace the existing row rather than aborting.
     */
    @Update(onConflict = REPLACE)
    fun updatePair(pair: Pair)

    @Delete
    fun deletePair(pair: Pair): Int

    @Query("SELECT * FROM pair_table WHERE addedDate = :addedDate")
    fun getPairsByAddedDate(addedDate: Long): List<Pair>

    /**
     * COUNT(cagesLeftBack) skips active rows where that column is NULL.
     */
    @Query("SELECT COUNT(cagesLeftBack) FROM pair_table WHERE active = 1")
    fun count2(): Int

    /**
     * Counts matches on ringId or nickname, the same rule findPairByKey uses.
     */
    @Query("SELECT COUNT(ringId) FROM pair_table WHERE ringId = :ringId OR nickname = :ringId")
    fun countByRingId(ringId: String): Int

}
