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
    @Query("SELECT * FROM pairs ORDER BY ADDED_DATE")
    fun getRecentPairs(): List<Pair>

    @Query("SELECT * FROM pairs WHERE HATCHED_EGGS IS NULL AND ACTIVATED_EGGS != 0 AND STATE != 3 ORDER BY ADDED_DATE")
    fun getPairsAwaitingHatchedEggs(): List<Pair>

    @Query("SELECT * FROM pairs WHERE STATE != 3 ORDER BY ADDED_DATE")
    fun getAllLive(): LiveData<List<Pair>>

    /**
     * Pairs with hatched eggs whose ring alarm is not yet set.
     */
    @Query("SELECT * FROM pairs WHERE WEARING_RING_ALARM = 0 AND HATCHED_EGGS != 0 AND STATE != 3 ORDER BY ADDED_DATE")
    fun getPairsAwaitingRings(): List<Pair>

    /**
     * Every row, those marked deleted (state 3) included.
     */
    @Query("SELECT * FROM pairs ORDER BY ADDED_DATE")
    fun getPairsLive(): LiveData<List<Pair>>

    @Query("SELECT * FROM pairs WHERE STATE = 2")
    fun getPairsToClear(): List<Pair>

    @Query("SELECT * FROM pairs WHERE ACTIVATED_EGGS IS NULL AND STATE != 3 ORDER BY ADDED_DATE")
    fun getPairsAwaitingActivatedEggs(): List<Pair>

    /**
     * The key is the pair's ID. If several rows match, only one is returned.
     */
    @Query("SELECT * FROM pairs WHERE ID = :id AND STATE != 3")
    fun findPairById(id: String): Pair?

    @Insert(onConflict = REPLACE)
    fun insertPair(pair: Pair):Long

    @Update
    fun updatePair(pair: Pair)

    @Delete
    fun deletePair(pair: Pair): Int

    @Query("SELECT * FROM pairs WHERE :addedBefore > ADDED_DATE")
    fun getPairsByAddedDate(addedBefore: Long): List<Pair>

    /**
     * Rows marked deleted (state 3) are not counted.
     */
    @Query("SELECT COUNT(*) FROM pairs WHERE STATE != 3")
    fun countPairs(): Int

    /**
     * The same key as findPairById.
     */
    @Query("SELECT COUNT(*) FROM pairs WHERE ID = :id AND STATE != 3")
    fun countById(id: String): Int

}
