/*
 * Gives the UI pair rows from the Room database and runs each insert, update or delete on an
 * AsyncTask, keeping writes off the main thread. Reads hand back the dao's LiveData, which Room
 * refreshes after the table changes. Each write builds a new task holding the dao and a mode code,
 * then executes it with the one pair.
 */
package com.torsatra.pigeons

import android.app.Application
import android.os.AsyncTask

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

class PairViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = MyLoftDatabase.getInstance(application).pairDao()

    fun updatePair(pair: Pair) {
        PairWriteTask(dao, 2).execute(pair)
    }

    fun insertPair(pair: Pair) {
        // The dao inserts with REPLACE, so a pair whose key is already stored overwrites that row.
        PairWriteTask(dao, 0).execute(pair)

    }

    fun deletePair(pair: Pair) {
        PairWriteTask(dao, 1).execute(pair)
    }

    /**
     * Every row, those marked deleted (state 3) included. getPairsLive leaves those out.
     */
    fun getPairs(): LiveData<List<Pair>> {
        return dao.getPairsLive()
    }

    fun getPairsLive(): LiveData<List<Pair>> {
        return dao.getAllLive()
    }

    // mode: 0 inserts, 1 deletes, 2 updates
    private class PairWriteTask(private val dao: PairDao, private val mode: Int) : AsyncTask<Pair, Void?, Void?>() {

        /**
         * Only params[0] is written, matching the single pair each caller passes; a mode other
         * than 0, 1 or 2 writes nothing.
         */
        override fun doInBackground(vararg params: Pair): Void? {
            when (mode) {
                (0) -> {
                    dao.insertPair(params[0])
                }

                (1) -> {
                    dao.deletePair(params[0])
                }

                (2) -> {
                    dao.updatePair(params[0])
                }
            }
            return null
        }

    }
}
