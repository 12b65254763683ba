// Stand-in for com.google.firebase.storage.UploadTask (Cloud Storage is not served by the
// registry): the task of a putFile into the local folder.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

/**
 * The snapshot holds only the reference written. Firebase's also reports the metadata and the
 * bytes transferred and total.
 */
class UploadTask internal constructor(task: Task<TaskSnapshot>) : StorageTask<UploadTask.TaskSnapshot>(task) {

    /** The finished upload: [storage] is the reference written. */
    class TaskSnapshot internal constructor(val storage: StorageReference)
}
