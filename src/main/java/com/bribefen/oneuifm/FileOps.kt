/*
 * Deletes and renames the real file behind a FileItem and keeps its MediaStore row in step. Both
 * return false on any failure (missing file, name taken, no access), and the MediaStore update is
 * best effort once the disk change has happened.
 */
package com.bribefen.oneuifm

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.io.File

private fun mediaRow(file: FileItem) =
    ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), file.id)

fun deleteFileOnDisk(file: FileItem, context: Context): Boolean {
    val target = File(file.absolutePath)
    if (file.absolutePath.isBlank() || !target.isFile) return false
    if (!runCatching { target.delete() }.getOrDefault(false)) return false
    runCatching { context.contentResolver.delete(mediaRow(file), null, null) }
    return true
}

fun renameFileOnDisk(file: FileItem, newName: String, context: Context): Boolean {
    val source = File(file.absolutePath)
    if (file.absolutePath.isBlank() || !source.isFile) return false
    if (newName.isBlank() || '/' in newName) return false
    val dest = File(source.parentFile, newName)
    if (dest.exists()) return false
    if (!runCatching { source.renameTo(dest) }.getOrDefault(false)) return false
    runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Files.FileColumns.DISPLAY_NAME, newName)
            put(MediaStore.Files.FileColumns.DATA, dest.absolutePath)
        }
        context.contentResolver.update(mediaRow(file), values, null, null)
    }
    return true
}
