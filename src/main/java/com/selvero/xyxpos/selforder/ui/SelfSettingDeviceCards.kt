/*
 * Draws three white-text-on-colour or white cards for a self-order device's settings screen, all
 * fed by one SelfSettingDeviceUiState: an overview card, a basic-info card and a store-data reset
 * card. The cards hold no state of their own. They read fields from the state and pass taps back
 * through the lambdas the caller supplies. Private helpers build the metric tiles, info rows and
 * status badge that the public cards reuse. A preview at the end shows all three cards stacked.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfSettingDeviceUiState

/**
 * Draws the orange gradient card: a header with the device name and a role badge, then two equal
 * metric tiles for type and serial number, then a full-width white pill that calls
 * onManageDevicesClick.
 */
@Composable
internal fun SelfSettingDeviceOverviewCard(
    state: SelfSettingDeviceUiState,
    onManageDevicesClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, then the local chain. clip comes before background
    // so the gradient takes the 18-sdp rounded corners. padding comes last so the content is inset
    // inside the gradient rather than outside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.sdp))
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFFF7A22),
                        Color(0xFFFF5C00),
                    ),
                ),
            )
            .padding(18.sdp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(14.sdp),
    ) {
        // The name column has weight 1f, so it takes whatever width is left after the badge is
        // measured at its natural size. A long displayName therefore wraps to at most two lines
        // instead of pushing the badge off the row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.self_current_device),
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 12.ssp,
                )
                Text(
                    text = state.displayName,
                    color = Color.White,
                    fontSize = 19.ssp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                )
            }
            SelfSettingStatusBadge(
                text = state.roleText,
                backgroundColor = Color.White.copy(alpha = 0.20f),
                textColor = Color.White,
            )
        }
        // Both tiles use weight 1f, so they split the row evenly after the 10-sdp gap. For
        // example, a 300-sdp row gives each tile (300 − 10) / 2 = 145 sdp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.sdp),
            verticalAlignment = Alignment.Top,
        ) {
            SelfSettingDeviceMetric(
                label = stringResource(R.string.self_device_type),
                value = state.deviceTypeText,
                modifier = Modifier.weight(1f),
            )
            SelfSettingDeviceMetric(
                label = stringResource(R.string.self_device_number),
                value = state.serialNumber,
                modifier = Modifier.weight(1f),
            )
        }
        // clickable sits after clip and background but before padding. This keeps the ripple
        // inside the 24-sdp rounded shape and makes the whole pill respond to taps, padding
        // included. heightIn keeps the pill at least 48 sdp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.sdp)
                .clip(RoundedCornerShape(24.sdp))
                .background(Color.White)
                .clickable(onClick = onManageDevicesClick)
                .padding(horizontal = 18.sdp, vertical = 9.sdp),
            contentAlignment = Alignment.Center,
        ) {
            CoreActionButtonText(
                text = stringResource(R.string.self_manage_store_devices),
                color = Color(0xFFFF5C00),
                fontSize = 14.ssp,
                minFontSize = 12.ssp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A translucent white tile with a small dimmed label over a bolder value. The value is capped at
 * two lines so a long serial number cannot grow the tile without limit.
 */
@Composable
private fun SelfSettingDeviceMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.sdp))
            .background(Color.White.copy(alpha = 0.14f))
            .padding(horizontal = 12.sdp, vertical = 10.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 11.ssp,
        )
        // Fixed 3-sdp gap between label and value, because this Column has no spacedBy
        // arrangement.
        Spacer(modifier = Modifier.height(3.sdp))
        Text(
            text = value,
            color = Color.White,
            fontSize = 13.ssp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
        )
    }
}

/**
 * A white card with a heading and three info rows: device type, device name and system-service
 * status. Whether the first two rows react to taps depends on state.bindingIdentityTrusted.
 */
@Composable
internal fun SelfSettingBusinessBasicCard(
    state: SelfSettingDeviceUiState,
    onDeviceTypeClick: () -> Unit,
    onDeviceNameClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once and used by both editable rows. When it is false, each row gets a null onClick, so
    // neither row gets a clickable modifier.
    val bindingIdentityTrusted = state.bindingIdentityTrusted
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.sdp))
            .background(Color.White),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.self_business_basic_info),
            color = Color(0xFF19191C),
            fontSize = 16.ssp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(
                start = 17.sdp,
                top = 16.sdp,
                end = 17.sdp,
                bottom = 8.sdp,
            ),
        )
        // showArrow is passed as true, so this row shows the arrow whether or not onClick is null.
        SelfSettingBasicInfoRow(
            label = stringResource(R.string.self_device_type),
            value = state.deviceTypeText,
            onClick = if (bindingIdentityTrusted) onDeviceTypeClick else null,
            showArrow = true,
        )
        // showArrow is left at its default (onClick != null), so the arrow appears here only when
        // the row is tappable.
        SelfSettingBasicInfoRow(
            label = stringResource(R.string.self_device_name),
            value = state.displayName,
            onClick = if (bindingIdentityTrusted) onDeviceNameClick else null,
        )
        // A three-way when over the nullable Boolean: true maps to the online text, false to
        // offline, and null to the shared not-configured text. The same value is passed as online,
        // which also drives the status dot.
        SelfSettingBasicInfoRow(
            label = stringResource(R.string.self_system_service),
            value = stringResource(
                when (state.online) {
                    true -> R.string.self_online
                    false -> R.string.self_offline
                    null -> CoreR.string.core_common_not_configured
                },
            ),
            online = state.online,
        )
    }
}

/**
 * One label/value line. The default for showArrow is computed from onClick, which is declared
 * before it, so callers that only pass a click handler get an arrow automatically.
 */
