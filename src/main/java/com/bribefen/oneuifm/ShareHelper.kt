/*
 * Opens, shares or installs a file by turning its absolute path into a content URI from the app's
 * FileProvider and granting read access on the launched intent. Each public method returns early
 * with a toast when no URI can be built. shareToWeChat first targets the WeChat package and falls
 * back to the system chooser when launching fails. installApk checks the install-unknown-apps
 * permission before it builds any URI.
 */
package com.bribefen.oneuifm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File

/** Open / share a file by its real absolute path via the app's FileProvider. */
object ShareHelper {

    /**
     * Returns null for a blank path or when getUriForFile throws, for example for a path outside
     * the provider's configured roots. Every caller treats null as failure and shows a toast.
     */
    private fun uriFor(context: Context, file: FileItem): Uri? {
        if (file.absolutePath.isBlank()) return null
        return try {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(file.absolutePath))
        } catch (e: Exception) { null }
    }

    /** Share straight to WeChat; fall back to the system chooser if that fails. */
    fun shareToWeChat(context: Context, file: FileItem) {
        val uri = uriFor(context, file) ?: run {
            Toast.makeText(context, context.getString(R.string.share_failed), Toast.LENGTH_SHORT).show()
            return
        }
        val mime = file.mimeType?.takeIf { it.isNotBlank() } ?: "*/*"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            putExtra(Intent.EXTRA_TEXT, file.name)
            // Restricting the intent to one package makes startActivity throw when WeChat is not
            // installed, which sends control to the fallback chooser below.
            setPackage("com.tencent.mm")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // Pin an explicit WeChat component when one resolves; lookup errors are ignored.
            val pm = context.packageManager
            // Only an activity from the WeChat package is pinned. If the query fails or finds
            // nothing, the intent keeps just the package restriction.
            val targetComponent = try {
                pm.queryIntentActivities(send, 0)
                    .firstOrNull { it.activityInfo.packageName == "com.tencent.mm" }
                    ?.let { ComponentName(it.activityInfo.packageName, it.activityInfo.name) }
            } catch (e: Exception) { null }
            if (targetComponent != null) send.setComponent(targetComponent)
            context.startActivity(send)
        } catch (e: Exception) {
            // The fallback drops both the package restriction and EXTRA_TEXT, so any app offering
            // ACTION_SEND for this type can receive the file.
            val fallback = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                context.startActivity(Intent.createChooser(fallback, context.getString(R.string.share_chooser)))
            } catch (e2: Exception) {
                // This toast is reached only when both the WeChat launch and the chooser fail.
                Toast.makeText(context, context.getString(R.string.no_share_app), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Always goes through the system chooser, with the same intent as the WeChat fallback.
     */
    fun shareToSystem(context: Context, file: FileItem) {
        val uri = uriFor(context, file) ?: run {
            Toast.makeText(context, context.getString(R.string.share_failed), Toast.LENGTH_SHORT).show()
            return
        }
        val send = Intent(Intent.ACTION_SEND).apply {
            type = file.mimeType?.takeIf { it.isNotBlank() } ?: "*/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            context.startActivity(Intent.createChooser(send, context.getString(R.string.share_chooser)))
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.no_share_app), Toast.LENGTH_SHORT).show()
        }
    }

    fun openWithViewer(context: Context, file: FileItem) {
        val uri = uriFor(context, file) ?: run {
            Toast.makeText(context, context.getString(R.string.open_failed), Toast.LENGTH_SHORT).show()
            return
        }
        val mime = file.mimeType?.takeIf { it.isNotBlank() }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.name.substringAfterLast('.', "").lowercase())
            ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mime)
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.no_open_app), Toast.LENGTH_SHORT).show()
        }
    }

    /** Launch the system installer for an APK. Requires "install unknown apps" permission. */
    fun installApk(context: Context, file: FileItem) {
        val pm = context.packageManager
        // Without the permission, the method only opens the settings page and returns, so the user
        // must trigger the install again after granting it.
        if (!pm.canRequestPackageInstalls()) {
            // Open the per-app "install unknown apps" settings page for this app.
            try {
                val settings = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(settings)
                Toast.makeText(context, context.getString(R.string.allow_install_unknown), Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // The same hint is shown when the settings page cannot be opened, so the user
                // still learns what to allow.
                Toast.makeText(context, context.getString(R.string.allow_install_unknown), Toast.LENGTH_LONG).show()
            }
            return
        }
        val uri = uriFor(context, file) ?: run {
            Toast.makeText(context, context.getString(R.string.open_failed), Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The APK MIME type is fixed here, and the file's stored mimeType is ignored.
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try { context.startActivity(intent) } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.no_open_app), Toast.LENGTH_SHORT).show()
        }
    }
}
