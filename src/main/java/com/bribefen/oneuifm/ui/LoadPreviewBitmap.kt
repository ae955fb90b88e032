/*
 * Sets the given state to decodeSampledBitmap's result for the file's absolute path with 1600.
 */
package com.bribefen.oneuifm.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.bribefen.oneuifm.FileItem

internal fun loadPreviewBitmap(file: FileItem, bitmap: MutableState<Bitmap?>) {
    bitmap.value = decodeSampledBitmap(file.absolutePath, 1600)
}
