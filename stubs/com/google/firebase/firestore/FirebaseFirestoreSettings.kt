// Stand-in for com.google.firebase.firestore.FirebaseFirestoreSettings (Firestore is not served by
// the registry): the settings the app sets. The in-process store keeps nothing on disk either way.
package com.google.firebase.firestore

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {

    class Builder {
        private var persistenceEnabled = true

        fun setPersistenceEnabled(value: Boolean): Builder {
            persistenceEnabled = value
            return this
        }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(persistenceEnabled)
    }
}
