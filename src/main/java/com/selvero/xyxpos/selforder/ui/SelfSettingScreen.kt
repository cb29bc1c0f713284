/*
 * Renders the self-order settings page as one vertical column: a bold title, a scrolling list that
 * takes all remaining height, and a fixed exit button at the bottom. The list has three sections.
 * Device overview and business cards appear only when a device state is present, one row appears
 * per settings item, and a data-reset card appears only when the flag allows it. The screen keeps
 * no state of its own and passes every tap out through its callbacks. Each item row gets its icon
 * from the item's type through resolveIcon.
 */
package com.selvero.xyxpos.selforder.ui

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.R as CoreUiR
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState
import com.selvero.xyxpos.selforder.bean.SelfSettingItemType
import com.selvero.xyxpos.selforder.bean.SelfSettingItemUiState

/**
 * Stateless entry point. When state is null, both device cards and their spacers are dropped, so
 * the list starts directly with the item rows. Item rows keep the order of the items list.
 */
@Composable
fun SelfSettingScreen(
    items: List<SelfSettingItemUiState>,
    state: SelfSettingDeviceUiState?,
    showDataReset: Boolean,
    onBackClick: () -> Unit,
    onItemClick: (SelfSettingItemUiState) -> Unit,
    onManageDevicesClick: () -> Unit,
    onDeviceTypeClick: () -> Unit,
    onDeviceNameClick: () -> Unit,
    onResetStoreDataClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFFFFF7EC))
            .padding(top = 26.sdp, bottom = 26.sdp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = stringResource(CoreBaseR.string.core_base_settings),
            color = Color(0xFF19191C),
            fontSize = 20.ssp,
            fontWeight = FontWeight.Bold
        )

        Spacer(modifier = Modifier.height(22.sdp))

        // weight(1f) gives the list only the height left after the title, spacers and exit button,
        // so the button stays on screen and the list scrolls instead. Padding comes before clip,
        // so the rounded corners apply to the inset area and cut off rows as they scroll past the
        // edges.
        LazyColumn(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(horizontal = 13.sdp)
            .clip(RoundedCornerShape(16.sdp))) {
            // Inside this branch state is smart-cast to non-null, which lets both cards take it
            // directly.
            if (state != null) {
                // Fixed string keys let Compose keep these cards' identity apart from the item
                // rows, whose keys are item type names.
                item(key = "self_setting_device_overview") {
                    SelfSettingDeviceOverviewCard(
                        state = state,
                        onManageDevicesClick = onManageDevicesClick
                    )
                }
                item(key = "self_setting_device_overview_spacer") {
                    Spacer(modifier = Modifier.height(12.sdp))
                }
                item(key = "self_setting_business_basic") {
                    SelfSettingBusinessBasicCard(
                        state = state,
                        onDeviceTypeClick = onDeviceTypeClick,
                        onDeviceNameClick = onDeviceNameClick
                    )
                }
                item(key = "self_setting_business_basic_spacer") {
                    Spacer(modifier = Modifier.height(12.sdp))
                }
            }
            // Keys come from each item's type name, and LazyColumn needs keys to be unique. Each
            // SelfSettingItemType may therefore appear at most once in items. The single
            // contentType lets composed rows be reused for any item.
            items(
                count = items.size,
                key = { index -> items[index].type.name },
                contentType = { "self_setting_item" }
            ) { index ->
                val item = items[index]
                // The icon is resolved per row from the item type, so the caller supplies only the
                // state and never a drawable.
                val iconRes = item.resolveIcon()
                SelfSettingRow(
                    state = item,
                    iconRes = iconRes,
                    onClick = { onItemClick(item) }
                )
            }
            // The reset card always comes after every item row, with its own 12-unit gap above it.
            if (showDataReset) {
                item(key = "self_setting_data_reset_spacer") {
                    Spacer(modifier = Modifier.height(12.sdp))
                }
                item(key = "self_setting_data_reset") {
                    SelfSettingDataResetCard(
                        onClick = onResetStoreDataClick
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(20.sdp))
        // Modifier order matters here. The outer 52-unit horizontal padding acts as a margin, then
        // clip, background and clickable all share the pill shape, so taps and ripple stay inside
        // it. The last padding insets the label within the pill.
        Box(
            modifier = Modifier
                .padding(horizontal = 52.sdp)
                .fillMaxWidth()
                .heightIn(min = 44.sdp)
                .clip(RoundedCornerShape(31.sdp))
                .background(Color(0xFFFF5C00))
                .clickable(onClick = onBackClick)
                .padding(horizontal = 17.sdp, vertical = 8.sdp),
            contentAlignment = Alignment.Center
        ) {
            CoreActionButtonText(
                text = stringResource(CoreUiR.string.core_common_exit),
                color = Color.White,
                fontSize = 13.ssp,
                minFontSize = 11.ssp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
private fun SelfSettingRow(
    state: SelfSettingItemUiState,
    iconRes: Int,
    onClick: () -> Unit
) {
    // The 6-unit bottom padding is applied before clip and background, so it shows as a gap
    // between the white cards rather than inside them. clickable comes after background, so the
    // whole white card, including its inner padding, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 6.sdp)
            .clip(RoundedCornerShape(12.sdp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .heightIn(min = 44.sdp)
            .padding(start = 17.sdp, end = 43.sdp, top = 5.sdp, bottom = 5.sdp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Color.Unspecified draws the drawable in its own colours. The description is null because
        // the title text beside it already names the row.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(22.sdp),
            tint = Color.Unspecified
        )
        // weight(1f) lets the title fill the space between the two icons, which pushes the arrow
        // to the row's end.
        Text(
            text = state.title,
            modifier = Modifier
                .weight(1f)
                .padding(start = 11.sdp),
            color = Color(0xFF19191C),
            fontSize = 13.ssp,
            fontWeight = FontWeight.Medium
        )
        Icon(
            painter = painterResource(R.drawable.ic_self_setting_next),
            contentDescription = null,
            modifier = Modifier.size(22.sdp),
            tint = Color.Unspecified
        )
    }
}

@Composable
private fun SelfSettingScreenPreview() {
    OrderSystemTheme(430f) {
    }
}

/**
 * The when is used as a value and has no else branch, so the compiler requires every
 * SelfSettingItemType constant to be listed. Adding a constant breaks the build until it gets a
 * drawable here.
 */
private fun SelfSettingItemUiState.resolveIcon(): Int {
    return when (type) {
        SelfSettingItemType.LANGUAGE -> R.drawable.ic_self_setting_language
        SelfSettingItemType.DMS -> R.drawable.ic_self_setting_dms
        SelfSettingItemType.NETWORK -> R.drawable.ic_self_setting_wifi
        SelfSettingItemType.BLUETOOTH -> R.drawable.ic_self_setting_blue_tooth
        SelfSettingItemType.VERSION -> R.drawable.ic_self_setting_version
        SelfSettingItemType.TARIFF_CONFIG -> R.drawable.ic_self_setting_tariff
        SelfSettingItemType.PRINTER -> R.drawable.ic_self_setting_printer
        SelfSettingItemType.BRIGHTNESS -> R.drawable.ic_self_setting_bright
        SelfSettingItemType.TIME -> R.drawable.ic_self_setting_time
        SelfSettingItemType.VOLUME -> R.drawable.ic_self_setting_voice
        SelfSettingItemType.AUTO_CLOSE_TIME -> R.drawable.ic_self_setting_auto_close
        SelfSettingItemType.HUMAN_SENSOR -> R.drawable.ic_self_setting_human_sense
        SelfSettingItemType.SCREEN_WAKE -> R.drawable.ic_self_setting_screen_wake
        SelfSettingItemType.REBOOT -> R.drawable.ic_self_setting_reboot
    }
}
