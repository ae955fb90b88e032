/*
 * Stand-in for Android's media provider (authority "media") under Robolectric, where no media
 * provider runs. Every query of MediaStore.Files lists the real files under external storage as
 * they are at that moment; deletes and updates of a row act on the file behind it; an image row's
 * bytes are served for ContentResolver.loadThumbnail. The start and the tests register it
 * (register()); the app's own code never does.
 */
package com.bribefen.oneuifm.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Files.FileColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class MediaStoreStub : ContentProvider() {

    /** Row ids by absolute path; a file keeps its id across queries, renames move it along. */
    private val ids = LinkedHashMap<String, Long>()
    private var nextId = 1L

    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate() = true

    @Synchronized
    private fun idOf(file: File): Long = ids.getOrPut(file.absolutePath) { nextId++ }

    @Synchronized
    private fun fileOf(uri: Uri): File? {
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        return ids.entries.firstOrNull { it.value == id }?.key?.let(::File)
    }

    private fun mimeOf(file: File): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(
            FileColumns._ID, FileColumns.DISPLAY_NAME, FileColumns.SIZE, FileColumns.DATE_ADDED,
            FileColumns.DATE_MODIFIED, FileColumns.MIME_TYPE, FileColumns.BUCKET_DISPLAY_NAME,
            FileColumns.OWNER_PACKAGE_NAME, FileColumns.RELATIVE_PATH, FileColumns.DATA,
        )
        val cursor = MatrixCursor(columns)
        val single = fileOf(uri).takeIf { uri.lastPathSegment?.toLongOrNull() != null }
        val files = if (single != null) listOf(single) else root.walkTopDown().filter { it.isFile }.toList()
        for (f in files) {
            val relDir = f.parentFile!!.relativeTo(root).path
            cursor.addRow(columns.map { col ->
                when (col) {
                    FileColumns._ID -> idOf(f)
                    FileColumns.DISPLAY_NAME -> f.name
                    FileColumns.SIZE -> f.length()
                    FileColumns.DATE_ADDED, FileColumns.DATE_MODIFIED -> f.lastModified() / 1000
                    FileColumns.MIME_TYPE -> mimeOf(f)
                    FileColumns.BUCKET_DISPLAY_NAME -> f.parentFile!!.name
                    FileColumns.RELATIVE_PATH -> if (relDir.isEmpty()) "" else "$relDir/"
                    FileColumns.DATA -> f.absolutePath
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = fileOf(uri)?.let(::mimeOf)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val file = fileOf(uri) ?: return 0
        ids.remove(file.absolutePath)
        if (file.exists()) file.delete()
        return 1
    }

    /** DATA moves the row to another path (renaming the file when it is still at the old one). */
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val file = fileOf(uri) ?: return 0
        val target = values?.getAsString(FileColumns.DATA)?.let(::File)
            ?: values?.getAsString(FileColumns.DISPLAY_NAME)?.let { File(file.parentFile, it) }
            ?: return 1
        if (file.exists() && !target.exists()) file.renameTo(target)
        val id = ids.remove(file.absolutePath)!!
        ids[target.absolutePath] = id
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = fileOf(uri)?.takeIf { it.isFile } ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        fun register(): MediaStoreStub = Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
    }
}
