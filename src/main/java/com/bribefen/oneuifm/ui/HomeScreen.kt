/*
 * The Home tab and the permission request. Home is one lazy column: the blue header with its
 * refresh button, the boot progress bar, the usage-access banner, the restricted app-list notice,
 * the category quick row, the sources card and the recent files.
 */
package com.bribefen.oneuifm.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.bribefen.oneuifm.AppFileGroup
import com.bribefen.oneuifm.FileCategory
import com.bribefen.oneuifm.FileItem
import com.bribefen.oneuifm.FileRepository
import com.bribefen.oneuifm.R

/**
 * Home's body, built from the values MainScreen passes down. Only hasUsage is local state. The
 * share, preview and action callbacks go to every recent-file row, onSelectApp goes to the sources
 * card, and onSelectCategory goes to the category section. A null loadingProgress hides the
 * progress bar.
 */
@Composable
internal fun HomeScreen(
    repo: FileRepository,
    recentFiles: List<FileItem>,
    appGroups: List<AppFileGroup>,
    categoryCounts: Map<FileCategory, Int>,
    isLoading: Boolean,
    onShareFile: (FileItem) -> Unit,
    loadingProgress: Float?,
    onRefresh: () -> Unit,
    onSilentReload: () -> Unit,
    onSelectApp: (AppFileGroup) -> Unit,
    onSelectCategory: (FileCategory) -> Unit,
    onFileAction: (FileItem) -> Unit,
    onPreview: (FileItem) -> Unit,
) {
    val context = LocalContext.current
    // Read once at first composition and kept across recompositions, so the usage banner stays up
    // until the resume observer below sets this to true; no other code here changes it.
    var hasUsage by remember { mutableStateOf(repo.hasUsageAccess()) }
    // Coming back from the usage-access settings with access granted: fresh launch counts, then
    // the groups are sorted again.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner: a new owner disposes the old observer and registers a fresh
    // one, and leaving the composition removes it, so no stale observer keeps calling old
    // callbacks.
    DisposableEffect(lifecycleOwner) {
        // Example: the user taps the banner, grants usage access in settings and comes back.
        // ON_RESUME finds hasUsage false and access now granted, so the block runs once. Later
        // resumes skip it because hasUsage is already true.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !hasUsage && repo.hasUsageAccess()) {
                hasUsage = true
                // Launch counts are requested before the reload so that the regrouping it triggers
                // can sort by them; the returned value is not used here.
                repo.getLaunchCounts(force = true)
                onSilentReload()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Must mirror addObserver, or the observer would outlive the screen and keep firing.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Item order is screen order: header, optional progress bar, optional notices, categories,
    // sources, then the recent list.
    LazyColumn(Modifier.fillMaxSize()) {
        item { with(HomeHeaderItem(onRefresh)) { invoke() } }
        if (loadingProgress != null) {
            // The lambda form of progress reads the value captured for this composition; each new
            // loadingProgress recomposes the item.
            item { LinearProgressIndicator(progress = { loadingProgress }, modifier = Modifier.fillMaxWidth(), color = OneUI.Blue) }
        }
        if (!hasUsage) {
            // The settings page opens from here, and the return is noticed by the ON_RESUME
            // observer above, not by any result callback.
            item { HomeNotice(R.string.usage_banner_title, R.string.usage_banner_btn) { context.startActivity(repo.usageAccessIntent()) } }
        }
        // Known once the load has counted the installed apps; the groups it yields recompose Home.
        if (repo.isAppListRestricted()) {
            // Checked on every recomposition, so the notice appears as soon as a later load makes
            // the repository report a restricted list.
            item { HomeNotice(R.string.applist_restricted_body, R.string.applist_go_settings) { context.startActivity(repo.appDetailsIntent()) } }
        }
        // The category section is wrapped as an item object and invoked in place, like the header.
        item { with(HomeSectionCardItem(categoryCounts, onSelectCategory)) { invoke() } }
        item {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // Padding comes from this Column, so the source card itself stays edge-agnostic.
                with(HomeSourceBrowseItem(appGroups, repo, onSelectApp)) { invoke() }
            }
        }
        item {
            Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)) {
                // The count suffix only shows for a non-empty list: three files give "(3)", none
                // gives no suffix.
                CardTitle("🕘", stringResource(R.string.recent_files), if (recentFiles.isNotEmpty()) "(${recentFiles.size})" else null)
            }
        }
        // An empty list shows a spinner while a load runs and the empty state only once it
        // finishes, so the first scan never flashes "no recent files".
        if (recentFiles.isEmpty()) {
            item {
                if (isLoading) {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = OneUI.Blue)
                    }
                } else {
                    EmptyState(stringResource(R.string.empty_recent_title), stringResource(R.string.empty_recent_sub))
                }
            }
        } else {
            // Keys are file ids, which lets rows keep their place when the list is reordered;
            // LazyColumn rejects duplicate keys, so ids must be unique within the list.
            items(recentFiles, key = { it.id }) { file ->
                AppDetailFileRow(file, repo, onShareFile, onPreview, onFileAction)()
            }
        }
    }
}

