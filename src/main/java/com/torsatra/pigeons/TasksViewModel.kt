/*
 * AndroidViewModel that exposes task LiveData from the Room DAO and runs insert, delete and update
 * off the main thread through AsyncTask. Each call creates a fresh TaskAsyncTask with its
 * operation code. The DAO comes from MyLoftDatabase in init, and each getter calls the DAO again,
 * so every read yields a new LiveData.
 */
package com.torsatra.pigeons

import android.app.Application
import android.os.AsyncTask
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class TasksViewModel(application: Application) : AndroidViewModel(application) {

    private val dao: TaskDao
    val activeTasksLive: LiveData<List<Task>>
        get() = dao.getActiveTasksLive()
    val allTasksLive: LiveData<List<Task>>
        get() = dao.getAllTasksLive()

    fun update(task: Task) {
        TaskAsyncTask(dao, 2).execute(task)
    }

    fun insert(task: Task) {
        TaskAsyncTask(dao, 0).execute(task)
    }

    fun delete(task: Task) {
        TaskAsyncTask(dao, 1).execute(task)
    }

    // operation: 0 = insert, 1 = delete, 2 = update
    private class TaskAsyncTask(private val dao: TaskDao, private val operation: Int) : AsyncTask<Task, Void, Void>() {
        /**
         * Only the first argument is used, and an operation code other than 0, 1 or 2 does
         * nothing.
         */
        override fun doInBackground(vararg params: Task): Void? {
            when(operation) {
                0 -> dao.insert(params[0])
                1 -> dao.delete(params[0])
                2 -> dao.update(params[0])
            }
            return null
        }
    }

    init {
        val database = MyLoftDatabase.getInstance(application)
        dao = database.taskDao()
    }
}
