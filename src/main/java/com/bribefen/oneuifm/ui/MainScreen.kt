/*
 * The start of the UI: MainScreen owns the repository, every state holder and the launchers that
 * MainScreenContent takes, shows the disk snapshot at once, then scans, and asks once for a newer
 * version. MainScreenTabItems draws the bottom bar's tabs.
 */
package com.bribefen.oneuifm.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.AppUpdater
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.RepoHolder
import com.bribefen.oneuifm.ShareHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One bar item per Tab entry, in declaration order. A tap writes the tapped tab into the shared
 * state, and selected compares against that same state.
 */
@Composable
internal fun RowScope.MainScreenTabItems(tab: MutableState<Tab>) {
    Tab.entries.forEach { t ->
        NavigationBarItem(
            selected = tab.value == t,
            onClick = { tab.value = t },
            icon = { Icon(t.icon, contentDescription = null) },
            label = { Text(stringResource(t.labelRes)) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = OneUI.Blue, selectedTextColor = OneUI.Blue,
                indicatorColor = OneUI.BlueLight,
                unselectedIconColor = OneUI.TextSecondary, unselectedTextColor = OneUI.TextSecondary,
            ),
        )
    }
}

/**
 * Every holder uses remember, so it survives recomposition but not recreation of the activity.
 * Start-up runs two effects once: loading the data and checking for an update.
 */
@Composable
fun MainScreen() {
    val context = LocalContext.current
    // Built on the application context, so the repository never holds on to the activity.
    val repo = remember { FileRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()

    val selectedCategoryState = remember { mutableStateOf<FileCategory?>(null) }
    val selectedAppState = remember { mutableStateOf<AppFileGroup?>(null) }
    val categoryFilesState = remember { mutableStateOf<List<FileItem>>(emptyList()) }
    // Read once here, then refreshed by both launchers below when their screens return.
    val hasPermissionState = remember { mutableStateOf(repo.hasStoragePermission()) }
    val tabState = remember { mutableStateOf(Tab.HOME) }
    val recentFilesState = remember { mutableStateOf<List<FileItem>>(emptyList()) }
    val appGroupsState = remember { mutableStateOf<List<AppFileGroup>>(emptyList()) }
    val categoryCountsState = remember { mutableStateOf<Map<FileCategory, Int>>(emptyMap()) }
    val isLoadingState = remember { mutableStateOf(false) }
    val bootBarVisibleState = remember { mutableStateOf(false) }
    val allFilesState = remember { mutableStateOf<List<FileItem>>(emptyList()) }
    val searchQueryState = remember { mutableStateOf("") }
    val previewFileState = remember { mutableStateOf<FileItem?>(null) }
    val renamingFileState = remember { mutableStateOf<FileItem?>(null) }
    val deletingFileState = remember { mutableStateOf<FileItem?>(null) }
    val actionFileState = remember { mutableStateOf<FileItem?>(null) }
    val updateInfoState = remember { mutableStateOf<AppUpdater.UpdateInfo?>(null) }
    val updateDownloadingState = remember { mutableStateOf(false) }
    val updateProgressState = remember { mutableStateOf(0) }
    // Drives the boot bar from 0 to 1 and is reset at the start of every boot load.
    val bootProgress = remember { Animatable(0f) }

    // Binds every holder once; the default silent=true means a full rescan of storage.
    fun reloadAll(silent: Boolean = true) = reload(
        repo, scope, context, isLoadingState, selectedCategoryState, allFilesState, recentFilesState,
        categoryCountsState, appGroupsState, selectedAppState, categoryFilesState, silent,
    )

    // The first scan with the boot progress bar: it creeps towards 90 % and hides when done.
    fun bootLoad() {
        // The scan starts first and its job is kept so the bar can wait on it.
        val job = reloadAll()
        bootBarVisibleState.value = true
        scope.launch {
            bootProgress.snapTo(0f)
            // Creeps to 0.9 over 4 s. A scan that ends sooner cancels the creep and jumps to 1; a
            // longer one leaves the bar at 0.9 until join returns.
            val creep = launch { bootProgress.animateTo(0.9f, tween(durationMillis = 4_000)) }
            job.join()
            creep.cancel()
            bootProgress.snapTo(1f)
            // Hidden right after the snap to 1, so a finished load never leaves the bar on screen.
            bootBarVisibleState.value = false
        }
    }

    // Whatever the dialog's answer, the flag is read again from the repository, and a scan starts
    // only if access is now held.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPermissionState.value = repo.hasStoragePermission()
        if (hasPermissionState.value) bootLoad()
    }
    // Returning from the all-files settings only updates the flag; no reload starts here.
    val allFilesLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        hasPermissionState.value = repo.hasStoragePermission()
    }

    // With permission at start, a saved snapshot is read off the main thread, stored and regrouped
    // without a rescan, and only then is the full boot scan run. Without permission nothing loads
    // until the permission launcher does.
    LaunchedEffect(Unit) {
        if (hasPermissionState.value) {
            // The snapshot of the last run shows at once; the scan then replaces it.
            val disk = withContext(Dispatchers.IO) { repo.readDiskSnapshot() }
            if (disk != null) {
                RepoHolder.putSnapshot(disk)
                reloadAll(silent = false).join()
            }
            bootLoad()
        }
    }
    LaunchedEffect(Unit) {
        // A null result leaves the update state empty, so nothing is offered.
        AppUpdater.checkForUpdate(context)?.let { updateInfoState.value = it }
    }

    val content = MainScreenContent(
        repo = repo,
        onShare = { ShareHelper.shareToSystem(context, it) },
        onOpen = { file ->
            when (file.category) {
                // Images and videos open in the in-app preview, APKs go to the installer, and
                // every other category goes to an external viewer.
                FileCategory.IMAGE, FileCategory.VIDEO -> previewFileState.value = file
                FileCategory.APK -> ShareHelper.installApk(context, file)
                else -> ShareHelper.openWithViewer(context, file)
            }
        },
        onFileAction = { actionFileState.value = it },
        selectedCategoryState = selectedCategoryState,
        permissionLauncher = permissionLauncher,
        bootProgress = bootProgress,
        scope = scope,
        context = context,
        selectedAppState = selectedAppState,
        categoryFilesState = categoryFilesState,
        hasPermissionState = hasPermissionState,
        tabState = tabState,
        recentFilesState = recentFilesState,
        appGroupsState = appGroupsState,
        categoryCountsState = categoryCountsState,
        isLoadingState = isLoadingState,
        bootBarVisibleState = bootBarVisibleState,
        allFilesState = allFilesState,
        searchQueryState = searchQueryState,
        previewFileState = previewFileState,
        renamingFileState = renamingFileState,
        deletingFileState = deletingFileState,
        actionFileState = actionFileState,
        allFilesLauncher = allFilesLauncher,
        updateInfoState = updateInfoState,
        updateDownloadingState = updateDownloadingState,
        updateProgressState = updateProgressState,
    )
    Scaffold(
        containerColor = OneUI.Background,
        bottomBar = { MainScreenNavigationBarContent(selectedAppState, selectedCategoryState, tabState)() },
    ) { padding -> content(padding) }
}