/** A light-blue notice on Home: the text [textRes] and a button [buttonRes] that runs [onClick]. */
@Composable
private fun HomeNotice(textRes: Int, buttonRes: Int, onClick: () -> Unit) {
    // A full-width rounded notice that both Home notices share.
    Surface(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(16.dp), color = OneUI.BlueLight,
    ) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the text wrap while the button keeps its natural width at the end.
            Text(stringResource(textRes), color = OneUI.TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = onClick) {
                Text(stringResource(buttonRes), color = OneUI.Blue)
            }
        }
    }
}

/** The blue title band with the refresh button. */
@Composable
fun BlueHeader(onReload: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(OneUI.Blue).padding(start = 20.dp, end = 8.dp, top = 28.dp, bottom = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f pushes the refresh button to the far end of the band.
        Text(
            stringResource(R.string.header_title), color = Color.White, fontSize = 26.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
        )
        IconButton(onClick = onReload) {
            Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.refresh_label), tint = Color.White)
        }
    }
}

/** The seven categories, each with its colour, label and file count, in two rows. */
@Composable
fun CategoryQuickRow(counts: Map<FileCategory, Int>, onClick: (FileCategory) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Rows of four. With seven categories, chunked(4) yields a row of 4 and a row of 3, in the
        // enum's declaration order.
        FileCategory.entries.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { category ->
                    val label = stringResource(category.labelRes)
                    Column(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable { onClick(category) }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier.size(44.dp).clip(CircleShape).background(categoryColor(category)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The circle shows the first character of the localised label, so it
                            // changes with the language.
                            Text(label.take(1), color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(4.dp))
                        Text(label, color = OneUI.TextPrimary, fontSize = 13.sp)
                        // A category missing from the map shows 0 rather than nothing.
                        Text("${counts[category] ?: 0}", color = OneUI.TextSecondary, fontSize = 12.sp)
                    }
                }
                // Fills a short row with empty weighted cells, so the last row's cells keep the
                // same width as full rows; a row of 3 gets one spacer.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The "browse by source" card: each group's icon, name, file count and total size. */
@Composable
fun SourceBrowseCard(appGroups: List<AppFileGroup>, repo: FileRepository, onAppClick: (AppFileGroup) -> Unit) {
    // The title suffix shows the group count through a plural-style string resource.
    SectionCard {
        CardTitle("🗂", stringResource(R.string.browse_by_source), stringResource(R.string.sources_count, appGroups.size))
        Spacer(Modifier.height(8.dp))
        // The empty state appears inside the card; the loop below then draws nothing.
        if (appGroups.isEmpty()) {
            EmptyState(stringResource(R.string.empty_apps_title), stringResource(R.string.empty_apps_sub))
        }
        appGroups.forEach { group ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onAppClick(group) }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Copied into a local so the null check applies to the exact value given to Image.
                val bitmap = group.iconBitmap
                if (bitmap != null) {
                    Image(bitmap, contentDescription = null, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)))
                } else {
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(OneUI.BlueLight),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.Folder, contentDescription = null, tint = OneUI.Blue)
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(group.appName, color = OneUI.TextPrimary, fontSize = 15.sp)
                    // The total is summed over the group's files on each recomposition and
                    // formatted by the repository, for example "12 files · 340 MB".
                    Text(
                        stringResource(R.string.n_files_with_size, group.files.size, repo.formatSize(group.files.sumOf { it.size })),
                        color = OneUI.TextSecondary, fontSize = 12.sp,
                    )
                }
            }
        }
    }
}

/** Asks for storage access; onRequest launches the system permission dialog. */
@Composable
internal fun PermissionScreen(onRequest: () -> Unit) {
    // Shown instead of the tabs while storage permission is missing; its only action is onRequest.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(Icons.Filled.Folder, contentDescription = null, tint = OneUI.Blue, modifier = Modifier.size(72.dp))
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.permission_title), color = OneUI.TextPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.permission_body), color = OneUI.TextSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(24.dp))
        Button(onClick = onRequest, colors = ButtonDefaults.buttonColors(containerColor = OneUI.Blue)) {
            Text(stringResource(R.string.grant_permission))
        }
    }
}
