/*
 * Room entity for the tasks table that drives task alarms: id doubles as PendingIntent request
 * code and notification id, and alarmDate is the next trigger time in epoch milliseconds.
 */
package com.torsatra.pigeons

import androidx.annotation.Keep
import androidx.room.Entity
import androidx.room.PrimaryKey

@Keep
@Entity(tableName = "tasks")
class Task {

    @PrimaryKey
    var id: Int = 0
    var active: Boolean? = null
    /**
     * null makes the task one-shot; 0 to 3 pick hours, days, weeks or months as the unit that
     * repeatValue counts, and other values count days.
     */
    var repeat: Int? = null
    var repeatValue = 0
    var alarmDate: Long = 0

    var title = ""
    var notes = ""

    var state = 0

    //a version number representing a number of times this alarm has been repeated
    var version = 0

    constructor()

    constructor(
        id: Int,
        active: Boolean?,
        repeat: Int?,
        repeatValue: Int,
        alarmDate: Long,
        title: String,
        notes: String,
        state: Int,
        version: Int
    ) {
        this.id = id
        this.active = active
        this.repeat = repeat
        this.repeatValue = repeatValue
        this.alarmDate = alarmDate
        this.title = title
        this.notes = notes
        this.state = state
        this.version = version
    }
}