@Composable
private fun SelfSettingBasicInfoRow(
    label: String,
    value: String,
    online: Boolean? = null,
    onClick: (() -> Unit)? = null,
    showArrow: Boolean = onClick != null,
) {
    // The conditional then adds clickable only when onClick is non-null, and adds it before
    // heightIn and padding. That way the full 54-sdp-minimum row, padding included, is the tap
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                },
            )
            .heightIn(min = 54.sdp)
            .padding(horizontal = 17.sdp, vertical = 10.sdp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label and value group share the row in a 0.9 : 1.4 ratio. The label gets about 0.9 /
        // 2.3 ≈ 39% of the width and the value side about 61%.
        Text(
            text = label,
            color = Color(0xFF5F6368),
            fontSize = 13.ssp,
            modifier = Modifier.weight(0.9f),
        )
        Row(
            modifier = Modifier.weight(1.4f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.End,
        ) {
            // The dot is drawn only for a non-null online: green when true, red when false. For
            // null, no dot or spacer is drawn, and the text alone carries the not-configured
            // wording.
            if (online != null) {
                Box(
                    modifier = Modifier
                        .width(8.sdp)
                        .height(8.sdp)
                        .clip(RoundedCornerShape(4.sdp))
                        .background(if (online) Color(0xFF22A06B) else Color(0xFFD92D20)),
                )
                Spacer(modifier = Modifier.width(7.sdp))
            }
            // fill = online == null: with no dot, the text fills its weighted share and
            // TextAlign.End pushes it right. With a dot, the text is not forced to fill, so dot
            // and text can pack together at the end under Arrangement.End.
            Text(
                text = value,
                color = Color(0xFF19191C),
                fontSize = 13.ssp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.End,
                maxLines = 2,
                modifier = Modifier.weight(1f, fill = online == null),
            )
            // The spacer and icon are added together, so the 8-sdp gap appears only when the arrow
            // does.
            if (showArrow) {
                Spacer(modifier = Modifier.width(8.sdp))
                Icon(
                    painter = painterResource(R.drawable.ic_self_setting_next),
                    contentDescription = null,
                    tint = Color.Unspecified,
                    modifier = Modifier.size(18.sdp),
                )
            }
        }
    }
}

/**
 * A white card with a red title, a grey explanation and a pale-red pill that calls onClick. The
 * title and the pill label use the same string resource.
 */
@Composable
internal fun SelfSettingDataResetCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.sdp))
            .background(Color.White)
            .padding(17.sdp),
        verticalArrangement = Arrangement.spacedBy(9.sdp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.self_reset_store_data),
            color = Color(0xFFD92D20),
            fontSize = 15.ssp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.self_reset_store_data_description),
            color = Color(0xFF828487),
            fontSize = 12.ssp,
            lineHeight = 18.ssp,
        )
        // Uses the same modifier order as the overview card's button: clip, then background, then
        // clickable, then padding. This gives a rounded ripple and a tap area that includes the
        // padding.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.sdp)
                .clip(RoundedCornerShape(24.sdp))
                .background(Color(0xFFFFECE8))
                .clickable(onClick = onClick)
                .padding(horizontal = 18.sdp, vertical = 9.sdp),
            contentAlignment = Alignment.Center,
        ) {
            CoreActionButtonText(
                text = stringResource(R.string.self_reset_store_data),
                color = Color(0xFFD92D20),
                fontSize = 14.ssp,
                minFontSize = 12.ssp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A pill-shaped label whose colours come from the caller. The padding is applied after background,
 * so the coloured area surrounds the text with a 10 × 5 sdp inset.
 */
@Composable
private fun SelfSettingStatusBadge(
    text: String,
    backgroundColor: Color,
    textColor: Color,
) {
    Text(
        text = text,
        color = textColor,
        fontSize = 11.ssp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .clip(RoundedCornerShape(14.sdp))
            .background(backgroundColor)
            .padding(horizontal = 10.sdp, vertical = 5.sdp),
    )
}

/**
 * Renders all three cards on a light grey background, using fixed sample states and no-op lambdas.
 */
@Preview(device = Devices.PIXEL_7, showBackground = true)
@Composable
private fun SelfSettingDeviceCardsPreview() {
    OrderSystemTheme(430f) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFF5F5F5))
                .padding(18.sdp),
            verticalArrangement = Arrangement.spacedBy(14.sdp),
        ) {
            // online is null here, but the overview card never reads online, so this value does
            // not affect what is drawn.
            SelfSettingDeviceOverviewCard(
                state = SelfSettingDeviceUiState(
                    displayName = "一号门店自助机01",
                    serialNumber = "AISELF001",
                    deviceTypeCode = "SELF_SERVICE",
                    deviceTypeText = "自助点餐机",
                    roleText = "自助点餐",
                    online = null,
                    isHost = false,
                    bindingIdentityTrusted = true,
                ),
                onManageDevicesClick = {},
            )
            // online = true, so the preview shows the green dot and the online text in the
            // system-service row. bindingIdentityTrusted = true makes the type and name rows
            // tappable.
            SelfSettingBusinessBasicCard(
                state = SelfSettingDeviceUiState(
                    displayName = "一号门店自助机01",
                    serialNumber = "AISELF001",
                    deviceTypeCode = "SELF_SERVICE",
                    deviceTypeText = "自助点餐机",
                    roleText = "自助点餐",
                    online = true,
                    isHost = false,
                    bindingIdentityTrusted = true,
                ),
                onDeviceTypeClick = {},
                onDeviceNameClick = {},
            )
            SelfSettingDataResetCard(onClick = {})
        }
    }
}
