/*
 * Decodes the image behind a content Uri, scaled so its longest side is at most 1280 px, then
 * JPEG-encodes it at falling quality until it fits 400 KiB and returns it as Base64. Android 9 and
 * later scale during decoding with ImageDecoder. Older versions read the bounds first, then decode
 * with a power-of-two sample size, which can land well below 1280 px. The 400 KiB limit holds for
 * the JPEG bytes; Base64 makes the string a third longer, up to 546,136 characters.
 */
package com.evrevio.worker

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Returns a Base64 JPEG with a longest side of at most 1280 px and a size of at most 400 KiB.
 */
fun prepareJobPhoto(resolver: ContentResolver, uri: Uri): String {
    val image = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, info, _ ->
            val largestSide = maxOf(info.size.width, info.size.height)
            // Keeps the aspect ratio: 4000x3000 becomes 1280x960.
            if (largestSide > 1280) {
                // Long arithmetic keeps width times 1280 from overflowing Int. coerceAtLeast(1)
                // stops a very thin image, such as 6000x2, from getting a zero height.
                decoder.setTargetSize(
                    (info.size.width * 1280L / largestSide).toInt().coerceAtLeast(1),
                    (info.size.height * 1280L / largestSide).toInt().coerceAtLeast(1),
                )
            }
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    } else {
        // This pass reads only the size; the stream is opened again for the real decode.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        require(options.outWidth > 0 && options.outHeight > 0)
        // Only powers of two are used: 2600 px goes 2600, 1300, then 650 at size 4, which is half
        // the limit.
        options.inSampleSize = 1
        // Doubles the sample size until it fits: 4000 px needs 4, giving 1000 px.
        while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > 1280) options.inSampleSize *= 2
        options.inJustDecodeBounds = false
        requireNotNull(resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) })
    }
    try {
        val bytes = ByteArrayOutputStream()
        // Lowers quality step by step and throws if even 32 is over the limit.
        for (quality in listOf(85, 72, 58, 45, 32)) {
            bytes.reset()
            check(image.compress(Bitmap.CompressFormat.JPEG, quality, bytes))
            if (bytes.size() <= 400 * 1024) return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
        }
        error("Zdjęcie jest za duże")
    } finally {
        // Frees the bitmap whether encoding succeeds or throws.
        image.recycle()
    }
}
