/*
 * Contract for storing and querying per-pair statistics. getStats takes an Int id while countStats
 * takes a String id.
 */
package com.torsatra.pigeons

/**
 * Statistics kept per pair, implemented by PairStatsDaoImpl.
 */
interface PairStatsDao {
    fun insertStats(pairStats: PairStats): Long
    fun updateStats(pairStats: PairStats): Int
    fun deleteStats(pairStats: PairStats)
    fun getAllStats(): List<PairStats>
    fun getStats(id: Int): PairStats
    fun countStats(id: String): Int
    fun getStatsByDate(date: Long): List<PairStats>
}
