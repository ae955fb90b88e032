/*
 * Turns one file row into a callback that takes an action string. Each call passes the captured
 * item, coroutine scope, repository, context and export-picker launcher to handleFileAction,
 * together with all the main-screen state and the action. Because every piece of state arrives as
 * a MutableState, handleFileAction can change the selection, file lists, tab, search text, dialog
 * visibility, pending file and refresh key directly.
 */
package com.bribefen.oneuifm.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing (String) -> Unit lets an instance serve wherever a plain action callback is
 * expected, with the row's state bound at construction.
 */
private class MainScreenFileAction(
    private val item: FileItem,
    private val scope: CoroutineScope,
    private val repository: FileRepository,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val selectedApp: MutableState<AppFileGroup?>,
    private val selectedCategory: MutableState<FileCategory?>,
    private val allFiles: MutableState<List<FileItem>>,
    private val categoryFiles: MutableState<List<FileItem>>,
    private val tab: MutableState<Tab>,
    private val searchQuery: MutableState<String>,
    private val showDialog: MutableState<Boolean>,
    private val pendingFile: MutableState<FileItem?>,
    private val refreshKey: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(action: String) {
        handleFileAction(
            item = item,
            scope = scope,
            repository = repository,
            context = context,
            pickExportLauncher = launcher,
            selectedApp = selectedApp,
            selectedCategory = selectedCategory,
            allFiles = allFiles,
            categoryFiles = categoryFiles,
            tab = tab,
            searchQuery = searchQuery,
            showDialog = showDialog,
            pendingFile = pendingFile,
            refreshKey = refreshKey,
            action = action,
        )
    }
}
