// Stand-in for com.google.firebase.storage.FileDownloadTask (Cloud Storage is not served by the
// registry): the task of a getFile out of the local folder.
package com.google.firebase.storage

import com.google.android.gms.tasks.Task

/**
 * The task is already finished when it is made, and its snapshot carries no byte counts, unlike
 * Firebase's, which reports bytes transferred and the total.
 */
class FileDownloadTask internal constructor(task: Task<TaskSnapshot>) : StorageTask<FileDownloadTask.TaskSnapshot>(task) {

    /** The finished download. */
    class TaskSnapshot internal constructor()
}
