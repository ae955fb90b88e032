/*
 * The main screen's data changes: reload runs MainScreenReloadLoader and writes every holder;
 * doDelete and doRename change one file on disk and then in every list, count and group that
 * holds it, and in the open preview.
 */
package com.bribefen.oneuifm.ui

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.R
import com.bribefen.oneuifm.RepoHolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Newest dateModified first. */
internal class RecentFirstComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem): Int = b.dateModified.compareTo(a.dateModified)
}

/**
 * Loads in [scope] and writes every holder, then refreshes the open app group and category from
 * the new data. With [silent] (the refresh button, the start) storage is scanned again; without
 * it the snapshot RepoHolder already holds is only grouped and sorted again, as after usage access
 * is granted. A failure toasts msg_load_failed.
 */
internal fun reload(
    repo: FileRepository,
    scope: CoroutineScope,
    context: Context,
    isLoadingState: MutableState<Boolean>,
    selectedCategoryState: MutableState<FileCategory?>,
    allFilesState: MutableState<List<FileItem>>,
    recentFilesState: MutableState<List<FileItem>>,
    categoryCountsState: MutableState<Map<FileCategory, Int>>,
    appGroupsState: MutableState<List<AppFileGroup>>,
    selectedAppState: MutableState<AppFileGroup?>,
    categoryFilesState: MutableState<List<FileItem>>,
    silent: Boolean = true,
): Job = scope.launch {
    isLoadingState.value = true
    try {
        val data = MainScreenReloadLoader(silent, repo, selectedCategoryState.value).load()
        allFilesState.value = data.snapshot
        recentFilesState.value = data.recent
        categoryCountsState.value = data.counts
        appGroupsState.value = data.groups
        selectedAppState.value?.let { open ->
            selectedAppState.value = data.groups.firstOrNull { it.packageName == open.packageName }
        }
        if (data.catFiles != null && selectedCategoryState.value != null) categoryFilesState.value = data.catFiles
    } catch (t: Throwable) {
        if (t is kotlinx.coroutines.CancellationException) throw t
        Toast.makeText(context, context.getString(R.string.msg_load_failed), Toast.LENGTH_SHORT).show()
    } finally {
        isLoadingState.value = false
    }
}

/** Applies [change] to every list that may hold a file, keeps the counts and groups in step. */
private fun changeEverywhere(
    change: (List<FileItem>) -> List<FileItem>,
    allFilesState: MutableState<List<FileItem>>,
    recentFilesState: MutableState<List<FileItem>>,
    categoryFilesState: MutableState<List<FileItem>>,
    categoryCountsState: MutableState<Map<FileCategory, Int>>,
    appGroupsState: MutableState<List<AppFileGroup>>,
    selectedAppState: MutableState<AppFileGroup?>,
) {
    val all = change(allFilesState.value)
    allFilesState.value = all
    RepoHolder.putSnapshot(all)
    recentFilesState.value = change(recentFilesState.value)
    categoryFilesState.value = change(categoryFilesState.value)
    categoryCountsState.value = FileCategory.entries.associateWith { c -> all.count { it.category == c } }
    appGroupsState.value = appGroupsState.value.map { it.copy(files = change(it.files)) }.filter { it.files.isNotEmpty() }
    selectedAppState.value = selectedAppState.value?.let { it.copy(files = change(it.files)) }
}

/** Without all-files access the failure is blamed on it and its settings page is opened. */
private fun reportFailure(
    context: Context,
    repo: FileRepository,
    allFilesLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    failedRes: Int,
    needAccessRes: Int,
) {
    if (!repo.hasAllFilesAccess()) {
        Toast.makeText(context, context.getString(needAccessRes), Toast.LENGTH_LONG).show()
        allFilesLauncher.launch(repo.allFilesAccessIntent())
    } else {
        Toast.makeText(context, context.getString(failedRes), Toast.LENGTH_SHORT).show()
    }
}

internal fun doDelete(
    scope: CoroutineScope,
    repo: FileRepository,
    context: Context,
    allFilesLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    allFilesState: MutableState<List<FileItem>>,
    recentFilesState: MutableState<List<FileItem>>,
    categoryFilesState: MutableState<List<FileItem>>,
    categoryCountsState: MutableState<Map<FileCategory, Int>>,
    appGroupsState: MutableState<List<AppFileGroup>>,
    selectedAppState: MutableState<AppFileGroup?>,
    previewFileState: MutableState<FileItem?>,
    isLoadingState: MutableState<Boolean>,
    selectedCategoryState: MutableState<FileCategory?>,
    deletingFileState: MutableState<FileItem?>,
    file: FileItem,
) {
    deletingFileState.value = null
    scope.launch {
        isLoadingState.value = true
        val ok = try { repo.deleteFile(file) } finally { isLoadingState.value = false }
        if (ok) {
            changeEverywhere(
                { list -> list.filter { it.id != file.id } },
                allFilesState, recentFilesState, categoryFilesState, categoryCountsState, appGroupsState, selectedAppState,
            )
            if (previewFileState.value?.id == file.id) previewFileState.value = null
            // The open source closes once its last file is gone.
            if (selectedAppState.value?.files?.isEmpty() == true) selectedAppState.value = null
            Toast.makeText(context, context.getString(R.string.msg_deleted), Toast.LENGTH_SHORT).show()
        } else {
            reportFailure(context, repo, allFilesLauncher, R.string.msg_delete_failed, R.string.need_access_delete)
        }
    }
}

internal fun doRename(
    scope: CoroutineScope,
    repo: FileRepository,
    context: Context,
    allFilesLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    allFilesState: MutableState<List<FileItem>>,
    recentFilesState: MutableState<List<FileItem>>,
    categoryFilesState: MutableState<List<FileItem>>,
    appGroupsState: MutableState<List<AppFileGroup>>,
    selectedAppState: MutableState<AppFileGroup?>,
    previewFileState: MutableState<FileItem?>,
    isLoadingState: MutableState<Boolean>,
    selectedCategoryState: MutableState<FileCategory?>,
    categoryCountsState: MutableState<Map<FileCategory, Int>>,
    renamingFileState: MutableState<FileItem?>,
    file: FileItem,
    newName: String,
) {
    renamingFileState.value = null
    scope.launch {
        isLoadingState.value = true
        val ok = try { repo.renameFile(file, newName) } finally { isLoadingState.value = false }
        if (ok) {
            val ext = newName.substringAfterLast('.', "").lowercase()
            val renamed = file.copy(
                name = newName,
                absolutePath = File(File(file.absolutePath).parentFile, newName).path,
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: file.mimeType,
            )
            changeEverywhere(
                { list -> list.map { if (it.id == file.id) renamed else it } },
                allFilesState, recentFilesState, categoryFilesState, categoryCountsState, appGroupsState, selectedAppState,
            )
            // The preview it was renamed from stays open and now shows the renamed file.
            if (previewFileState.value?.id == file.id) previewFileState.value = renamed
            // A new extension can move the file out of the open category.
            selectedCategoryState.value?.let { cat -> categoryFilesState.value = categoryFilesState.value.filter { it.category == cat } }
            Toast.makeText(context, context.getString(R.string.msg_renamed), Toast.LENGTH_SHORT).show()
        } else {
            reportFailure(context, repo, allFilesLauncher, R.string.msg_rename_failed, R.string.need_access_rename)
        }
    }
}
