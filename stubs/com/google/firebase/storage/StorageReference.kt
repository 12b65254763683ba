// Stand-in for com.google.firebase.storage.StorageReference (Cloud Storage is not served by the
// registry): one object path in the stand-in's local folder. The work is done when the call is
// made; the task completes on the main thread. A missing object fails with ERROR_OBJECT_NOT_FOUND.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.standin.StandIn
import java.io.File
import java.io.IOException
import java.io.InputStream

class StorageReference internal constructor(val storage: FirebaseStorage, private val location: String) {

    private val file: File
        get() = File(storage.root, location)

    private val path: String
        get() = "/$location"

    /** A file:// URI of the stored file. */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) StandIn.succeed(Uri.fromFile(file)) else StandIn.fail(notFound())

    val metadata: Task<StorageMetadata>
        get() = if (file.isFile) StandIn.succeed(StorageMetadata(file.lastModified()))
        else StandIn.fail(notFound())

    fun child(pathString: String): StorageReference {
        val child = pathString.split('/').filter { it.isNotEmpty() }.joinToString("/")
        return StorageReference(storage, if (location.isEmpty()) child else "$location/$child")
    }

    /** Stores the content of a file:// or content:// Uri. */
    fun putFile(uri: Uri): UploadTask {
        return try {
            open(uri).use { input ->
                file.parentFile?.mkdirs()
                file.outputStream().use { input.copyTo(it) }
            }
            UploadTask(StandIn.succeed(UploadTask.TaskSnapshot(this)))
        } catch (e: IOException) {
            UploadTask(StandIn.fail(StorageException(StorageException.ERROR_UNKNOWN, "Upload of $uri failed", e)))
        }
    }

    /** Copies the stored file to [destinationFile]. */
    fun getFile(destinationFile: File): FileDownloadTask {
        if (!file.isFile) return FileDownloadTask(StandIn.fail(notFound()))
        return try {
            file.copyTo(destinationFile, true)
            FileDownloadTask(StandIn.succeed(FileDownloadTask.TaskSnapshot()))
        } catch (e: IOException) {
            FileDownloadTask(StandIn.fail(StorageException(StorageException.ERROR_UNKNOWN, "Download to $destinationFile failed", e)))
        }
    }

    fun delete(): Task<Void> =
        if (file.isFile && file.delete()) StandIn.succeed(null) else StandIn.fail(notFound())

    private fun open(uri: Uri): InputStream = when (uri.scheme) {
        null, "file" -> File(uri.path ?: throw IOException("No path in $uri")).inputStream()
        else -> {
            val context = StandIn.context() ?: throw IOException("No context to read $uri")
            context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
        }
    }

    private fun notFound() =
        StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at location: $path", null)

    override fun equals(other: Any?): Boolean =
        other is StorageReference && other.storage === storage && other.location == location

    override fun hashCode(): Int = location.hashCode()

    override fun toString(): String = "gs://stand-in$path"
}
