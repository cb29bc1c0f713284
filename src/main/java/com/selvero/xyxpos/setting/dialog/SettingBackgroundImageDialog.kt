/*
 * Shows a dialog for choosing the app background (the default, a preset, or a custom image file)
 * and saves the choice through AppBackgroundStore. On first composition it loads the stored
 * selection into saveable state. Opening the file picker first checks public-file read permission
 * and, if it is missing, goes through a permission page. While the file picker is open it replaces
 * the dialog content. Apply runs in a coroutine, reports the result as a notice and dismisses only
 * on success.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.permission.CorePermissionManager
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.background.AppBackgroundStore
import com.selvero.xyxpos.core.ui.background.BackgroundImageTooLargeException
import com.selvero.xyxpos.core.ui.background.InvalidBackgroundImageException
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.router.AppPermissionPageContract
import com.selvero.xyxpos.setting.R

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 职责：背景设置容器
 */
@Composable
internal fun SettingBackgroundImageDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so after recreation this is false again and interaction stays disabled until
    // the load effect finishes once more.
    var initialized by remember { mutableStateOf(false) }
    var selectedPath by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCustomPath by rememberSaveable { mutableStateOf<String?>(null) }
    var requestedPreset by rememberSaveable { mutableStateOf<AppBackgroundPreset?>(null) }
    var requestedPresetInitialized by rememberSaveable { mutableStateOf(false) }
    var showFileDialog by rememberSaveable { mutableStateOf(false) }
    // Guards against a second apply and blocks dismissal while a save is running.
    var applying by remember { mutableStateOf(false) }

    CoreLaunchedEffect(Unit) {
        withContext(Dispatchers.Main.immediate) {
            try {
                AppBackgroundStore.load(context)
                // Copies the stored selection only once, so values restored by rememberSaveable
                // after recreation are not overwritten by the stored ones.
                if (!requestedPresetInitialized) {
                    val selection = AppBackgroundStore.selection.value
                    selectedPath = selection.imagePath
                    // The custom path starts as the stored image path, so choosing the custom
                    // option can reuse it without browsing again.
                    selectedCustomPath = selectedPath
                    requestedPreset = selection.preset
                    requestedPresetInitialized = true
                }
            } catch (cancel: CancellationException) {
                // Cancellation is rethrown so that leaving composition ends the work instead of
                // showing a failure notice.
                throw cancel
            } catch (error: Exception) {
                CoreLogger.e("AppBackground", "读取背景配置失败，可重新选择后保存", error)
                CoreProminentNoticeManager.showError(
                    context.getString(R.string.setting_background_failed)
                )
            } finally {
                // Set even after a failed load, so the user can still pick and save a new
                // background.
                initialized = true
            }
        }
    }

    // Runs when the permission page returns; it only warns if permission is still missing, so it
    // never relaunches the page in a loop.
    fun openFileDialog() {
        if (CorePermissionManager.canReadPublicFiles(context)) {
            showFileDialog = true
        } else {
            CoreProminentNoticeManager.showWarning(
                context.getString(R.string.setting_background_permission)
            )
        }
    }

    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The activity result itself is ignored; permission is checked again directly.
            openFileDialog()
        }

    fun prepareFileDialog() {
        if (CorePermissionManager.canReadPublicFiles(context)) {
            showFileDialog = true
            return
        }
        // Failures while building or launching the permission intent are logged and shown as an
        // error instead of crashing the dialog.
        try {
            permissionLauncher.launch(
                AppPermissionPageContract.createIntent(context, requestPublicFiles = true)
            )
        } catch (error: Exception) {
            CoreLogger.e("AppBackground", "打开文件授权失败", error)
            CoreProminentNoticeManager.showError(
                context.getString(R.string.setting_background_permission)
            )
        }
    }

    if (showFileDialog) {
        SettingBackgroundFileDialog(
            onDismiss = { showFileDialog = false },
            onSelected = { path ->
                selectedCustomPath = path
                selectedPath = path
                requestedPreset = null
                showFileDialog = false
            }
        )
        // While the file picker is shown, the main dialog content is not composed. Choosing a file
        // clears the preset, because a file and a preset never stay selected together.
        return
    }

    val interactionEnabled = initialized && !applying
    // Dismissal is ignored while applying, so the dialog cannot close in the middle of a save.
    val requestDismiss = { if (!applying) onDismiss() }
    // Default means no image path and no preset.
    val clearPresetSelection = {
        selectedPath = null
        requestedPreset = null
    }
    // With no custom path yet, this opens the file flow; otherwise it reselects the last custom
    // image.
    val confirmPresetSelection = {
        if (selectedCustomPath == null) {
            prepareFileDialog()
        } else {
            selectedPath = selectedCustomPath
            requestedPreset = null
        }
    }

    val applySelection = {
        if (!applying) {
            applying = true
            scope.launchIsolated(Dispatchers.Main.immediate) {
                try {
                    // When selectedPath is null, source is null and only the preset (or neither,
                    // for the default) is passed.
                    AppBackgroundStore.apply(
                        context = context,
                        source = selectedPath?.let(::File),
                        preset = requestedPreset
                    )
                    CoreProminentNoticeManager.showSuccess(
                        context.getString(R.string.setting_background_applied)
                    )
                    // Dismisses only after a successful apply; on failure the dialog stays open
                    // with the same selection.
                    onDismiss()
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (error: Exception) {
                    CoreLogger.e("AppBackground", "应用背景失败 source=$selectedPath", error)
                    // Maps the two known image errors to specific messages and all other errors to
                    // the generic failure text.
                    val message = when (error) {
                        is BackgroundImageTooLargeException ->
                            R.string.setting_background_too_large

                        is InvalidBackgroundImageException -> R.string.setting_background_invalid
                        else -> R.string.setting_background_failed
                    }
                    CoreProminentNoticeManager.showError(context.getString(message))
                } finally {
                    // Reset in finally so the dialog becomes usable again after either success or
                    // failure.
                    applying = false
                }
            }
        }
    }

    SettingBackgroundDialogContent(
        currentBackground = selectedPath,
        customPath = selectedCustomPath,
        hasCustom = interactionEnabled,
        isSaving = applying,
        onDismiss = requestDismiss,
        onDefault = clearPresetSelection,
        onCustom = confirmPresetSelection,
        onBrowse = { prepareFileDialog() },
        onApply = applySelection,
        preset = requestedPreset
    ) { preset ->
        requestedPreset = preset
        // Picking a preset clears the image path, keeping the preset and the custom image mutually
        // exclusive.
        selectedPath = null
    }
}
