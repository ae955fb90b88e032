/*
 * The file model shared by the repository and every screen: one MediaStore row as a FileItem, the
 * category it falls into, the per-app groups built from those rows, and the in-memory snapshot
 * that reloads share.
 */
package com.bribefen.oneuifm

import android.graphics.drawable.Drawable
import androidx.annotation.StringRes
import androidx.compose.ui.graphics.ImageBitmap

/** File categories in display order; each has a label string. */
enum class FileCategory(@StringRes val labelRes: Int) {
    IMAGE(R.string.cat_image),
    VIDEO(R.string.cat_video),
    AUDIO(R.string.cat_audio),
    DOCUMENT(R.string.cat_document),
    APK(R.string.cat_apk),
    ARCHIVE(R.string.cat_archive),
    OTHER(R.string.cat_other);

    companion object {
        private val archiveExt = setOf("zip", "rar", "7z", "tar", "gz")
        private val documentExt = setOf(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "md", "csv", "rtf", "odt", "ods", "odp"
        )
        private val imageExt = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif")
        private val videoExt = setOf("mp4", "mkv", "avi", "mov", "3gp", "webm")
        private val audioExt = setOf("mp3", "wav", "flac", "aac", "ogg", "m4a", "amr")

        /**
         * The MIME type decides first (image/, video/, audio/, the APK type, archive and document
         * types); an unknown or missing MIME type falls back to the extension of [name].
         */
        fun of(mimeType: String?, name: String): FileCategory {
            val mime = mimeType?.lowercase().orEmpty()
            val ext = name.substringAfterLast('.', "").lowercase()
            return when {
                mime.startsWith("image/") -> IMAGE
                mime.startsWith("video/") -> VIDEO
                mime.startsWith("audio/") -> AUDIO
                mime == "application/vnd.android.package-archive" || ext == "apk" -> APK
                mime.contains("zip") || mime.contains("rar") || mime.contains("7z") ||
                    mime.contains("tar") || mime.contains("gzip") || ext in archiveExt -> ARCHIVE
                mime == "application/pdf" || mime.startsWith("text/") || mime.contains("msword") ||
                    mime.contains("officedocument") || mime.contains("ms-excel") ||
                    mime.contains("ms-powerpoint") || mime.contains("opendocument") || ext in documentExt -> DOCUMENT
                ext in imageExt -> IMAGE
                ext in videoExt -> VIDEO
                ext in audioExt -> AUDIO
                else -> OTHER
            }
        }
    }
}

/**
 * One file. Dates are milliseconds; path is the relative path on API 29+ and the absolute path
 * before it; absolutePath is the real file behind the row.
 */
data class FileItem(
    val id: Long,
    val name: String,
    val path: String,
    val size: Long,
    val dateAdded: Long,
    val dateModified: Long,
    val mimeType: String?,
    val ownerPackage: String?,
    val relativePath: String?,
    val bucketName: String?,
    val absolutePath: String,
) {
    /** Derived once from the MIME type, else the extension; not part of equality. */
    val category: FileCategory = FileCategory.of(mimeType, name)
}

/** The files of one source: an app package or a dotless pseudo source such as "camera". */
data class AppFileGroup(
    val packageName: String,
    val appName: String,
    val icon: Drawable?,
    val files: List<FileItem>,
    val isSystemApp: Boolean,
    val iconBitmap: ImageBitmap? = null,
)

/** The in-memory file snapshot shared by reloads, so a non-forced reload skips the scan. */
object RepoHolder {
    @Volatile
    private var snapshot: List<FileItem>? = null

    fun putSnapshot(files: List<FileItem>) {
        snapshot = files
    }

    fun cachedSnapshot(): List<FileItem>? = snapshot
}
