/*
 * Per-nest totals of hatched eggs and of the stats records merged into them.
 */
package com.torsatra.pigeons

class NestStats(
    val nestNo: Int,
    var hatchedEggs: Int,
    var count: Int
)
