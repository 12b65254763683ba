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
     * The title is wrapped in % wildcards, so this counts substring matches: "feed" also counts
     * "Morning feed". Any % or _ inside title also act as wildcards.
     */
    @Query("SELECT COUNT(*) FROM tasks WHERE title LIKE '%' || :title || '%'")
    fun countByTitle(title: String): Int

    @Query("SELECT * FROM tasks ORDER BY alarmDate ASC")
    fun getAll(): List<Task>

    @Query("SELECT * FROM tasks ORDER BY alarmDate ASC")
    fun getAllLive(): LiveData<List<Task>>

    @Query("SELECT * FROM tasks WHERE title = :title")
    fun getTaskByTitle(title: String): Task

    @Query("SELECT * FROM tasks WHERE active = 1 ORDER BY alarmDate ASC")
    fun getActiveTasksLive(): LiveData<List<Task>>

    @Update
    fun update(task: Task)

    @Delete
    fun delete(task: Task): Int

    @Query("SELECT * FROM tasks WHERE active = 1 ORDER BY alarmDate ASC")
    fun getActiveTasks(): List<Task>

    /**
     * Rows with a null active flag count as completed. The newest date comes first.
     */
    @Query("SELECT * FROM tasks WHERE active = 0 OR active is null ORDER BY date DESC")
    fun getCompletedTasks(): List<Task>
}
