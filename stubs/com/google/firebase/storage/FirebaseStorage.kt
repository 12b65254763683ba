// Stand-in for com.google.firebase.storage.FirebaseStorage (Cloud Storage is not served by the
// registry and its server cannot be reached): keeps the app's files in a local folder, one per
// process, made at first use under the system temp dir (java.io.tmpdir/firebase-storage-stand-in*)
// and deleted when the process ends. Download URLs are file:// URIs of the stored files;
// getReferenceFromUrl takes those and gs://<bucket>/<path> URLs.
package com.google.firebase.storage

import android.net.Uri
import java.io.File
import java.nio.file.Files

class FirebaseStorage private constructor() {

    /** The folder that plays the bucket. */
    internal val root: File = Files.createTempDirectory("firebase-storage-stand-in").toFile()

    // The retry limits are kept for the callers; nothing retries, every operation is local.
    var maxDownloadRetryTimeMillis: Long = 600_000L

    @get:JvmName("maxUploadRetryTime")
    @set:JvmName("maxUploadRetryTime")
    var maxUploadRetryTimeMillis: Long = 600_000L

    var maxOperationRetryTimeMillis: Long = 120_000L

    val reference: StorageReference
        get() = StorageReference(this, "")

    init {
        Runtime.getRuntime().addShutdownHook(Thread { root.deleteRecursively() })
    }

    fun setMaxUploadRetryTimeMillis(maxTransferRetryMillis: Long) {
        maxUploadRetryTimeMillis = maxTransferRetryMillis
    }

    /** A reference from a gs://bucket/path URL or from a download URL this stand-in gave out. */
    fun getReferenceFromUrl(fullUrl: String): StorageReference {
        val uri = Uri.parse(fullUrl)
        val path = when (uri.scheme) {
            "gs" -> uri.path.orEmpty()
            "file" -> {
                val file = File(uri.path.orEmpty())
                require(file.path.startsWith(root.path + File.separator)) { "Not a file of this storage: $fullUrl" }
                file.path.substring(root.path.length)
            }
            else -> throw IllegalArgumentException("The storage Uri could not be parsed: $fullUrl")
        }
        return StorageReference(this, path.trim('/'))
    }

    /** For tests: deletes every stored file. */
    fun clear() {
        root.listFiles()?.forEach { it.deleteRecursively() }
    }

    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}
