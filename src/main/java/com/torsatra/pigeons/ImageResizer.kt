/*
 * Decodes in two passes. The first reads only the bounds to choose a power-of-two sample size, and
 * the second decodes at that size. An exact scale then brings the longer side down to MAX_SIDE
 * before the result is written over the same path.
 */
package com.torsatra.pigeons

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileOutputStream

/**
 * Shrinks a stored photo in place so that its longer side is at most MAX_SIDE pixels, and saves
 * it again as a JPEG.
 */
class ImageResizer(context: Context) {

    fun compressImage(path: String) {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, bounds)
        // A missing or unreadable file gives non-positive bounds, and the method returns without
        // touching it.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return
        var sample = 1
        // Doubles sample while the halved side would still be at least MAX_SIDE. For a 4000 px
        // side: 4000/2 = 2000 ≥ 1024 gives 2, then 4000/4 = 1000 < 1024 stops, so decoding yields
        // about 2000 px.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val options = BitmapFactory.Options()
        options.inSampleSize = sample
        val decoded = BitmapFactory.decodeFile(path, options) ?: return
        // The scale is capped at 1, so small images are never enlarged. 2000 px gives 1024/2000 =
        // 0.512, which is 1024 px.
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height))
        val bitmap = Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1), true)
        // The output is always JPEG at quality 80, whatever format the input was.
        FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
    }

    companion object {
        private const val MAX_SIDE = 1024
        private const val QUALITY = 80
    }
}
