/*
 * Renders the background-selection dialog without keeping any state of its own: the caller
 * supplies the current background, custom path, preset and saving flag, and every user action goes
 * back out through callbacks. The content stacks a header, a gallery that fills the fixed-height
 * dialog, a divider, and a footer with a selection label and action buttons. Window orientation
 * sets the dialog width and decides whether the footer stacks or sits in one row. While isSaving
 * is true, close and dismiss are disabled and the confirm button shows a saving label, and
 * hasCustom enables both the gallery and the confirm button.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.setting.R

/**
 * preset defaults to null and onSelect to a no-op, so callers without presets can leave out both.
 */
@Composable
internal fun SettingBackgroundDialogContent(
    currentBackground: String?,
    customPath: String?,
    hasCustom: Boolean,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onBrowse: () -> Unit,
    onApply: () -> Unit,
    preset: AppBackgroundPreset? = null,
    onSelect: (AppBackgroundPreset) -> Unit = {}
) {
    // This one flag drives both the dialog width here and the footer layout below, so the two
    // always switch together.
    val isPortrait = isPortraitWindow()
    // Design width of the dialog, narrower on portrait windows.
    val dialogWidth = if (isPortrait) 540f else 1440f
    CoreDialogContentScope(widthDp = dialogWidth) {
        // The height stays at 936 in both orientations, so the gallery's weight below decides how
        // much of it the previews get.
        BaseDialog(
            onDismiss = onDismiss,
            config = BaseDialogConfig(
                widthDp = dialogWidth,
                heightDp = 936f,
                cornerRadiusDp = 24f,
                background = DialogBackground.ColorBackground(Color.White)
            )
        ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SettingBackgroundDialogHeader(
                title = stringResource(R.string.setting_background_title),
                onDismiss = onDismiss,
                closeEnabled = !isSaving
            )
            // currentBackground is passed as the gallery's customPath and the customPath parameter
            // as customPreviewPath; weight(1f) gives the gallery all height left over after the
            // header, divider and footer.
            SettingBackgroundGallery(
                customPath = currentBackground,
                customPreviewPath = customPath,
                preset = preset,
                enabled = hasCustom,
                onDefault = onDefault,
                onCustom = onCustom,
                onPreset = onSelect,
                onBrowse = onBrowse,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 40.sdp(), vertical = 28.sdp())
            )

            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 40.sdp()),
                thickness = 1.sdp(),
                color = Color(0xFFE5E7EB)
            )
            // The label comes from currentBackground and preset only, so a path in customPath
            // alone does not change the footer text.
            val footerText = stringResource(
                R.string.setting_background_selected,
                backgroundSelectionLabel(currentBackground, preset)
            )
            // Defined once so both layouts show the same buttons; only the modifier differs, full
            // width in portrait and a fixed 346 sdp in landscape.
            val actions: @Composable (Modifier) -> Unit = { actionsModifier ->
                SettingBackgroundDialogActions(
                    primaryLabel = stringResource(
                        if (isSaving) R.string.setting_background_saving else R.string.setting_background_apply
                    ),
                    onDismiss = onDismiss,
                    onConfirm = onApply,
                    confirmEnabled = hasCustom,
                    dismissEnabled = !isSaving,
                    modifier = actionsModifier
                )
            }
            // Portrait puts the label above the buttons with 10 sdp between them, because the
            // 540-wide dialog leaves little room for a row.
            if (isPortrait) {
                Column(
                    modifier = Modifier.padding(horizontal = 32.sdp(), vertical = 14.sdp()),
                    verticalArrangement = Arrangement.spacedBy(10.sdp()),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = footerText,
                        color = Color(0xFF404956),
                        fontSize = 24.ssp()
                    )
                    actions(Modifier.fillMaxWidth())
                }
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 40.sdp(), vertical = 14.sdp()),
                    horizontalArrangement = Arrangement.spacedBy(24.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the label whatever row width the fixed 346 sdp actions and
                    // 24 sdp spacing leave, so the buttons keep their size.
                    Text(
                        text = footerText,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF404956),
                        fontSize = 24.ssp()
                    )
                    actions(Modifier.width(346.sdp()))
                }
            }
        }
        }
    }
}
