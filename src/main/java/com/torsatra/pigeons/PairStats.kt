/*
 * Maps a row of pairs_stats, holding a nest number, added date and egg counts. Its columns and
 * non-null types must match the table created by MIGRATION_1_2, since Room checks the migrated
 * schema against this class.
 */
package com.torsatra.pigeons

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "pairs_stats")
class PairStats  {
    @PrimaryKey
    @ColumnInfo(name = "ID")
    var id: Int = 0

    @ColumnInfo(name = "NEST_NUMBER")
    var nestNo: Int = 0

    @ColumnInfo(name = "ADDED_DATE")
    var addedDate: Long = 0

    /**
     * A non-null Int matches the NOT NULL column, so an unset count is stored as 0.
     */
    @ColumnInfo(name = "ACTIVATED_EGGS")
    var activeEggs: Int = 0

    @ColumnInfo(name = "HATCHED_EGGS")
    var hatchedEggs: Int = 0
    @ColumnInfo(name = "VERSION")
    var version: Int =0


    constructor(
        id: Int,
        nestNo: Int,
        addedDate: Long,
        activeEggs: Int,
        hatchedEggs: Int,version:Int
    ) {
        this.id = id
        this.nestNo = nestNo
        this.addedDate = addedDate
        this.activeEggs = activeEggs
        this.hatchedEggs = hatchedEggs
        this.version=version
    }
    constructor()

}
