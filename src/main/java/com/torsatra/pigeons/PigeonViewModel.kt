/*
 * Gives the UI pigeon rows from the Room database and runs each insert, update or delete on an
 * AsyncTask, keeping writes off the main thread. Reads return the dao's LiveData, which Room
 * refreshes after the pigeons table changes. Each write builds a new task holding the dao and a
 * mode code, then executes it with the one pigeon.
 */
package com.torsatra.pigeons

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class PigeonViewModel(application: Application) : AndroidViewModel(application) {
    private val dao= MyLoftDatabase.getInstance(application).pigeonDao()

    fun updatePigeon(pigeon: Pigeon) {
        PigeonWriteTask(dao, 2).execute(pigeon)
    }

    fun insertPigeon(pigeon: Pigeon) {
        // The dao inserts with REPLACE, so a pigeon whose key is already stored overwrites that
        // row.
        PigeonWriteTask(dao, 0).execute(pigeon)
    }

    fun deletePigeon(pigeon: Pigeon) {
        PigeonWriteTask(dao, 1).execute(pigeon)
    }

    /**
     * Every row, those marked deleted (state 3) included. getPigeonsLive leaves those out.
     */
    fun getPigeons(): LiveData<List<Pigeon>> {
        return dao.getPigeonsLive()
    }

    fun getPigeonsLive(): LiveData<List<Pigeon>> {
        return dao.getAllLive()
    }

    // mode: 0 inserts, 1 deletes, 2 updates
    private class PigeonWriteTask(private val dao: PigeonDao, private val mode: Int) : AsyncTask<Pigeon, Void, Void>() {

        /**
         * Only params[0] is written, matching the single pigeon each caller passes; a mode other
         * than 0, 1 or 2 writes nothing.
         */
        override fun doInBackground(vararg params: Pigeon): Void? {
            when (mode) {
                (0) -> {
                    dao.insertPigeon(params[0])
                }
                (1) -> {
                    dao.deletePigeon(params[0])
                }
                (2) -> {
                    dao.updatePigeon(params[0])
                }
            }
            return null
        }
    }
}
