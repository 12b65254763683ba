package com.torsatra.pigeons

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/** Drops the database singleton, so each test opens its own application's database. */
fun resetDatabase() {
    val field = MyLoftDatabase::class.java.getDeclaredField("instance")
    field.isAccessible = true
    (field.get(null) as MyLoftDatabase?)?.close()
    field.set(null, null)
}

/** A small red JPEG, as a photo the app stores. */
fun jpeg(): ByteArray = ByteArrayOutputStream().also { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
