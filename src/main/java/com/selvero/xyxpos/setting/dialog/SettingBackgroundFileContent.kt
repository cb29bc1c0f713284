/*
 * Renders a dialog for browsing local image files and choosing one as a background. All state
 * comes from the caller: the current directory, its entries, the selected path and the loading and
 * read-failure flags. The code here only lays these out, decides which controls are enabled, and
 * forwards clicks to the callbacks. A null directory marks the top-level listing. Tapping an entry
 * only reports it through onEntry; the choice is committed through onConfirm, which is enabled
 * only when a path is selected, nothing is loading and the last read did not fail.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.setting.R

/** 背景图片文件浏览内容；选中条目后需点击确认按钮提交。 */
@Composable
internal fun SettingBackgroundFileContent(
    directory: String?,
    entries: List<CoreLocalImageEntry>,
    selectedPath: String?,
    loading: Boolean,
    readFailed: Boolean,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onUp: () -> Unit,
    onEntry: (CoreLocalImageEntry) -> Unit,
    onConfirm: () -> Unit,
) {
    // The window orientation drives three layout choices: dialog width (540 vs 1120), grid columns
    // (2 vs 3), and whether the footer stacks vertically or sits in one row.
    val portrait = isPortraitWindow()
    val dialogWidth = if (portrait) 540f else 1120f
    // The same width goes to both the content scope and the dialog config, so the two stay in
    // agreement when orientation changes.
    CoreDialogContentScope(dialogWidth) {
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                widthDp = dialogWidth,
                maxHeightDp = 760f,
                cornerRadiusDp = 24f,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                SettingBackgroundDialogHeader(stringResource(R.string.setting_background_select), onDismiss)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = sdp(32), vertical = sdp(20)),
                    horizontalArrangement = Arrangement.spacedBy(sdp(12)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = directory ?: stringResource(R.string.setting_background_storage),
                        color = SettingBackgroundColors.Secondary, fontSize = sspAtLeast(22, 12f), maxLines = 2,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                    )
                    // Up is disabled at the top-level listing (null directory), so there is
                    // nothing above it to navigate to. It is also disabled while a load is
                    // running, so a second navigation cannot start.
                    FileBrowserToolButton(stringResource(R.string.setting_background_up), enabled = directory != null && !loading, onClick = onUp)
                    // Refresh stays available at the top level; only an in-progress load disables
                    // it.
                    FileBrowserToolButton(stringResource(R.string.setting_background_refresh), enabled = !loading, onClick = onRefresh)
                }
                // weight(1f) gives the file area whatever height is left between the toolbar and
                // the footer, inside the 760dp maximum dialog height.
                Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = sdp(32))) {
                    // After a failed read the grid is not composed at all, so old entries never
                    // appear behind the failure message.
                    if (!readFailed) {
                        // The top-level flag is passed to every card, so cards can render
                        // differently when no directory is open.
                        val showComputerEntry = directory == null
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(if (portrait) 2 else 3),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(vertical = sdp(8)),
                            verticalArrangement = Arrangement.spacedBy(sdp(16)),
                            horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                        ) {
                            // Paths serve as lazy-grid keys, so each path must appear only once in
                            // entries; Compose rejects duplicate keys. contentType splits
                            // directory cards from file cards, so each kind is recycled
                            // separately.
                            items(items = entries, key = { it.path }, contentType = { it.directory }) { entry ->
                                val selected = selectedPath == entry.path
                                // remember, keyed on both the callback and the entry, keeps the
                                // click lambda stable across recompositions. A new lambda is built
                                // only when either key changes.
                                val clickEntry = remember(onEntry, entry) { { onEntry(entry) } }
                                // The last argument disables every card while loading, so the list
                                // cannot change under a pending load.
                                SettingBackgroundFileCard(entry, selected, !loading, showComputerEntry, clickEntry)
                            }
                        }
                    }
                    when {
                        // Loading is checked first, so the spinner wins over the other states. For
                        // example, loading with an empty list shows only the spinner, not the
                        // empty message. The spinner draws on top of any entries already in the
                        // grid.
                        loading -> CircularProgressIndicator(Modifier.size(sdp(44)).align(Alignment.Center), color = SettingBackgroundColors.Accent)
                        // Reached only when not loading. A read failure shows the failure text;
                        // otherwise an empty list shows the empty text.
                        readFailed || entries.isEmpty() -> Text(
                            stringResource(if (readFailed) R.string.setting_background_read_failed else R.string.setting_background_empty),
                            modifier = Modifier.align(Alignment.Center).padding(sdp(24)),
                            color = SettingBackgroundColors.Secondary, fontSize = ssp(24), textAlign = TextAlign.Center,
                        )
                    }
                }
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = sdp(32)).padding(top = sdp(20)),
                    color = SettingBackgroundColors.Border, thickness = sdp(1),
                )
                // Only the part after the last '/' is shown. For example,
                // "/sdcard/Pictures/bg.png" becomes "bg.png", and a path with no '/' is shown
                // whole. With no selection, the supported-formats hint is shown instead.
                val selectedText = selectedPath?.let {
                    stringResource(R.string.setting_background_selected, it.substringAfterLast('/'))
                } ?: stringResource(R.string.setting_background_formats)
                // Portrait stacks centered text above full-width actions. Landscape puts weighted
                // text beside actions of fixed 348 width.
                if (portrait) {
                    Column(
                        modifier = Modifier.padding(sdp(24)),
                        verticalArrangement = Arrangement.spacedBy(sdp(16)),
                    ) {
                        Text(
                            selectedText, color = SettingBackgroundColors.Secondary, fontSize = ssp(20),
                            textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // This confirm condition is repeated in the landscape branch below; both
                        // copies must change together.
                        SettingBackgroundDialogActions(
                            primaryLabel = stringResource(R.string.setting_background_select),
                            onDismiss = onDismiss,
                            onConfirm = onConfirm,
                            confirmEnabled = selectedPath != null && !loading && !readFailed,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = sdp(32), vertical = sdp(20)),
                        horizontalArrangement = Arrangement.spacedBy(sdp(24)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            selectedText,
                            color = SettingBackgroundColors.Secondary, fontSize = ssp(20),
                            maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                        )
                        SettingBackgroundDialogActions(
                            primaryLabel = stringResource(R.string.setting_background_select),
                            onDismiss = onDismiss,
                            onConfirm = onConfirm,
                            confirmEnabled = selectedPath != null && !loading && !readFailed,
                            modifier = Modifier.width(sdp(348)),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Outlined toolbar button shared by Up and Refresh. The caller's enabled flag passes straight
 * through, and the label is set not to soft-wrap.
 */
@Composable
private fun FileBrowserToolButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.heightIn(min = sdpAtLeast(56, 44f)),
        shape = RoundedCornerShape(sdp(12)),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = SettingBackgroundColors.Ink,
        ),
        border = BorderStroke(sdp(1), SettingBackgroundColors.Border),
        contentPadding = CoreButtonDefaults.contentPadding(),
    ) {
        CoreActionButtonText(
            text = label,
            fontSize = ssp(22),
            fontWeight = FontWeight.Medium,
            softWrap = false,
        )
    }
}
