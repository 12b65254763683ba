// Stand-in for com.google.firebase.storage.StorageMetadata (Cloud Storage is not served by the
// registry): what the local folder knows of a stored file.
package com.google.firebase.storage

/**
 * Holds only a creation time, unlike Firebase's fuller metadata.
 */
class StorageMetadata internal constructor(val creationTimeMillis: Long)
