/*
 * Draws the main area of the file manager and picks one screen by a fixed priority: an open app
 * group, then an open category, then the permission request, then the selected tab. All state
 * lives in MutableState holders owned by the caller, and this code reads and writes them through
 * property delegates, so any write here recomposes every reader of the same holder. Dialogs are
 * drawn after the screen in the same Box, in the order preview, action menu, delete, rename,
 * update, so a later one covers an earlier one and the update dialog sits on top. Data changes go
 * through reload, MainScreenCategoryLoad, doDelete and doRename, which receive the holders
 * themselves.
 */
package com.bribefen.oneuifm.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.AppUpdater
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.ShareHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Groups the repository, callbacks, launchers and every state holder so the screen can be drawn by
 * calling the instance with the inset padding. Nothing is cached here: each delegate reads its
 * holder again on every access.
 */
internal class MainScreenContent(
    val repo: FileRepository,
    val onShare: (FileItem) -> Unit,
    val onOpen: (FileItem) -> Unit,
    val onFileAction: (FileItem) -> Unit,
    val selectedCategoryState: MutableState<FileCategory?>,
    val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val bootProgress: Animatable<Float, AnimationVector1D>,
    val scope: CoroutineScope,
    val context: Context,
    val selectedAppState: MutableState<AppFileGroup?>,
    val categoryFilesState: MutableState<List<FileItem>>,
    val hasPermissionState: MutableState<Boolean>,
    val tabState: MutableState<Tab>,
    val recentFilesState: MutableState<List<FileItem>>,
    val appGroupsState: MutableState<List<AppFileGroup>>,
    val categoryCountsState: MutableState<Map<FileCategory, Int>>,
    val isLoadingState: MutableState<Boolean>,
    val bootBarVisibleState: MutableState<Boolean>,
    val allFilesState: MutableState<List<FileItem>>,
    val searchQueryState: MutableState<String>,
    val previewFileState: MutableState<FileItem?>,
    val renamingFileState: MutableState<FileItem?>,
    val deletingFileState: MutableState<FileItem?>,
    val actionFileState: MutableState<FileItem?>,
    val allFilesLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val updateInfoState: MutableState<AppUpdater.UpdateInfo?>,
    val updateDownloadingState: MutableState<Boolean>,
    val updateProgressState: MutableState<Int>,
) {

    // 对各状态的委托访问
    private var selectedApp by selectedAppState
    /**
     * Writable because the back action and the category tap both set it; null means no category
     * detail is open.
     */
    private var selectedCategory by selectedCategoryState
    /**
     * The read-only delegates below are never assigned here; their holders are passed whole to the
     * loading and editing helpers, which update them.
     */
    private val categoryFiles by categoryFilesState
    private val hasPermission by hasPermissionState
    private val tab by tabState
    private val recentFiles by recentFilesState
    private val appGroups by appGroupsState
    private val categoryCounts by categoryCountsState
    private val isLoading by isLoadingState
    private val bootBarVisible by bootBarVisibleState
    private val allFiles by allFilesState
    /**
     * Kept in a caller-owned holder rather than inside SearchScreen, so the typed query stays when
     * the user leaves the Search tab and comes back.
     */
    private var searchQuery by searchQueryState
    /**
     * Each of these four file slots drives one dialog; null hides that dialog, and setting a file
     * shows it on the next recomposition.
     */
    private var previewFile by previewFileState
    private var renamingFile by renamingFileState
    private var deletingFile by deletingFileState
    private var actionFile by actionFileState
    /**
     * A non-null updateInfo shows the update dialog; updateDownloading and updateProgress drive
     * its progress display, and updateDownloading also stops Cancel from closing it mid-download.
     */
    private var updateInfo by updateInfoState
    private var updateDownloading by updateDownloadingState
    private var updateProgress by updateProgressState

    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The padding is applied before size and background, so the background fills only the area
        // inside the insets.
        Box(modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .background(OneUI.Background), contentAlignment = Alignment.TopStart
        ) {
            // Branch order sets priority: a selected app group wins over a selected category, and
            // both detail screens show even when hasPermission is false, because the permission
            // check comes third.
            when {
                // The !! is needed because a delegated property can't be smart-cast; the null
                // check and this read hit the same holder in one composition. Back clears the
                // selection, so the when falls through to the next branch.
                selectedApp != null -> AppDetailScreen(
                    app = selectedApp!!,
                    repo = repo,
                    onShare = onShare,
                    onPreview = onOpen,
                    onFileAction = onFileAction,
                    onBack = { selectedApp = null },
                )

                // files comes from categoryFiles, which MainScreenCategoryLoad fills in a coroutine,
                // so it can still hold the previous list or be empty right after a category is
                // picked.
                selectedCategory != null -> CategoryDetailScreen(
                    category = selectedCategory!!,
                    files = categoryFiles,
                    repo = repo,
                    onShare = onShare,
                    onPreview = onOpen,
                    onFileAction = onFileAction,
                    onBack = { selectedCategory = null },
                )

                // Asks at once for every permission the repository lists; the grant result goes to
                // the launcher's own callback, not to this screen.
                !hasPermission -> PermissionScreen(
                    onRequest = {
                        permissionLauncher.launch(repo.requiredPermissions())
                    }
                )

                else -> {
                    when (tab) {
                        // loadingProgress is null whenever the boot bar is hidden, otherwise the
                        // Animatable's current value, read during composition so each animation
                        // frame redraws the bar. The two reload callbacks pass the same holders
                        // and differ only in the silent argument.
                        Tab.HOME -> HomeScreen(
                            repo = repo,
                            recentFiles = recentFiles,
                            appGroups = appGroups,
                            categoryCounts = categoryCounts,
                            isLoading = isLoading,
                            onShareFile = onShare,
                            loadingProgress = if (bootBarVisible) bootProgress.value else null,
                            onRefresh = {
                                reload(repo, scope, context,
                                    isLoadingState, selectedCategoryState, allFilesState, recentFilesState,
                                    categoryCountsState, appGroupsState, selectedAppState, categoryFilesState)
                            },
                            onSilentReload = {
                                reload(
                                    repo, scope, context, isLoadingState,
                                    selectedCategoryState, allFilesState,
                                    recentFilesState, categoryCountsState,
                                    appGroupsState, selectedAppState,
                                    categoryFilesState,
                                    silent = false,
                                )
                            },
                            onSelectApp = {
                                selectedApp = it
                            },
                            onSelectCategory = { category ->
                                selectedCategory = category
                                scope.launch {
                                    // selectedCategory is set before the coroutine starts, so the
                                    // detail branch takes over at once and shows the files when
                                    // the load writes categoryFilesState.
                                    MainScreenCategoryLoad(
                                        category,
                                        allFilesState,
                                        selectedCategoryState,
                                        categoryFilesState
                                    )()
                                }
                            },
                            onFileAction = onFileAction,
                            onPreview = onOpen,
                        )

                        // Receives the whole allFiles list, not a filtered one; any narrowing is
                        // left to DownloadScreen.
                        Tab.DOWNLOAD -> DownloadScreen(
                            repo = repo,
                            files = allFiles,
                            onShare = onShare,
                            onPreview = onOpen,
                            onFileAction = onFileAction,
                        )

                        // Each keystroke writes searchQuery, which recomposes this call with the
                        // new query and the same allFiles list.
                        Tab.SEARCH -> SearchScreen(
                            repo = repo,
                            allFiles = allFiles,
                            query = searchQuery,
                            onQueryChange = { searchQuery = it },
                            onShare = onShare,
                            onPreview = onOpen,
                            onFileAction = onFileAction,
                        )
                    }
                }
            }

            // 图片预览弹窗
            previewFile?.let { file ->
                ImagePreviewDialog(
                    file = file,
                    repo = repo,
                    onDismiss = { previewFile = null },
                    onOpenSystem = {
                        previewFile = null
                        ShareHelper.openWithViewer(context, file)
                    },
                    onRequestRename = { renamingFile = file },
                    onRequestDelete = { deletingFile = file },
                    onRequestShareWeChat = {
                        previewFile = null
                        ShareHelper.shareToWeChat(context, file)
                    },
                )
            }

            // 文件操作菜单
            actionFile?.let { file ->
                FileActionMenuDialog(
                    file = file,
                    onDismiss = { actionFile = null },
                    onPreview = {
                        actionFile = null
                        when (file.category) {
                            // From the action menu, images and videos open the in-app preview by
                            // filling previewFile, which the preview dialog picks up on the next
                            // recomposition; actionFile is cleared first so the menu and the
                            // preview never show together.
                            FileCategory.IMAGE, FileCategory.VIDEO -> previewFile = file
                            // APK files go to the installer instead of a viewer; every other
                            // category opens in an external viewer.
                            FileCategory.APK -> ShareHelper.installApk(context, file)
                            else -> ShareHelper.openWithViewer(context, file)
                        }
                    },
                    onRename = { actionFile = null; renamingFile = file },
                    onDelete = { actionFile = null; deletingFile = file },
                    onShareWeChat = { actionFile = null; ShareHelper.shareToWeChat(context, file) },
                )
            }

            // 删除确认弹窗
            deletingFile?.let { file ->
                DeleteConfirmDialog(
                    file = file,
                    onDismiss = { deletingFile = null },
                    onConfirm = {
                        doDelete(scope, repo, context, allFilesLauncher,
                            allFilesState, recentFilesState, categoryFilesState,
                            categoryCountsState, appGroupsState, selectedAppState, previewFileState,
                            isLoadingState, selectedCategoryState,
                            deletingFileState, file)
                    },
                )
            }

            // 重命名弹窗
            renamingFile?.let { file ->
                RenameDialog(
                    file = file,
                    onDismiss = { renamingFile = null },
                    onConfirm = { newName ->
                        doRename(scope, repo, context, allFilesLauncher,
                            allFilesState, recentFilesState, categoryFilesState,
                            appGroupsState, selectedAppState, previewFileState,
                            isLoadingState, selectedCategoryState,
                            categoryCountsState, renamingFileState, file, newName)
                    },
                )
            }

            // 自更新弹窗（在所有对话框之上）
            updateInfo?.let { info ->
                UpdateDialog(
                    info = info,
                    isDownloading = updateDownloading,
                    progress = updateProgress,
                    onCancel = { if (!updateDownloading) updateInfo = null },
                    onConfirm = {
                        updateDownloading = true
                        updateProgress = 0
                        val downloadId = AppUpdater.enqueueDownload(context, info)
                        AppUpdater.awaitDownload(
                            context, downloadId,
                            onProgress = { p -> updateProgress = p.toInt() },
                            onDone = { uri ->
                                updateDownloading = false
                                updateInfo = null
                                if (uri != null) {
                                    // The download flags and updateInfo are cleared before
                                    // branching, so the dialog closes in both outcomes; a non-null
                                    // uri from awaitDownload is handed straight to installation.
                                    AppUpdater.installFromUri(context, uri)
                                } else {
                                    // A null uri counts as a failed download; with updateInfo
                                    // already null, this toast is the only sign of the failure.
                                    AppUpdater.toast(context, "下载失败，请检查网络后重试")
                                }
                            },
                        )
                    },
                )
            }
        }
    }
}
