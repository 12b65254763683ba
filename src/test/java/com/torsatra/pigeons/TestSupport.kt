package com.torsatra.pigeons

/** Drops the database singleton, so each test opens its own application's database. */
fun resetDatabase() {
    val field = MyLoftDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as MyLoftDatabase?)?.close()
    field.set(null, null)
}
