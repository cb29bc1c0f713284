/*
 * Renders the shop device list as cards: a header card with column titles, and one row card per
 * device that switches to a separate portrait layout in portrait windows. In landscape the header
 * row and every data row use the same seven column weights, padding and spacing, so the columns
 * line up only while the two lists stay in step. Each data row reads its text from
 * SettingShopDeviceUiState and reports taps through the onSetMaster and onUnbind callbacks. No
 * state is held here.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.BrandOrange
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.setting.bean.SettingShopDeviceUiState
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.setting.R as SettingR

/**
 * Its inner Box pads horizontally only, while the row card also adds 12 vertical, so the header
 * sits tighter than the data rows.
 */
@Composable
fun SettingShopDeviceHeaderCard(
    modifier: Modifier = Modifier
) {
    // The column header is only shown in the landscape table layout.
    if (isPortraitWindow()) return

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 24.sdp()),
            contentAlignment = Alignment.TopStart
        ) {
            SettingShopDeviceHeaderRow()
        }
    }
}

/**
 * The enabled flag gates both action buttons at once. Each callback receives the same device
 * object that was passed in, so one pair of handlers can serve every row. The defaults are no-ops.
 */
@Composable
fun SettingShopDeviceRowCard(
    device: SettingShopDeviceUiState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onSetMaster: (SettingShopDeviceUiState) -> Unit = {},
    onUnbind: (SettingShopDeviceUiState) -> Unit = {}
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 24.sdp(), vertical = 12.sdp()),
            contentAlignment = Alignment.TopStart
        ) {
            SettingShopDeviceDataRow(
                state = device,
                enabled = enabled,
                onSetMaster = onSetMaster,
                onUnbind = onUnbind
            )
        }
    }
}

/**
 * The padding (16 by 14) and the 12 spacing match the landscape data row, so the same weights give
 * the same column widths.
 */
@Composable
private fun SettingShopDeviceHeaderRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF3F4F6),
                shape = RoundedCornerShape(8.sdp())
            )
            .padding(horizontal = 16.sdp(), vertical = 14.sdp()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights sum to 8.1, so this name column gets 1.4/8.1, about 17%, of the width left
        // after the six 12.sdp gaps. The other columns divide that width the same way.
        SettingShopDeviceCell(
            text = stringResource(R.string.core_common_name),
            modifier = Modifier.weight(1.4f),
            emphasized = true
        )
        SettingShopDeviceCell(
            text = "SN",
            modifier = Modifier.weight(1.4f),
            emphasized = true
        )
        SettingShopDeviceCell(
            text = stringResource(CoreBaseR.string.core_device_type_version),
            modifier = Modifier.weight(1.0f),
            emphasized = true
        )
        SettingShopDeviceCell(
            text = stringResource(SettingR.string.setting_host_client),
            modifier = Modifier.weight(0.8f),
            emphasized = true
        )
        SettingShopDeviceCell(
            text = "IP",
            modifier = Modifier.weight(1.2f),
            emphasized = true
        )
        SettingShopDeviceCell(
            text = stringResource(SettingR.string.setting_online_status),
            modifier = Modifier.weight(0.9f),
            emphasized = true
        )
        SettingShopDeviceCell(
            text = stringResource(SettingR.string.setting_operation),
            modifier = Modifier.weight(1.4f),
            emphasized = true
        )
    }
}

/**
 * In portrait this hands everything to SettingShopDevicePortraitContent and returns early, so the
 * landscape Box below is never composed. onUnbind is passed in as onDeleteClick.
 */
@Composable
private fun SettingShopDeviceDataRow(
    state: SettingShopDeviceUiState,
    enabled: Boolean,
    onSetMaster: (SettingShopDeviceUiState) -> Unit,
    onUnbind: (SettingShopDeviceUiState) -> Unit
) {
    if (isPortraitWindow()) {
        SettingShopDevicePortraitContent(
            device = state,
            enabled = enabled,
            onSetMasterClick = onSetMaster,
            onDeleteClick = onUnbind
        )
        return
    }

    // The Row is wrapped in a Box so the accent bar can be overlaid with align without taking a
    // column slot.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = Color(0xFFF9FAFB),
                shape = RoundedCornerShape(8.sdp())
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The 72 minimum height keeps rows even when one cell wraps to two lines and its
        // neighbours don't.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.sdp())
                .padding(horizontal = 16.sdp(), vertical = 14.sdp()),
            horizontalArrangement = Arrangement.spacedBy(12.sdp()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SettingShopDeviceCell(text = state.name, modifier = Modifier.weight(1.4f))
            SettingShopDeviceCell(text = state.snText, modifier = Modifier.weight(1.4f))
            // A blank appVersion, whether empty or whitespace only, is shown as "--", so the
            // formatted text never ends with an empty version.
            SettingShopDeviceCell(
                text = stringResource(
                    CoreBaseR.string.core_device_type_version_format,
                    state.deviceTypeText,
                    state.appVersion.ifBlank { "--" }
                ),
                modifier = Modifier.weight(1.0f)
            )
            SettingShopDeviceCell(text = state.roleText, modifier = Modifier.weight(0.8f))
            SettingShopDeviceCell(text = state.ipText, modifier = Modifier.weight(1.2f))
            SettingShopDeviceUsageCell(state = state, modifier = Modifier.weight(0.9f))
            SettingShopDeviceActionCell(
                state = state,
                modifier = Modifier.weight(1.4f),
                enabled = enabled,
                onSetMaster = onSetMaster,
                onUnbind = onUnbind
            )
        }

        // Accent bar marking the device this app is running on.
        if (state.isCurrentDevice) {
            // Composed after the Row, the bar draws on top of it at the left edge, inside the 16
            // padding. It stays 44 tall whatever the row height.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .width(4.sdp())
                    .height(44.sdp())
                    .background(
                        color = BrandOrange,
                        shape = RoundedCornerShape(2.sdp())
                    )
            )
        }
    }
}

