/*
 * Runs a background job that keeps pairs, pigeons and tasks in a local database in step with
 * Firestore documents and Cloud Storage images under the signed-in user, and then refreshes a
 * pro-status timestamp and this device's FCM token. Each data kind follows the same path: local
 * rows are pushed by their state (1 upload, 3 delete remotely and then locally, and for pairs 2
 * check whether the remote document still exists), then the whole remote collection is fetched and
 * merged by version number. Every remote call is asynchronous, and a nested listener class
 * finishes the step by writing the outcome to the matching DAO, usually by setting state 2. doWork
 * only starts these calls and returns before they complete, so a failed step leaves its row
 * unchanged for the next run. Downloaded images are written to files under filesDir, created
 * through the worker's private helpers that the companion object exposes to the listeners.
 */
package com.torsatra.pigeons

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task as GmsTask
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.UploadTask
import java.io.File
import java.util.HashMap

/*Synchronization Class*/

class SyncWorker(private val appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {


    /**
     * Returns retry when there is no network so the job is scheduled again. Otherwise it queues
     * all sync calls and returns success without waiting for them. Data sync needs a signed-in
     * user and the "sync_state" preference. The user-document and token steps need only a
     * signed-in user.
     */
    override fun doWork(): Result {

        //Work for Pigeons/Pairs
        if (AppUtils.isNetworkConnected(appContext)) {
            // All three DAOs come from the same database instance. They are used directly here and
            // are also handed to listeners that write to them when a remote call succeeds.
            val db = MyLoftDatabase.getInstance(appContext).pairDao()
            val pigeonDb = MyLoftDatabase.getInstance(appContext).pigeonDao()
            val taskDb = MyLoftDatabase.getInstance(appContext).taskDao()
            // Holds "sync_state", "last_token" and "token_last_update". The token callback below
            // captures it and writes to it later.
            val preferences = PreferenceManager.getDefaultSharedPreferences(appContext)
            val mAuth = FirebaseAuth.getInstance()

            // Storage paths further down are built from currentUser.uid with !!, which relies on a
            // user being signed in at this point.
            if (mAuth.currentUser != null) {
                // "sync_state" defaults to false, so pairs, pigeons and tasks are synced only
                // after it has been set to true. The user-document and token steps further down
                // run either way.
                if (preferences.getBoolean("sync_state", false)) {
                    //collect pairs sending to the server or to be deleted from the server or the device
                    val pairs = db.getRecentPairs()
                    // Each pair is handled by its state. 1 uploads, 2 checks the remote copy and 3
                    // deletes. Any other state is skipped. The loop only starts the remote calls,
                    // and their results arrive after it has finished.
                    for (i in pairs.indices) {
                        when (pairs[i].state) {
                            //pair changed
                            1 -> {
                                // Once db.countPairs() reaches 50, a changed pair is uploaded only
                                // when AppUtils.isProUser says so. Below 50 it is
                                // uploaded without that check. A skipped pair keeps state 1 and is
                                // tried on a later run.
                                if (db.countPairs() >= 50) {
                                    if (AppUtils.isProUser(appContext)) {
                                        syncPair(pairs[i], db)
                                    }
                                } else {
                                    syncPair(pairs[i], db)
                                }
                            }
                            //pair deleted in another device
                            2 -> FirebaseHelper().pairsCollection.document(
                                pairs[i].id.toString()
                            ).get().addOnSuccessListener(
                                PairRemoteCheckListener(pairs[i], db)
                            )
                            //pair deleted from this device
                            3 -> if (pairs[i].image == null) {

                                // A deleted pair without an image needs only its Firestore
                                // document removed. PairLocalDeleteListener drops the local row
                                // once that succeeds. If the delete fails, the row keeps state 3
                                // and the next run tries again.
                                FirebaseHelper().pairsCollection.document(pairs[i].id.toString())
                                    .delete()
                                    .addOnSuccessListener(
                                        PairLocalDeleteListener(pairs[i], db)
                                    )

                            } else {
                                // The image path is users/<uid>/pairs/IMG_<id>_.jpg, the same name
                                // syncPair uploads to. For id 17 that is IMG_17_.jpg.
                                val storage = FirebaseStorage.getInstance()
                                val storageRef = storage.reference


                                val auth = FirebaseAuth.getInstance()
                                val user = auth.currentUser
                                val currentUserRef =
                                    storageRef.child("users").child(
                                        user!!.uid
                                    )
                                val pairsRef = currentUserRef.child("pairs")


                                val deleteTask =
                                    pairsRef.child(
                                        "IMG_" + pairs[i].id + "_.jpg"
                                    ).delete()
                                // The remote document and the local row are removed only after the
                                // image delete succeeds, in PairRemoteDeleteListener, or when the
                                // image was never stored there (as pigeons do).
                                deleteTask.addOnSuccessListener(
                                    PairRemoteDeleteListener(pairs[i], db)
                                ).addOnFailureListener { e ->
                                    if ((e as? StorageException)?.errorCode == StorageException.ERROR_OBJECT_NOT_FOUND)
                                        // The not-found case goes through the same listener by
                                        // calling onSuccess directly. The null argument is never
                                        // read there. Any other storage error leaves the row in
                                        // state 3 for a later run.
                                        PairRemoteDeleteListener(pairs[i], db).onSuccess(null)
                                }
                            }
                        }
                    }

                    //remote change listener (pairs)
                    FirebaseHelper().pairsCollection.get()
                        .addOnSuccessListener(PairsQueryListener(this, db))

                    // Pigeons are pushed the way pairs are. State 1 uploads behind a count gate
                    // and state 3 deletes remotely and then locally. There is no state-2 branch
                    // here.
                    val pigeonsToSync =
                        pigeonDb.getPigeonsToSync()
                    for (i in pigeonsToSync.indices) {
                        when (pigeonsToSync[i].state) {
                            // This is the same gate as for pairs, but the threshold is 100 from
                            // pigeonDb.countPigeons().
                            1 -> if (pigeonDb.countPigeons() >= 100) {
                                if (AppUtils.isProUser(appContext)) {
                                    syncPigeon(pigeonsToSync[i], pigeonDb)
                                }
                            } else {
                                syncPigeon(pigeonsToSync[i], pigeonDb)
                            }
                            // A pigeon without an image has no stored file to remove, so only its
                            // document is deleted. PigeonLocalDeleteListener removes the row after
                            // that succeeds.
                            3 -> if (pigeonsToSync[i].image == null) {
                                FirebaseHelper().pigeonsCollection.document(
                                    pigeonsToSync[i].id.toString()
                                ).delete().addOnSuccessListener(
                                    PigeonLocalDeleteListener(
                                        pigeonsToSync[i], pigeonDb
                                    )
                                )
                            } else {
                                // The storage object is users/<uid>/pigeons/IMG_<id>_.jpg, the
                                // name syncPigeon uploads to.
                                val storage = FirebaseStorage.getInstance()
                                val storageRef = storage.reference


                                val auth = FirebaseAuth.getInstance()
                                val user = auth.currentUser
                                val currentUserRef =
                                    storageRef.child("users").child(
                                        user!!.uid
                                    )
                                val pigeonsRef =
                                    currentUserRef.child("pigeons")


                                val deleteTask =
                                    pigeonsRef.child(
                                        "IMG_" + pigeonsToSync[i].id + "_.jpg"
                                    ).delete()
                                // On success PigeonRemoteDeleteListener deletes the document, then
                                // the local file and row. On failure
                                // PigeonImageDeleteFailureListener does the same, but only when
                                // the object was already missing.
                                deleteTask.addOnSuccessListener(
                                    PigeonRemoteDeleteListener(
                                        pigeonsToSync[i], pigeonDb
                                    )
                                ).addOnFailureListener(
                                    PigeonImageDeleteFailureListener(
                                        pigeonsToSync[i], pigeonDb
                                    )
                                )
                            }
                        }
                    }

                    // Starts the remote merge for pigeons. The listener needs this worker to
                    // create local image files, and after merging it also removes synced pigeons
                    // whose documents are gone.
                    FirebaseHelper().pigeonsCollection.get()
                        .addOnSuccessListener(PigeonsQueryListener(this, pigeonDb))

                    // Unlike pairs and pigeons, tasks have no count gate and no image. Only states
                    // 1 and 3 are acted on here. State 2 rows are checked in TasksQueryListener's
                    // sweep.
                    val tasksToSync = taskDb.getAllTasks()
                    for (i in tasksToSync.indices) {
                        when (tasksToSync[i].state) {
                            1 -> {
                                syncTask(tasksToSync[i], taskDb)
                            }
                            // The local row is deleted only after the remote delete succeeds, so a
                            // failed delete leaves state 3 in place to be retried.
                            3 -> {
                                FirebaseHelper().tasksCollection.document(
                                    tasksToSync[i].id.toString()
                                ).delete().addOnSuccessListener(
                                    TaskLocalDeleteListener(
                                        tasksToSync[i], taskDb
                                    )
                                )

                            }
                        }
                    }

                    // The tasks merge needs no worker reference because tasks carry no image
                    // files.
                    FirebaseHelper().tasksCollection.get()
                        .addOnSuccessListener(TasksQueryListener(taskDb))
                }


            }

            //sync pref work
            val auth = FirebaseAuth.getInstance()
            // This part runs for every signed-in user whenever the network is up, whether or not
            // "sync_state" is set.
            if (auth.currentUser != null) {
                // Reads the signed-in user's document to get its optional "isPro" field.
                FirebaseHelper().userDocument.get()
                    .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot> {
                        override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
                            val isProPref = c.e.a.b_2.a_2(getContext(this@SyncWorker).applicationContext)
                            isProPref.a(true)
                            isProPref.a()

                            // An "isPro" Timestamp becomes milliseconds since the epoch through
                            // toDate().time, and a null Timestamp passes null. When the field is
                            // absent, 0L is passed instead.
                            if (documentSnapshot!!.contains("isPro")) {
                                val timeStamp =
                                    documentSnapshot.getTimestamp("isPro")
                                val sharedPrefs: c.e.a.a_2.b_2 =
                                    c.e.a.a_2.a(
                                        getContext(
                                            this@SyncWorker
                                        )
                                    ).b("isPro")
                                sharedPrefs.a(timeStamp?.toDate()?.time)
                                sharedPrefs.a()
                            } else {
                                val sharedPrefs: c.e.a.a_2.b_2 =
                                    c.e.a.a_2.a(
                                        getContext(
                                            this@SyncWorker
                                        )
                                    ).b("isPro")
                                sharedPrefs.a(0L)
                                sharedPrefs.a()
                            }
                        }
                    })


                // Asks asynchronously for this install's FCM token. The token is stored in
                // fcmCollection under the device's ANDROID_ID, so each device overwrites a single
                // document.
                val instanceId = FirebaseInstanceId.getInstance()
                instanceId.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {

                    override fun onComplete(task: GmsTask<InstanceIdResult>) {
                        // A failed request (offline, no Play services) has no result to read; the
                        // next run asks again.
                        if (!task.isSuccessful) return

                        // Check if the FCM token changed since it was last stored
                        val token: String? = preferences.getString("last_token", "")
                        // On the first run "last_token" is empty and differs from any real token,
                        // so the write always happens. The new token is saved locally only after
                        // the Firestore write succeeds, so a failed write is repeated on the next
                        // run.
                        if (token != task.result?.token) {
                            val tokenFields: MutableMap<String, Any?> =
                                HashMap()
                            tokenFields["token"] = task.result?.token
                            // serverTimestamp asks Firestore to fill in its own time when it
                            // applies the write, not the device clock.
                            tokenFields["lastUpdate"] =
                                FieldValue.serverTimestamp() // stores last update timestamp
                            FirebaseHelper().fcmCollection.document(
                                Settings.Secure.getString(
                                    getContext(
                                        this@SyncWorker
                                    ).contentResolver,
                                    Settings.Secure.ANDROID_ID
                                )
                            ).set(tokenFields).addOnSuccessListener(object :
                                OnSuccessListener<Void> {
                                // Records both the token and the local time of the write. The time
                                // starts the 30-day count checked below.
                                override fun onSuccess(aVoid: Void?) {
                                    preferences.edit()
                                        .putString("last_token", task.result?.token).apply()
                                    preferences.edit().putLong(
                                        "token_last_update",
                                        System.currentTimeMillis()
                                    ).apply()
                                }
                            })
                        }
                        // Check if more than 30 days have passed since FCM token was last updated
                        val thirtyDaysMillis = 1000L * 60 * 60 * 24 * 30
                        // thirtyDaysMillis is 1000L*60*60*24*30 = 2,592,000,000 ms. That is above
                        // Int's 2,147,483,647, so the leading 1000L keeps the product a Long. If
                        // "token_last_update" was never stored, the default of 1 makes the elapsed
                        // time about the whole current epoch time, so the refresh runs. This check
                        // does not depend on the one above, and it reads the stored time before
                        // any write from that branch has completed.
                        if (System.currentTimeMillis() - preferences.getLong(
                                "token_last_update",
                                1
                            ) > thirtyDaysMillis
                        ) {
                            // Rewrites the current token with a fresh server timestamp even when
                            // it has not changed.
                            val tokenFields: MutableMap<String, Any?> =
                                HashMap()
                            tokenFields["token"] = task.result?.token
                            tokenFields["lastUpdate"] =
                                FieldValue.serverTimestamp() // stores last update timestamp
                            FirebaseHelper().fcmCollection.document(
                                Settings.Secure.getString(
                                    getContext(
                                        this@SyncWorker
                                    ).contentResolver,
                                    Settings.Secure.ANDROID_ID
                                )
                            ).set(tokenFields).addOnSuccessListener(object :
                                OnSuccessListener<Void> {
                                // A successful rewrite resets the 30-day count by storing the
                                // current time.
                                override fun onSuccess(aVoid: Void?) {
                                    preferences.edit().putString(
                                        "last_token",
                                        task.result?.token
                                    ).apply()
                                    preferences.edit().putLong(
                                        "token_last_update",
                                        System.currentTimeMillis()
                                    ).apply()
                                }
                            })
                        }
                    }

                })
            }
            // Every queued Firestore, Storage and token call finishes or fails after this point.
            // Their outcomes do not change the result reported here.
            return Result.success()
        } else {
            // Result.retry lets the work library run the job again later under its backoff policy.
            return Result.retry()
        }
    }

    /**
     * A pair without an image is written as a whole document, and PairSyncedListener then sets
     * state 2. A pair with an image is uploaded first, and PairImageUrlListener writes the
     * document only once the upload and its download URL succeed. If any step fails, the pair
     * stays in state 1.
     */
    private fun syncPair(pair: Pair, db: PairDao) {
        if (pair.image == null) {

            FirebaseHelper().pairsCollection.document(pair.id.toString()).set(pair)
                .addOnSuccessListener(PairSyncedListener(pair, db))

        } else {
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference

            // Get a reference to child directory "pairs"
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            val currentUserRef = storageRef.child("users").child(user!!.uid)
            val pairsRef = currentUserRef.child("pairs")

            val img = Uri.parse("file://" + pair.image)
            // Create a child reference, full file path pointing to pairs/"image name.jpg"
            val imgRef =
                pairsRef.child("IMG_" + pair.id + "_.jpg")

            // Upload file to Firebase Storage directory: pairs/"image name.jpg"
            val uploadTask = imgRef.putFile(img)
            // No failure listener is attached. A failed upload leaves state 1, and the next run
            // uploads again to the same object name.
            uploadTask.addOnSuccessListener(PairImageUrlListener(pair, db))
        }
    }

    /**
     * This follows the same two paths as syncPair, using the pigeons collection and the
     * users/<uid>/pigeons storage folder.
     */
    private fun syncPigeon(pigeon: Pigeon, db: PigeonDao) {
        if (pigeon.image == null) {
            FirebaseHelper().pigeonsCollection.document(pigeon.id.toString()).set(pigeon)
                .addOnSuccessListener(PigeonSyncedListener(pigeon, db))
        } else {
            val storage = FirebaseStorage.getInstance()
            val storageRef = storage.reference


            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            val currentUserRef = storageRef.child("users").child(user!!.uid)
            val pigeonsRef = currentUserRef.child("pigeons")

            val img = Uri.parse("file://" + pigeon.image)


            // Create a child reference, full file path pointing to pigeons/"image name.jpg"
            val imgRef =
                pigeonsRef.child("IMG_" + pigeon.id + "_.jpg")


            // Upload file to Firebase Storage directory: pigeons/"image name.jpg"
            val uploadTask = imgRef.putFile(img)
            // Upload failure leaves the pigeon in state 1, so the whole chain repeats on a later
            // run.
            uploadTask.addOnSuccessListener(PigeonImageUrlListener(pigeon, db))

        }
    }

    /**
     * The document is overwritten with the whole task. State becomes 2 only after the write
     * succeeds.
     */
    private fun syncTask(task: Task, db: TaskDao) {
        FirebaseHelper().tasksCollection.document(task.id.toString()).set(task)
            .addOnSuccessListener(TaskSyncedListener(task, db))
    }

    /**
     * Returns filesDir/Pairs/IMG_<id>_.jpg and creates the folder and an empty file if they are
     * missing. createNewFile leaves an existing file in place, so a later download into it
     * overwrites the old image.
     */
    private fun pairImageFile(id: Int): File {
        val imageFileName = "IMG_" + id.toString() + "_.jpg"
        val storageDir = File(
            appContext.filesDir.path + "/Pairs"
        )
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val image = File(
            storageDir, imageFileName
        )

        image.createNewFile()
        return image


    }

    /**
     * This matches pairImageFile but uses the filesDir/Pigeons folder. For id 5 it is
     * filesDir/Pigeons/IMG_5_.jpg.
     */
    private fun pigeonImageFile(id: Int): File {
        val imageFileName =
            "IMG_" + id.toString() + "_.jpg"
        val storageDir = File(
            appContext.filesDir.path + "/Pigeons"
        )
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        val image = File(
            storageDir, imageFileName
        )

        image.createNewFile()
        return image
    }

    /**
     * Used for state-2 pairs. A missing remote document means the pair was removed elsewhere, so
     * the local image file and then the row are deleted. An existing document leaves everything as
     * it is.
     */
    private class PairRemoteCheckListener(private val pair: Pair, private val db: PairDao) :
        OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
            if (!documentSnapshot!!.exists()) {

                if (pair.image != null) {
                    File(pair.image!!).delete()
                }
                db.deletePair(pair)
            }
        }

    }

    /**
     * Runs only after the remote document delete has succeeded, so the local row is never dropped
     * while the server still holds it.
     */
    private class PairLocalDeleteListener(private val pair: Pair, private val db: PairDao) :
        OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            db.deletePair(pair)
        }
    }

    /**
     * The second step of deleting a pair with an image, after the storage object is gone. The
     * document is deleted next, and only then the local file and row. It is also invoked for an
     * object that was already missing.
     */
    private class PairRemoteDeleteListener(private val pair: Pair, private val db: PairDao) :
        OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            FirebaseHelper().pairsCollection.document(
                pair.id.toString()
            ).delete().addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(aVoid: Void?) {
                    // This listener is created only for pairs whose image is not null.
                    File(pair.image!!).delete()
                    db.deletePair(pair)
                }
            })
        }
    }

    /**
     * Removes a deleted pigeon's row only after its document delete succeeded.
     */
    private class PigeonLocalDeleteListener(
        private val pigeon: Pigeon, private val pigeonDb: PigeonDao
    ) : OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            pigeonDb.deletePigeon(pigeon)
        }
    }

    /**
     * Runs after the pigeon's image was deleted from storage. It then removes the document, and
     * after that the local file and row.
     */
    private class PigeonRemoteDeleteListener(
        private val pigeon: Pigeon, private val pigeonDb: PigeonDao
    ) : OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            FirebaseHelper().pigeonsCollection.document(
                pigeon.id.toString()
            ).delete().addOnSuccessListener(object : OnSuccessListener<Void> {
                override fun onSuccess(aVoid: Void?) {
                    File(pigeon.image!!).delete()
                    pigeonDb.deletePigeon(pigeon)
                }
            })
        }
    }

    /**
     * A storage object that was already missing counts as deleted, so the document, file and row
     * are removed as in PigeonRemoteDeleteListener.
     */
    private class PigeonImageDeleteFailureListener(
        private val pigeon: Pigeon, private val pigeonDb: PigeonDao
    ) : OnFailureListener {
        override fun onFailure(e: Exception) {
            // Any other storage error does nothing, and the pigeon keeps state 3 until a later
            // run.
            if ((e as StorageException).errorCode == StorageException.ERROR_OBJECT_NOT_FOUND) {
                FirebaseHelper().pigeonsCollection.document(
                    pigeon.id.toString()
                ).delete().addOnSuccessListener(object : OnSuccessListener<Void> {
                    override fun onSuccess(aVoid: Void?) {
                        File(pigeon.image!!).delete()
                        pigeonDb.deletePigeon(pigeon)
                    }
                })
            }
        }
    }

    /**
     * Drops a deleted task's row once the server copy is gone.
     */
    private class TaskLocalDeleteListener(private val task: Task, private val taskDb: TaskDao) :
        OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            taskDb.delete(task)
        }
    }

    /**
     * Merges every remote pair into the local table. Unknown ids are inserted, and known ids are
     * replaced only when the remote version is higher. Merged rows get state 2, so they are not
     * pushed back as changes. The worker reference is kept to create local image files.
     */
    private class PairsQueryListener(
        private val syncWorker: SyncWorker, private val db: PairDao
    ) : OnSuccessListener<QuerySnapshot> {
        override fun onSuccess(queryDocumentSnapshots: QuerySnapshot?) {
            // An empty collection skips the merge completely.
            if (!queryDocumentSnapshots?.isEmpty!!) { // dont execute for brandnew users
                for (document in queryDocumentSnapshots) {
                    // Document ids must be decimal integers, because the local id is taken from
                    // them with Integer.parseInt.
                    if (db.countById(document.id) == 0) { //pair doesn't exist
                        // The remote "image" field holds a download URL, never a local path. A
                        // pair without it is inserted at once with a null image.
                        if (document.get("image") == null) {
                            // Firestore returns whole numbers as Long, hence the casts followed by
                            // toInt. incubationData, activeEggs and hatchedEggs may be missing.
                            // The other fields are cast as non-null and must be present.
                            db.insertPair(
                                Pair(
                                    Integer.parseInt(document.id),
                                    null,
                                    document.get("activeAlarm") as Boolean,
                                    document.get("hatchedAlarm") as Boolean,
                                    document.get("wearingRingAlarm") as Boolean,
                                    (document.get("incubationState") as Long).toInt(),
                                    document.get("incubationData") as String?,
                                    (document.get("nestNo") as Long).toInt(),
                                    document.get("pairType") as String,
                                    document.get("father") as String,
                                    document.get("mother") as String,
                                    document.get("loftName") as String,
                                    document.get("addedDate") as Long,
                                    (document.get("activeEggs") as Long?)?.toInt(),
                                    (document.get("hatchedEggs") as Long?)?.toInt(),
                                    document.get("notes") as String,
                                    2,
                                    (document.get("version") as Long).toInt()
                                )
                            )

                        } else {
                            // The local file is created empty before the download. The row is only
                            // inserted once the download succeeds, so after a failed download
                            // countById still returns 0 and the next run tries again.
                            val file =
                                getPairImageFile(
                                    syncWorker,
                                    Integer.parseInt(document.id)
                                )

                            //download pair image
                            val auth = FirebaseAuth.getInstance()
                            // Images are read from the same users/<uid>/pairs folder the uploads
                            // write to.
                            val user = auth.currentUser
                            val storageReference = FirebaseStorage.getInstance().reference
                            val pairImage = storageReference.child("users")
                                .child(user!!.uid).child("pairs")
                                .child(
                                    "IMG_" + Integer.parseInt(
                                        document.id
                                    ) + "_.jpg"
                                )
                            // getFile writes the object into the local file, and the row is
                            // inserted only in PairDownloadInsertListener on success.
                            val downloadTask = pairImage.getFile(file)
                            downloadTask.addOnSuccessListener(
                                PairDownloadInsertListener(
                                    document, file, db
                                )
                            )

                        } // if image exists

                    } else { // pair already exists

                        // remoteIsNewer only records the outcome of the version check. A
                        // mismatched or missing value in the check cannot stop the loop.
                        var remoteIsNewer = false
                        try {
                            val remoteVersion = (document.get("version") as Long).toInt()
                            val localPair = db.findPairById(document.id)
                            // Remote data replaces the local row only when its version is strictly
                            // greater. With equal versions the local row is kept. A missing
                            // version or a missing local row lands in the catch, and
                            // remoteIsNewer stays false.
                            if (remoteVersion > localPair!!.version) {
                                remoteIsNewer = true
                            }
                        } catch (e: Exception) {
                            // missing version or local pair: leave it unchanged
                        }

                        // Only a remote version strictly greater than the local one replaces the
                        // row. For example, remote 5 against local 4 updates it, and 4 against 4
                        // keeps it.
                        if (remoteIsNewer) {
                            if (document.get("image") == null) {
                                db.updatePair(
                                    Pair(
                                        Integer.parseInt(document.id),
                                        null,
                                        document.get("activeAlarm") as Boolean,
                                        document.get("hatchedAlarm") as Boolean,
                                        document.get("wearingRingAlarm") as Boolean,
                                        (document.get("incubationState") as Long).toInt(),
                                        document.get("incubationData") as String?,
                                        (document.get("nestNo") as Long).toInt(),
                                        document.get("pairType") as String,
                                        document.get("father") as String,
                                        document.get("mother") as String,
                                        document.get("loftName") as String,
                                        document.get("addedDate") as Long,
                                        (document.get("activeEggs") as Long?)?.toInt(),
                                        (document.get("hatchedEggs") as Long?)?.toInt(),
                                        document.get("notes") as String,
                                        2,
                                        (document.get("version") as Long).toInt()
                                    )
                                )

                            } else {
                                // pairImageFile returns the existing file for this id, so the new
                                // download overwrites the old image in place.
                                val file =
                                    getPairImageFile(
                                        syncWorker,
                                        Integer.parseInt(document.id)
                                    )

                                //download pair image
                                val auth = FirebaseAuth.getInstance()
                                val user = auth.currentUser
                                val storageReference = FirebaseStorage.getInstance().reference
                                val pairImage = storageReference.child("users")
                                    .child(user!!.uid).child("pairs")
                                    .child(
                                        "IMG_" + Integer.parseInt(
                                            document.id
                                        ) + "_.jpg"
                                    )
                                // The row is replaced only after the image has downloaded. A
                                // failed download keeps the old row and its version, so the next
                                // run compares again.
                                val downloadTask = pairImage.getFile(file)
                                downloadTask.addOnSuccessListener(
                                    PairDownloadUpdateListener(
                                        document, file, db
                                    )
                                )
                            }
                        }
                    }
                }

            }

        }

    }

    /**
     * Forwards to the worker's private file helpers and its context, for the nested listener
     * classes that hold a SyncWorker reference.
     */
    companion object {
        fun getPairImageFile(syncWorker: SyncWorker, id: Int): File {
            return syncWorker.pairImageFile(id)
        }

        fun getPigeonImageFile(syncWorker: SyncWorker, id: Int): File {
            return syncWorker.pigeonImageFile(id)
        }

        /**
         * Returns the Context the worker was constructed with.
         */
        fun getContext(syncWorker: SyncWorker): Context {
            return syncWorker.appContext
        }
    }


    /**
     * Inserts the pair only after its image is on disk. The row stores the local file path, not
     * the remote URL, and takes state 2 and the remote version.
     */
    private class PairDownloadInsertListener(
        private val document: QueryDocumentSnapshot, private val file: File,
        val db: PairDao
    ) :
        OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot?) {

            db.insertPair(
                Pair(
                    Integer.parseInt(document.id),
                    file.path,
                    document.get("activeAlarm") as Boolean,
                    document.get("hatchedAlarm") as Boolean,
                    document.get("wearingRingAlarm") as Boolean,
                    (document.get("incubationState") as Long).toInt(),
                    document.get("incubationData") as String?,
                    (document.get("nestNo") as Long).toInt(),
                    document.get("pairType") as String,
                    document.get("father") as String,
                    document.get("mother") as String,
                    document.get("loftName") as String,
                    document.get("addedDate") as Long,
                    (document.get("activeEggs") as Long?)?.toInt(),
                    (document.get("hatchedEggs") as Long?)?.toInt(),
                    document.get("notes") as String,
                    2,
                    (document.get("version") as Long).toInt()
                )
            )

        }

    }

    /**
     * This is like PairDownloadInsertListener but updates the existing row, pointing its image at
     * the freshly downloaded file.
     */
    private class PairDownloadUpdateListener(
        private val document: QueryDocumentSnapshot, private val file: File,
        val db: PairDao
    ) :
        OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot?) {

            db.updatePair(
                Pair(
                    Integer.parseInt(document.id),
                    file.path,
                    document.get("activeAlarm") as Boolean,
                    document.get("hatchedAlarm") as Boolean,
                    document.get("wearingRingAlarm") as Boolean,
                    (document.get("incubationState") as Long).toInt(),
                    document.get("incubationData") as String?,
                    (document.get("nestNo") as Long).toInt(),
                    document.get("pairType") as String,
                    document.get("father") as String,
                    document.get("mother") as String,
                    document.get("loftName") as String,
                    document.get("addedDate") as Long,
                    (document.get("activeEggs") as Long?)?.toInt(),
                    (document.get("hatchedEggs") as Long?)?.toInt(),
                    document.get("notes") as String,
                    2,
                    (document.get("version") as Long).toInt()
                )
            )

        }

    }

    /**
     * Merges remote pigeons by the same insert-or-newer-version rule as pairs, then checks every
     * local pigeon against the server to catch remote deletions. ringId, father and mother are
     * read with getString and may be null.
     */
    private class PigeonsQueryListener(
        private val syncWorker: SyncWorker, private val db: PigeonDao
    ) :
        OnSuccessListener<QuerySnapshot> {
        override fun onSuccess(queryDocumentSnapshot: QuerySnapshot?) {
            // When the collection is empty, the merge is skipped but the sweep below still runs.
            // Every state-2 pigeon then finds no document and is deleted.
            if (!queryDocumentSnapshot?.isEmpty!!) {
                for (document in queryDocumentSnapshot) {
                    // The local id is parsed from the document id, so ids must be numeric.
                    if (db.countById(document.id) == 0) {
                        if (document.get("image") == null) {
                            // birthYear, gender, status and version are stored by Firestore as
                            // Long and narrowed to Int here.
                            db.insertPigeon(
                                Pigeon(
                                    Integer.parseInt(document.id),
                                    document.getString("ringId"),
                                    (document.get("birthYear") as Long).toInt(),
                                    null,
                                    document.get("pigeonType") as String,
                                    document.get("pigeonColor") as String,
                                    document.getString("father"),
                                    document.getString("mother"),
                                    document.get("loftName") as String,
                                    (document.get("gender") as Long).toInt(),
                                    (document.get("status") as Long).toInt(),
                                    document.get("notes") as String,
                                    2,
                                    (document.get("version") as Long).toInt()
                                )
                            )

                        } else {
                            val file =
                                getPigeonImageFile(
                                    syncWorker, Integer.parseInt(
                                        document.id
                                    )
                                )

                            //download pigeon image
                            val auth = FirebaseAuth.getInstance()
                            val user = auth.currentUser
                            val storageReference = FirebaseStorage.getInstance().reference
                            val pigeonImage = storageReference.child("users")
                                .child(user!!.uid).child("pigeons")
                                .child(
                                    "IMG_" + Integer.parseInt(
                                        document.id
                                    ) + "_.jpg"
                                )

                            val downloadTask = pigeonImage.getFile(file)
                            downloadTask.addOnSuccessListener(
                                PigeonDownloadInsertListener(document, file, db)
                            )

                        }

                    } else {
                        // remoteIsNewer stays false unless the comparison below completes. A
                        // missing version or local row leaves the pigeon untouched.
                        var remoteIsNewer = false
                        try {
                            val remoteVersion = (document.get("version") as Long).toInt()
                            val localPigeon = db.findPigeonById(document.id)
                            // Remote 3 against local 3 keeps the local pigeon, and remote 4
                            // replaces it.
                            if (remoteVersion > localPigeon!!.version) {
                                remoteIsNewer = true
                            }
                        } catch (e: Exception) {
                            // missing version or local pigeon: leave it unchanged
                        }

                        if (remoteIsNewer) {
                            if (document.get("image") == null) {
                                db.updatePigeon(
                                    Pigeon(
                                        Integer.parseInt(document.id),
                                        document.getString("ringId"),
                                        (document.get("birthYear") as Long).toInt(),
                                        null,
                                        document.get("pigeonType") as String,
                                        document.get("pigeonColor") as String,
                                        document.getString("father"),
                                        document.getString("mother"),
                                        document.get("loftName") as String,
                                        (document.get("gender") as Long).toInt(),
                                        (document.get("status") as Long).toInt(),
                                        document.get("notes") as String,
                                        2,
                                        (document.get("version") as Long).toInt()
                                    )
                                )

                            } else {
                                // The existing local file for this id is reused and overwritten by
                                // the download.
                                val file =
                                    getPigeonImageFile(
                                        syncWorker, Integer.parseInt(
                                            document.id
                                        )
                                    )

                                //download pigeon image
                                val auth = FirebaseAuth.getInstance()
                                val user = auth.currentUser
                                val storageReference = FirebaseStorage.getInstance().reference
                                val pigeonImage = storageReference.child("users")
                                    .child(user!!.uid).child("pigeons")
                                    .child(
                                        "IMG_" + Integer.parseInt(
                                            document.id
                                        ) + "_.jpg"
                                    )

                                val downloadTask = pigeonImage.getFile(file)
                                // The update waits for the download, so the row never points at a
                                // file whose download failed.
                                downloadTask.addOnSuccessListener(
                                    PigeonDownloadUpdateListener(document, file, db)
                                )

                            }
                        }
                    }
                }
            }

            // This runs after the merge. Every synced (state 2) local pigeon whose remote document
            // no longer exists is deleted, image file first. Pigeons have no state-2 case in doWork
            // because this sweep covers it.
            val pigeons = db.getAll()

            // One document read is made per local pigeon. With 40 pigeons that is 40 separate
            // reads, each answered in its own listener.
            for (pigeon in pigeons) {
                FirebaseHelper().pigeonsCollection.document(pigeon.id.toString()).get()
                    .addOnSuccessListener(PigeonRemoteCheckListener(pigeon, db))
            }


        }

    }

    /**
     * The inserted pigeon gets the downloaded file's path as its image, state 2 and the remote
     * version.
     */
    private class PigeonDownloadInsertListener(
        private val document: QueryDocumentSnapshot, private val file: File, val db: PigeonDao
    ) :
        OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot?) {
            db.insertPigeon(
                Pigeon(
                    Integer.parseInt(document.id),
                    document.getString("ringId"),
                    (document.get("birthYear") as Long).toInt(),
                    file.path,
                    document.get("pigeonType") as String,
                    document.get("pigeonColor") as String,
                    document.getString("father"),
                    document.getString("mother"),
                    document.get("loftName") as String,
                    (document.get("gender") as Long).toInt(),
                    (document.get("status") as Long).toInt(),
                    document.get("notes") as String,
                    2,
                    (document.get("version") as Long).toInt()
                )
            )

        }

    }

    /**
     * Replaces the existing pigeon after a newer remote version's image has been downloaded.
     */
    private class PigeonDownloadUpdateListener(
        private val document: QueryDocumentSnapshot, private val file: File, val db: PigeonDao
    ) :
        OnSuccessListener<FileDownloadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot?) {
            db.updatePigeon(
                Pigeon(
                    Integer.parseInt(document.id),
                    document.getString("ringId"),
                    (document.get("birthYear") as Long).toInt(),
                    file.path,
                    document.get("pigeonType") as String,
                    document.get("pigeonColor") as String,
                    document.getString("father"),
                    document.getString("mother"),
                    document.get("loftName") as String,
                    (document.get("gender") as Long).toInt(),
                    (document.get("status") as Long).toInt(),
                    document.get("notes") as String,
                    2,
                    (document.get("version") as Long).toInt()
                )
            )

        }

    }

    /**
     * A synced pigeon is removed locally only when its remote document is missing; one not yet
     * uploaded (state 0 or 1) has no document to miss. The image file goes first so it is not
     * left without a row.
     */
    private class PigeonRemoteCheckListener(private val pigeon: Pigeon, private val db: PigeonDao) :
        OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
            // pigeon.state is the value read by getAll when the sweep started, not the value when
            // the reply arrives.
            if (!documentSnapshot!!.exists() && pigeon.state == 2) {
                if (pigeon.image != null) {
                    File(pigeon.image!!).delete()
                }
                db.deletePigeon(pigeon)
            }
        }

    }

    /**
     * Merges remote tasks the same way as pigeons, without images, and then sweeps local tasks for
     * documents removed on the server.
     */
    private class TasksQueryListener(private val taskDb: TaskDao) :
        OnSuccessListener<QuerySnapshot> {
        override fun onSuccess(queryDocumentSnapshots: QuerySnapshot?) {
            // The sweep below runs even when the remote collection is empty.
            if (!queryDocumentSnapshots?.isEmpty!!) {
                for (document in queryDocumentSnapshots) {
                    // Existence is checked with document.id. The "repeat" field may be absent or
                    // null, which gives a null repeat; "active" is null for an inactive task. The
                    // other fields must be present.
                    if (taskDb.countById(document.id) == 0) { //task doesnt exist
                        taskDb.insert(
                            Task(
                                Integer.parseInt(document.id),
                                document.get("active") as Boolean?,
                                if (document.get("repeat") == null) null else (document.get(
                                    "repeat"
                                ) as Long).toInt(),
                                (document.get("repeatValue") as Long).toInt(),
                                document.get("alarmDate") as Long,
                                document.get("title") as String,
                                document.get("notes") as String,
                                2,
                                (document.get("version") as Long).toInt()
                            )
                        )
                    } else {
                        // This follows the same rule as pairs. Remote 7 against local 6 replaces
                        // the task, and remote 6 against local 6 keeps it. Missing data leaves
                        // remoteIsNewer false.
                        var remoteIsNewer = false
                        try {
                            val remoteVersion = (document.get("version") as Long).toInt()
                            val localTask = taskDb.getTaskById(document.id)
                            if (remoteVersion > localTask!!.version) {
                                remoteIsNewer = true
                            }
                        } catch (e: Exception) {
                            // missing version or local task: leave it unchanged
                        }

                        if (remoteIsNewer) {
                            taskDb.update(
                                Task(
                                    Integer.parseInt(document.id),
                                    document.get("active") as Boolean?,
                                    if (document.get("repeat") == null) null else (document.get(
                                        "repeat"
                                    ) as Long).toInt(),
                                    (document.get("repeatValue") as Long).toInt(),
                                    document.get("alarmDate") as Long,
                                    document.get("title") as String,
                                    document.get("notes") as String,
                                    2,
                                    (document.get("version") as Long).toInt()
                                )
                            )

                        }
                    }
                }
            }
            // Every synced (state 2) local task whose remote document is missing is deleted here.
            // Tasks have no image file to remove.
            val tasks = taskDb.getAllTasks()
            // Each local task gets its own document read. Only state-2 tasks can be removed by the
            // listener.
            for (task in tasks) {
                FirebaseHelper().tasksCollection.document(
                    task.id.toString()
                ).get().addOnSuccessListener(
                    TaskRemoteCheckListener(
                        task, taskDb
                    )
                )
            }

        }

    }

    /**
     * A synced task is deleted locally only when its remote document does not exist. An existing
     * document, or a task not yet uploaded, leaves the row untouched.
     */
    private class TaskRemoteCheckListener(private val task: Task, private val taskDb: TaskDao) :
        OnSuccessListener<DocumentSnapshot> {
        override fun onSuccess(documentSnapshot: DocumentSnapshot?) {
            // task.state is the value held when getAllTasks ran.
            if (!documentSnapshot!!.exists() && task.state == 2) {
                taskDb.delete(task)
            }
        }

    }

    /**
     * Marks the pair as synced by setting state 2 on the same object that was written to Firestore
     * and saving it locally.
     */
    private class PairSyncedListener(private val pair: Pair, private val db: PairDao) :
        OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            pair.state = 2
            db.updatePair(pair)
        }

    }

    /**
     * The chain runs upload, then download URL, then document write, then local update. Each step
     * runs only when the previous one succeeds. A failure anywhere leaves the row in state 1, so
     * the next run repeats the whole chain.
     */
    private class PairImageUrlListener(private val pair: Pair, private val db: PairDao) :
        OnSuccessListener<UploadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
            // storage is the reference to the object that was just uploaded, and its download URL
            // is requested from it.
            val imageRef = taskSnapshot!!.storage
            imageRef.downloadUrl.addOnSuccessListener(object : OnSuccessListener<Uri> {

                override fun onSuccess(uri: Uri?) {
                    // the remote document gets the download URL, the local row keeps the file path
                    val localImage = pair.image
                    // The in-memory pair holds the URL until the write succeeds. If the write
                    // fails, nothing is saved locally and the row keeps its file path and state 1.
                    pair.image = uri.toString()

                    FirebaseHelper().pairsCollection.document(pair.id.toString())
                        .set(pair).addOnSuccessListener(object : OnSuccessListener<Void> {
                            override fun onSuccess(aVoid: Void?) {
                                // The path is restored before the local update, so the row keeps
                                // pointing at the file on disk.
                                pair.image = localImage
                                pair.state = 2
                                db.updatePair(pair)
                            }
                        })
                }
            })
        }

    }

    /**
     * Marks the pigeon as synced after its document was written without an image.
     */
    private class PigeonSyncedListener(private val pigeon: Pigeon, private val db: PigeonDao) :
        OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            pigeon.state = 2
            db.updatePigeon(pigeon)
        }

    }

    /**
     * This is the pigeon version of PairImageUrlListener. The local row changes only after both
     * the URL lookup and the document write succeed.
     */
    private class PigeonImageUrlListener(private val pigeon: Pigeon, private val db: PigeonDao) :
        OnSuccessListener<UploadTask.TaskSnapshot> {
        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot?) {
            val imageRef = taskSnapshot!!.storage
            imageRef.downloadUrl.addOnSuccessListener(object : OnSuccessListener<Uri> {
                override fun onSuccess(uri: Uri?) {

                    // the remote document gets the download URL, the local row keeps the file path
                    val localImage = pigeon.image
                    // If the document write fails, the URL stays only in memory and the local row
                    // keeps state 1.
                    pigeon.image = uri.toString()

                    FirebaseHelper().pigeonsCollection.document(pigeon.id.toString())
                        .set(pigeon).addOnSuccessListener(object : OnSuccessListener<Void> {
                            override fun onSuccess(aVoid: Void?) {
                                // The file path goes back before the row is saved, so the local
                                // image keeps pointing at disk.
                                pigeon.image = localImage
                                pigeon.state = 2
                                db.updatePigeon(pigeon)
                            }
                        })
                }
            })

        }

    }

    /**
     * Sets state 2 on the uploaded task after its document write succeeds, so it is not uploaded
     * again until it changes.
     */
    private class TaskSyncedListener(private val task: Task, private val db: TaskDao) :
        OnSuccessListener<Void> {
        override fun onSuccess(aVoid: Void?) {
            task.state = 2
            db.update(task)
        }

    }
}
