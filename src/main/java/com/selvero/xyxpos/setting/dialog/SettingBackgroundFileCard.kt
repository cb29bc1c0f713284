/*
 * Draws one tappable card for a local image entry, which may be a folder, a storage root or an
 * image file. The entry's directory flag sets how the card responds to clicks, how tall its
 * preview is, and whether it shows an icon or the image itself. The isStorage flag swaps the entry
 * name for an internal or external storage label and picks the icon. The selected flag changes the
 * border and colours, adds a check badge and shows the entry's path under the label.
 */
package com.selvero.xyxpos.setting.dialog

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.Usb
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.storage.CoreLocalImageEntry
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.setting.R

/**
 * The card keeps no state of its own. The caller decides selected and enabled, and onClick is the
 * card's only way to report a tap.
 */
@Composable
fun SettingBackgroundFileCard(
    entry: CoreLocalImageEntry,
    selected: Boolean,
    enabled: Boolean,
    isStorage: Boolean,
    onClick: () -> Unit,
) {
    // Storage cards show a fixed string chosen by storageKind, and any kind other than INTERNAL
    // gets the external label. Every other entry shows its own name.
    val label = if (isStorage) {
        stringResource(
            if (entry.storageKind == CoreLocalImageStorageKind.INTERNAL) {
                R.string.setting_background_internal_storage
            } else {
                R.string.setting_background_external_storage
            }
        )
    } else {
        entry.name
    }
    val selectedColor = SettingBackgroundColors.Accent
    val borderColor = if (selected) selectedColor else SettingBackgroundColors.Border
    val shape = RoundedCornerShape(16.sdp())
    // Directories get plain clickable, so they are not presented as an option to pick. Files get
    // selectable with the RadioButton role, so accessibility services announce their selected
    // state. Both forms stop responding when enabled is false.
    val clickModifier = if (entry.directory) {
        Modifier.clickable(enabled = enabled, onClick = onClick)
    } else {
        Modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onClick,
        )
    }

    // The click modifier is chained after fillMaxWidth, so the whole card width reacts to taps.
    // When the card is selected, the border doubles from 1 to 2 and takes the accent colour.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .then(clickModifier),
        shape = shape,
        color = if (selected) SettingBackgroundColors.AccentBackground else SettingBackgroundColors.Subtle,
        border = BorderStroke((if (selected) 2 else 1).sdp(), borderColor),
    ) {
        Column(
            modifier = Modifier.padding(16.sdp()),
            verticalArrangement = Arrangement.spacedBy(12.sdp()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Folders and storage roots get a fixed preview height, 104 for storage and 112 for
            // folders. Images keep a 16:9 box derived from the width, so a 320-wide card gives a
            // 180-tall preview.
            val previewModifier = if (entry.directory) {
                Modifier.height(if (isStorage) 104.sdp() else 112.sdp())
            } else {
                Modifier.aspectRatio(16f / 9f)
            }
            // The rounded clip keeps both the preview and the check badge inside the corners.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(previewModifier)
                    .clip(RoundedCornerShape(10.sdp())),
                contentAlignment = Alignment.Center,
            ) {
                // A non-storage directory always shows the folder icon, whatever its storageKind.
                // A storage root shows Storage when it is INTERNAL and Usb for any other kind.
                if (entry.directory) {
                    Icon(
                        imageVector = when {
                            !isStorage -> Icons.Default.Folder
                            entry.storageKind == CoreLocalImageStorageKind.INTERNAL -> Icons.Outlined.Storage
                            else -> Icons.Outlined.Usb
                        },
                        contentDescription = null,
                        modifier = Modifier.size(64.sdp()),
                        tint = if (isStorage) SettingBackgroundColors.Accent else Color(0xFFE5AC46),
                    )
                } else {
                    // FIT_CENTER fits the whole image inside the 16:9 box, letterboxing it rather
                    // than cropping.
                    SettingBackgroundImagePreview(
                        path = entry.path,
                        modifier = Modifier.fillMaxSize(),
                        scaleType = ImageView.ScaleType.FIT_CENTER,
                    )
                }
                // The badge is declared after the preview, so it draws on top of it, pinned to the
                // top-end corner.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.sdp())
                            .size(28.sdp())
                            .background(SettingBackgroundColors.Accent, CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.background_check),
                            contentDescription = null,
                            modifier = Modifier.size(18.sdp()),
                        )
                    }
                }
            }
            // The minimum height of 52 gives one-line labels the same space as two-line ones.
            // Anything longer than two lines ends in an ellipsis.
            Text(
                text = label,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.sdp()),
                color = SettingBackgroundColors.Ink,
                fontSize = sspAtLeast(24, 14f),
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The path appears only on the selected card, and this applies to directories as well
            // as files.
            if (selected) {
                Text(
                    text = entry.path,
                    modifier = Modifier.fillMaxWidth(),
                    color = SettingBackgroundColors.Secondary,
                    fontSize = sspAtLeast(18, 12f),
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
