/*
 * Compresses a bitmap into a file, creating missing parent folders first; an existing file is
 * overwritten.
 */
package com.lansara.arabstickerswtsp.utils

import android.graphics.Bitmap
import java.io.File

fun writeBitmap(outputFile: File, bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int) {
    outputFile.parentFile?.mkdirs()
    outputFile.outputStream().use { bitmap.compress(format, quality, it) }
}
