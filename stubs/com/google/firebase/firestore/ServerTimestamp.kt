// Stand-in for the annotation com.google.firebase.firestore.ServerTimestamp (Firestore is not
// served by the registry): a property of an object written to the store that is null when written
// gets the time of the write.
package com.google.firebase.firestore

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER)
annotation class ServerTimestamp
