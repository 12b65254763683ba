/*
 * Maps one breeding pair to a row of the pairs table, covering alarm flags, incubation progress,
 * parents, nest, egg counts, notes and the state and version values. Room creates rows through the
 * no-argument constructor and fills each var by column name. The full constructor is for app code
 * that builds a pair in one call.
 */
package com.torsatra.pigeons

import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "pairs")
class Pair {

    @PrimaryKey
    @ColumnInfo(name = "ID")
    var id: Int = 0
    @ColumnInfo(name = "IMAGE")
    var image: String? = null
    @ColumnInfo(name = "ACTIVATED_ALARM")
    var activeAlarm: Boolean = false
    @ColumnInfo(name = "HATCHED_ALARM")
    var hatchedAlarm: Boolean = false
    @ColumnInfo(name = "WEARING_RING_ALARM")
    var wearingRingAlarm: Boolean = false
    @ColumnInfo(name = "INCUBATION_STATE")
    var incubationState: Int = 0
    @ColumnInfo(name = "INCUBATION_DATA")
    var incubationData: String? = null
    @ColumnInfo(name = "NEST_NUMBER")
    var nestNo: Int = 0
    @ColumnInfo(name = "PAIR_TYPE")
    var pairType: String = ""
    @ColumnInfo(name = "FATHER")
    var father: String = ""
    @ColumnInfo(name = "MOTHER")
    var mother: String = ""
    @ColumnInfo(name = "LOFT_NAME")
    var loftName: String = ""
    @ColumnInfo(name = "ADDED_DATE")
    var addedDate: Long = 0

    /**
     * Nullable here, unlike the non-null egg counts in PairStats, so a pairs row may store NULL
     * for either count, and readers must handle null.
     */
    @ColumnInfo(name = "ACTIVATED_EGGS")
    var activeEggs: Int? = null

    @ColumnInfo(name = "HATCHED_EGGS")
    var hatchedEggs: Int? = null
    @ColumnInfo(name = "STATE")
    var state: Int = 0
    @ColumnInfo(name = "NOTES")
    var notes: String = ""
    @ColumnInfo(name = "VERSION")
    var version: Int = 0


    @Ignore
    constructor(
        id: Int,
        image: String?,
        activeAlarm: Boolean,
        hatchedAlarm: Boolean,
        wearingRingAlarm: Boolean,
        incubationState: Int,
        incubationData: String?,
        nestNo: Int,
        pairType: String,
        father: String,
        mother: String,
        loftName: String,
        addedDate: Long,
        activeEggs: Int?,
        hatchedEggs: Int?,notes:String, state:Int,version:Int
    ) {
        this.id = id
        this.image = image
        this.activeAlarm = activeAlarm
        this.hatchedAlarm = hatchedAlarm
        this.wearingRingAlarm = wearingRingAlarm
        this.incubationState = incubationState
        this.incubationData = incubationData
        this.nestNo = nestNo
        this.pairType = pairType
        this.father = father
        this.mother = mother
        this.loftName = loftName
        this.addedDate = addedDate
        this.activeEggs = activeEggs
        this.hatchedEggs = hatchedEggs
        this.notes=notes
        this.state=state
        this.version=version
    }

    constructor()



}
