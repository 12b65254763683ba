/*
 * Room DAO for the tasks table. It offers single-row insert, update and delete, plus queries
 * ordered by alarmDate that return either a one-shot list or a LiveData that Room re-runs whenever
 * the table changes. Lookups by id skip rows with state 3. Active queries match active = 1, while
 * completed ones match 0 or null.
 */
package com.torsatra.pigeons

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface TaskDao {

    @Insert
    fun insert(task: Task): Long

    /**
     * Counts the task with this id unless it is marked deleted (state 3).
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE id = :id AND state != 3")
    fun countById(id: String): Int

    @Query("SELECT * FROM tasks ORDER BY alarmDate ASC")
    fun getAllTasks(): List<Task>

    @Query("SELECT * FROM tasks ORDER BY alarmDate ASC")
    fun getAllTasksLive(): LiveData<List<Task>>

    /**
     * Returns null both when no row has this id and when the row has state 3.
     */
    @Query("SELECT * FROM tasks WHERE id = :id AND state != 3")
    fun getTaskById(id: String): Task?

    @Query("SELECT * FROM tasks WHERE active = 1 ORDER BY alarmDate ASC")
    fun getActiveTasksLive(): LiveData<List<Task>>

    @Update
    fun update(task: Task): Int

    @Delete
    fun delete(task: Task)

    @Query("SELECT * FROM tasks WHERE active = 1 ORDER BY alarmDate ASC")
    fun getActiveTasks(): List<Task>

    /**
     * Completed tasks come latest alarm first, the reverse of every other listing here.
     */
    @Query("SELECT * FROM tasks WHERE active = 0 OR active is null ORDER BY alarmDate DESC")
    fun getCompletedTasks(): List<Task>
}
