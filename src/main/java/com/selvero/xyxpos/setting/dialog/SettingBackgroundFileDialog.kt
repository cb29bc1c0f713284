/*
 * A Compose dialog that lets the user browse local storage volumes and their folders for an image
 * file, and hands the chosen file path to onSelected. Remembered state holds the current folder,
 * the selected file, the listed entries, the volume roots, the loading and failure flags, and a
 * revision counter. The user's actions and media broadcasts change only the path, the selection or
 * the revision, and a load effect keyed on the path and revision reads the new listing. In
 * inspection mode no receiver or loading runs, and fixed preview entries are shown.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.core.content.ContextCompat
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageFiles
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.setting.R
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SettingBackgroundFileDialog(
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    val context = LocalContext.current
    val previewMode = LocalInspectionMode.current
    // A null path means the list of storage roots is shown instead of a folder. The path and
    // selection are saveable, while roots and entries start empty and are reloaded.
    val currentPath = rememberSaveable { mutableStateOf<String?>(null) }
    val storageRoots = remember { mutableStateOf<List<CoreLocalImageEntry>>(emptyList()) }
    val entries = remember { mutableStateOf<List<CoreLocalImageEntry>>(if (previewMode) previewBackgroundStorageEntries else emptyList()) }
    val selectedPath = rememberSaveable { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(!previewMode) }
    // Incrementing this re-runs the load even when the path is unchanged, and it lets results from
    // older loads be discarded.
    val loadRevision = remember { mutableIntStateOf(0) }
    val loadFailed = remember { mutableStateOf(false) }
    if (!previewMode) {
        DisposableEffect(context) {
            // Reload on storage mount changes and leave a folder whose volume went away.
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    val mounted = intent.action == Intent.ACTION_MEDIA_MOUNTED
                    val removedPath = intent.data?.path
                    val path = currentPath.value
                    // The check matches either the removed path itself or a folder beneath it. The
                    // separator suffix keeps removed "/storage/a" from matching "/storage/ab".
                    if (!mounted && path != null && removedPath != null && (path == removedPath || path.startsWith("$removedPath${File.separator}"))) {
                        currentPath.value = null
                        selectedPath.value = null
                    }
                    // Every event bumps the revision, including a mount, so the listing of roots
                    // is refreshed too.
                    loadRevision.intValue += 1
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_MEDIA_MOUNTED)
                addAction(Intent.ACTION_MEDIA_EJECT)
                addAction(Intent.ACTION_MEDIA_REMOVED)
                addAction(Intent.ACTION_MEDIA_BAD_REMOVAL)
                // Media broadcasts carry file URIs, so without this scheme the filter would not
                // match them.
                addDataScheme(ContentResolver.SCHEME_FILE)
            }
            ContextCompat.registerReceiver(
                context,
                receiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED,
            )
            // Unregistering here ties the receiver's lifetime to this effect, which is disposed
            // when the context changes or the dialog leaves composition.
            onDispose { context.unregisterReceiver(receiver) }
        }

        val path = currentPath.value
        val revision = loadRevision.intValue
        CoreLaunchedEffect(path, revision) {
            withContext(Dispatchers.Main.immediate) {
                // Results only apply while path and revision still match this request.
                if (currentPath.value != path || loadRevision.intValue != revision) return@withContext
                loading.value = true
                loadFailed.value = false
                CoreLogger.i(
                    tag = "AppBackground",
                    message = "读取图片目录开始 path=$path selected=${selectedPath.value} revision=$revision",
                )
                try {
                    val roots = CoreLocalImageFiles.roots(context)
                    // The requested path is kept only if it equals or lies under a current root.
                    // For example, "/storage/X/Pictures" is kept while root "/storage/X" exists;
                    // otherwise the path becomes null and the roots are listed instead.
                    val usableVolumeRoot = path?.takeIf { current ->
                        roots.any { root -> current == root.path || current.startsWith("${root.path}${File.separator}") }
                    }
                    val loaded = usableVolumeRoot?.let { CoreLocalImageFiles.list(context, it) } ?: roots
                    // The state is checked again after the reads, because the path or revision may
                    // have changed while they ran.
                    if (currentPath.value != path || loadRevision.intValue != revision) return@withContext
                    // The requested folder was rejected, so the path is reset and the shown path
                    // agrees with the roots list just loaded.
                    if (usableVolumeRoot != path) {
                        currentPath.value = null
                        selectedPath.value = null
                    }
                    storageRoots.value = roots
                    entries.value = loaded
                    // The selection survives only if the new listing still contains it as a file,
                    // for example after a refresh.
                    if (loaded.none { entry -> !entry.directory && entry.path == selectedPath.value }) {
                        selectedPath.value = null
                    }
                    CoreLogger.i(
                        tag = "AppBackground",
                        message = "读取图片目录完成 path=$usableVolumeRoot count=${loaded.size} selected=${selectedPath.value}",
                    )
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that an abandoned load ends quietly instead of
                    // being reported as a read failure.
                    throw error
                } catch (error: Exception) {
                    CoreLogger.e(
                        tag = "AppBackground",
                        message = "浏览图片失败 requestedPath=$path currentPath=${currentPath.value} " +
                            "revision=$revision currentRevision=${loadRevision.intValue}",
                        throwable = error,
                    )
                    // Only the request that is still current shows the failure; stale failures are
                    // just logged.
                    if (currentPath.value == path && loadRevision.intValue == revision) {
                        loadFailed.value = true
                        selectedPath.value = null
                        CoreProminentNoticeManager.showError(context.getString(R.string.setting_background_read_failed))
                    }
                } finally {
                    // A stale request leaves the loading flag alone, since a newer request now
                    // owns it.
                    if (currentPath.value == path && loadRevision.intValue == revision) {
                        loading.value = false
                    }
                    CoreLogger.i(
                        tag = "AppBackground",
                        message = "读取图片目录退出 path=${currentPath.value} loading=${loading.value} failed=${loadFailed.value}",
                    )
                }
            }
        }
    }

    val handleRefresh = { loadRevision.intValue += 1 }

    fun goUp() {
        val current = currentPath.value
        currentPath.value = when {
            current == null -> null
            // At a volume root, going up returns to the roots list rather than to the volume's
            // parent directory.
            storageRoots.value.any { root -> root.path == current } -> null
            else -> File(current).parent
        }
        selectedPath.value = null
    }

    // Opening a directory changes the path, and that change triggers a new load; clicking a file
    // only selects it.
    fun handleEntryClick(entry: CoreLocalImageEntry) {
        if (entry.directory) {
            currentPath.value = entry.path
            selectedPath.value = null
        } else {
            selectedPath.value = entry.path
        }
    }

    fun confirmSelected() {
        // Confirming with no selected file does nothing, and the dialog is not dismissed here.
        selectedPath.value?.let(onSelected)
    }

    SettingBackgroundFileContent(
        directory = currentPath.value,
        entries = entries.value,
        selectedPath = selectedPath.value,
        loading = loading.value,
        readFailed = loadFailed.value,
        onDismiss = onDismiss,
        onRefresh = handleRefresh,
        onUp = ::goUp,
        onEntry = ::handleEntryClick,
        onConfirm = ::confirmSelected,
    )
}
