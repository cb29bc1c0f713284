/*
 * Draws one clickable row of the settings navigation list, with an icon and a title taken from a
 * SettingNavigationItemUiState. The caller owns the selection state and the click handling: the
 * row only reads `selected` and passes taps to onClick. Two inputs, whether the window is portrait
 * and whether the item is selected, choose the fill, content color, border and minimum height.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.bean.SettingNavigationItemUiState
import com.selvero.xyxpos.setting.bean.SettingSection

@Composable
fun SettingNavigationItem(
    item: SettingNavigationItemUiState,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Read once, so every styling choice below uses the same orientation result.
    val portraitWindow = isPortraitWindow()
    val shape = RoundedCornerShape(sdp(8))
    // In portrait every row gets a filled card, selected or not. In landscape unselected rows stay
    // transparent, so only the selected row has a background.
    val containerColor = when {
        portraitWindow && selected -> Color(0xFFC2410C)
        portraitWindow -> Color.White
        selected -> Color(0xFFFFF0E5)
        else -> Color.Transparent
    }
    // The portrait branches come first, so `selected` on its own only applies in landscape.
    val contentColor = when {
        portraitWindow && selected -> Color.White
        portraitWindow -> Color(0xFF344054)
        selected -> Color(0xFFFF5C00)
        else -> Color(0xCC364153)
    }

    val horizontalPadding = sdp(24)

    // Background and border cover the row's full bounds, and clickable comes before the horizontal
    // padding, so taps anywhere in the row, padding included, reach onClick.
    Row (
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(
                min = if (portraitWindow) {
                    // Portrait passes 83 with a minDp of 44 to the auto-size helper, while
                    // landscape scales 83 through sdp.
                    currentComposeAutoSize().dpAtLeast(value = 83f, minDp = 44f)
                } else {
                    sdp(83)
                },
            )
            .background(
                color = containerColor,
                shape = shape,
            )
            .then(
                if (portraitWindow) {
                    // A selected row's border uses the same color as its fill, so no separate
                    // outline shows. Unselected rows get a distinct outline color.
                    Modifier.border(
                        width = sdp(1),
                        color = if (selected) containerColor else Color(0xFFD0D5DD),
                        shape = shape,
                    )
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(sdp(16)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null contentDescription, accessibility services announce only the title text.
        Icon(
            painter = painterResource(id = item.iconRes),
            contentDescription = null,
            modifier = Modifier.size(sdp(32)),
            // In landscape the icon uses its own palette, separate from the title color
            tint = if (portraitWindow) {
                contentColor
            } else if (selected) {
                Color(0xFFFF5C00)
            } else {
                Color(0xFF667085)
            },
        )
        // weight(1f) gives the title all the width left after the icon and the 16 spacing. The
        // text is sized to fit that width.
        CoreAutoSizeText(
            text = item.title,
            modifier = Modifier.weight(1f),
            color = contentColor,
            maxFontSize = ssp(26),
            minFontSize = ssp(18),
            fontWeight = FontWeight.Medium,
        )
    }
}

@PreviewLightDark
@Composable
private fun SettingNavigationItemPreview() {
    // PreviewLightDark renders this selected sample in both light and dark modes.
    OrderSystemTheme {
        SettingNavigationItem(
            item = SettingNavigationItemUiState(
                section = SettingSection.GENERAL,
                title = "功能设置",
                iconRes = R.drawable.ic_nav_setting,
            ),
            selected = true,
            onClick = {},
        )
    }
}
