/*
 * Renders two settings controls for the pickup screen: an enabled/disabled choice pair and a
 * language dropdown. Both report choices only through their callbacks and show whatever value the
 * caller passes in, so the caller must store the new value and recompose. In both, a null
 * textStyle selects the sdpAtLeast minimum height and rounded-corner shape, while a supplied style
 * switches to sdp heights, circle shapes and that style. A null value is a valid input in both: no
 * option is highlighted in the choice pair, and the dropdown shows the "mixed" label.
 */
package com.selvero.xyxpos.core.ui.pickup

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenu
import com.selvero.xyxpos.core.ui.widght.CoreDropdownMenuItem

/**
 * 取餐屏启用状态选择组件。
 */
@Composable
fun PickupEnableChoices(
    value: Boolean?,
    onEnabled: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle? = null
) {
    // The grid always holds exactly true then false, one per column. A tile is highlighted with
    // the orange 2-unit border only when it equals value, so a null value highlights neither tile.
    CoreEqualWidthSelectionGrid(
        items = listOf(true, false),
        columns = 2,
        modifier = modifier,
        horizontalSpacing = sdp(16),
    ) { item, itemModifier ->
        Surface(
            modifier = itemModifier.heightIn(min = if (textStyle == null) sdpAtLeast(60, 44f) else sdp(60)),
            shape = if (textStyle == null) RoundedCornerShape(sdp(30)) else CircleShape,
            color = Color.White,
            border = BorderStroke(
                width = sdp(if (item == value) 2 else 1),
                color = if (item == value) pickupOrange else Color(0xFFE4E4E4),
            )
        ) {
            // The click handler is on this inner Box rather than the Surface. With enabled false,
            // taps do nothing, but the tiles look the same.
            Box(
                modifier = Modifier
                    .clickable(enabled = enabled) { onEnabled(item) }
                    .padding(
                        horizontal = sdp(16),
                        vertical = if (textStyle == null) sdp(10) else sdp(6),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // True maps to the pickup-enabled string and false to the shared disabled string.
                // Font weight is forced to Medium only when a custom textStyle is given; otherwise
                // the default style's weight applies.
                CoreEqualWidthSelectionText(
                    text = stringResource(if (item) R.string.pickup_enabled else R.string.core_common_disabled),
                    color = if (item == value) pickupOrange else Color(0xFF19191C),
                    fontSize = ssp(24),
                    fontWeight = if (textStyle == null) null else FontWeight.Medium,
                    style = textStyle ?: TextStyle.Default,
                )
            }
        }
    }
}

/**
 * 语言绑定下拉选择组件，统一使用核心语言列表。
 */
@Composable
fun PickupLanguageSelector(
    language: String?,
    onLanguage: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle? = null
) {
    // This menu-open flag is local to the composable and is remembered across recompositions. The
    // caller never sees it.
    var open by remember { mutableStateOf(false) }

    // The outer Box holds both the field and the dropdown menu, with the menu placed after the
    // field.
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = if (textStyle == null) sdpAtLeast(64, 44f) else sdp(64)),
            shape = if (textStyle == null) RoundedCornerShape(sdp(32)) else CircleShape,
            color = Color.White,
            border = BorderStroke(sdp(1), Color(0xFFE4E4E4)),
        ) {
            Row(
                modifier = Modifier
                    .clickable(enabled = enabled) { open = true }
                    .padding(horizontal = sdp(28), vertical = sdp(12)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // There are three cases. A null language shows the "mixed" label. A name matching
                // an AppLanguage entry shows that language's native label. Any other name, for
                // example "XX", falls back to the ENGLISH label rather than failing.
                Text(
                    text = language?.let { currentLanguage ->
                        stringResource(
                            (AppLanguage.entries.firstOrNull { it.name == currentLanguage } ?: AppLanguage.ENGLISH).nativeLabelResId
                        )
                    } ?: stringResource(R.string.pickup_mixed),
                    modifier = Modifier.weight(1f),
                    color = Color(0xFF19191C),
                    fontSize = ssp(24),
                    lineHeight = ssp(36),
                    style = textStyle ?: LocalTextStyle.current,
                )
                // The dropdown icon is decorative, with no content description, and is drawn with
                // its own colours because the tint is Unspecified.
                Icon(
                    painter = painterResource(R.drawable.pickup_dropdown),
                    contentDescription = null,
                    modifier = Modifier.size(sdp(24)),
                    tint = Color.Unspecified,
                )
            }
        }
        // The menu opens only while open and enabled are both true. Passing enabled = false hides
        // the menu even if the open flag is still set.
        CoreDropdownMenu(
            expanded = open && enabled,
            onDismissRequest = { open = false },
        ) {
            // Only supportedLanguages are offered, and each item is keyed by its enum name.
            // Choosing an item sends that name to onLanguage, then closes the menu. An item is
            // marked selected only when its name equals language exactly.
            AppLanguage.supportedLanguages.forEach { appLanguage ->
                CoreDropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(appLanguage.nativeLabelResId),
                            color = Color.Unspecified,
                            fontSize = ssp(24),
                            lineHeight = ssp(36),
                            style = textStyle ?: LocalTextStyle.current,
                        )
                    },
                    onClick = {
                        onLanguage(appLanguage.name)
                        open = false
                    },
                    selected = appLanguage.name == language,
                )
            }
        }
    }
}