@Composable
private fun SettingShopDeviceActionCell(
    state: SettingShopDeviceUiState,
    modifier: Modifier = Modifier,
    enabled: Boolean,
    onSetMaster: (SettingShopDeviceUiState) -> Unit,
    onUnbind: (SettingShopDeviceUiState) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // While unbindPending is true the unbind button ignores taps, so a second request cannot
        // be fired for the same device before the first settles.
        val unbindEnabled = enabled && !state.unbindPending
        SettingShopDeviceActionButton(
            text = stringResource(SettingR.string.setting_device_unbind),
            enabled = unbindEnabled,
            isPrimary = true,
            onClick = { onUnbind(state) }
        )
        // Set-master appears only when showSetMaster is set and the device is not already host. It
        // can still be shown disabled when canSetMaster is false.
        if (state.showSetMaster && !state.isHost) {
            SettingShopDeviceActionButton(
                text = stringResource(R.string.core_common_make_primary),
                enabled = enabled && state.canSetMaster,
                isPrimary = false,
                onClick = { onSetMaster(state) }
            )
        }
    }
}

/**
 * Styles are picked by three when blocks that check the disabled case first, so enabled=false
 * gives the grey style even when isPrimary is true. An enabled primary button is white with a red
 * outline and red text, and a secondary one is filled orange with white text.
 */
@Composable
fun SettingShopDeviceActionButton(
    text: String,
    enabled: Boolean,
    isPrimary: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val background = when {
        !enabled -> Color(0xFFF3F4F6)
        isPrimary -> Color.White
        else -> BrandOrange
    }
    val content = when {
        !enabled -> Color(0xFF9CA3AF)
        isPrimary -> Color(0xFFD92D20)
        else -> Color.White
    }
    val borderColor = when {
        !enabled -> Color(0xFFE5E7EB)
        isPrimary -> Color(0xFFF5B8B2)
        else -> BrandOrange
    }

    val shape = RoundedCornerShape(8.sdp())
    // clip comes before background and border so the fill follows the rounded corners. clickable
    // comes after clip so the ripple stays inside them. The padding is applied after clickable, so
    // taps on the padded area also count. With enabled=false, clickable drops taps.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.sdpAtLeast(44f))
            .clip(shape)
            .background(background)
            .border(width = 1.sdp(), color = borderColor, shape = shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.sdp(), vertical = 10.sdp()),
        contentAlignment = Alignment.Center
    ) {
        // Portrait text comes from the window's auto-size helper through spAtLeast, while
        // landscape uses fixed 16.ssp text with a 20.ssp line height.
        val fontSize = if (isPortraitWindow()) {
            currentComposeAutoSize().spAtLeast(22f, 12f)
        } else {
            16.ssp()
        }
        val lineHeight = if (isPortraitWindow()) {
            currentComposeAutoSize().spAtLeast(30f, 16f)
        } else {
            20.ssp()
        }
        Text(
            text = text,
            color = content,
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = lineHeight
        )
    }
}

/**
 * Label and colour come from separate fields: usageText supplies the words, and inUse alone picks
 * green (true) or red (false) for both the pill and the text.
 */
@Composable
private fun SettingShopDeviceUsageCell(
    state: SettingShopDeviceUiState,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = state.usageText,
            modifier = Modifier
                .background(
                    color = if (state.inUse) Color(0xFFE8F8EF) else Color(0xFFFFF1F2),
                    shape = RoundedCornerShape(100.sdp())
                )
                .padding(horizontal = 14.sdp(), vertical = 7.sdp()),
            color = if (state.inUse) Color(0xFF15803D) else Color(0xFFB91C1C),
            fontSize = 18.ssp(),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Header cells (emphasized) are grey, SemiBold, one line, and start at 18.ssp. Data cells are
 * near-black, Medium, up to two lines, and start at 20.ssp. Both let CoreAutoSizeText shrink the
 * text down to 12.ssp.
 */
@Composable
private fun SettingShopDeviceCell(
    text: String,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false
) {
    CoreAutoSizeText(
        text = text,
        modifier = modifier,
        color = if (emphasized) Color(0xFF6B7280) else Color(0xFF111827),
        maxFontSize = if (emphasized) 18.ssp() else 20.ssp(),
        minFontSize = 12.ssp(),
        fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Medium,
        textAlign = TextAlign.Center,
        maxLines = if (emphasized) 1 else 2
    )
}

/**
 * Only the parameterless header card is previewed, and no device row is shown.
 */
@Preview
@Composable
private fun SettingShopDeviceListCardPreview() {
    OrderSystemTheme {
        SettingShopDeviceHeaderCard()
    }
}
