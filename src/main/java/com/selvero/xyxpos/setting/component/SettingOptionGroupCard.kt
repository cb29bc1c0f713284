/*
 * Draws one settings option group as a white rounded card holding a title, an optional grey
 * description and a grid of option chips. SettingOptionGroupCard works out how many columns to use
 * and passes that count to SettingOptionGrid. SettingOptionGrid lays out the options through
 * CoreEqualWidthSelectionGrid and renders each one as a SettingChipItem. The whole-card click and
 * the per-option click are separate optional callbacks, and a per-option click reports the
 * option's optionKey.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.setting.bean.SettingOptionGroupUiState
import com.selvero.xyxpos.setting.bean.SettingOptionKey
import com.selvero.xyxpos.setting.bean.SettingOptionUiState

/**
 * 业务层复用的选项卡片组件。
 *
 * 设计原则：
 * - 这里是业务层组件，只负责“一个卡片怎么摆”
 * - 每行最多放几个由 maxPerRow 决定；传入 maxWidth 时，还会按可用宽度收窄每行数量
 */
@Composable
fun SettingOptionGroupCard(
    group: SettingOptionGroupUiState,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    onOptionClick: ((SettingOptionKey) -> Unit)? = null,
    maxWidth: Dp? = null,
) {
    // The clickable modifier is added only when onClick is non-null, so a card without a callback
    // gets no click handling.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (onClick != null) {
                    Modifier.clickable(onClick = onClick)
                } else {
                    Modifier
                }
            ),
        shape = RoundedCornerShape(10.sdp),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = 40.sdp,
                vertical = 24.sdp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.sdp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = group.title,
                color = Color.Black,
                fontSize = 28.ssp,
                fontWeight = FontWeight.Medium,
            )
            // isNullOrBlank hides the description when it is null, empty or only whitespace, and
            // the smart cast lets it be passed to Text as a non-null String.
            if (!group.description.isNullOrBlank()) {
                Text(
                    text = group.description,
                    color = Color(0xFF9CA3AF),
                    fontSize = 20.ssp,
                )
            }
            val spacing = 16.sdp
            // Without maxWidth, group.maxPerRow goes to the grid unchanged, with no lower bound
            // applied.
            if (maxWidth == null) {
                SettingOptionGrid(
                    state = group,
                    maxPerRow = group.maxPerRow,
                    spacing = spacing,
                    onOptionClick = onOptionClick
                )
            } else {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    // Inside BoxWithConstraints, the bare name maxWidth still resolves to the
                    // parameter, which serves as the minimum item width, while this.maxWidth is
                    // the box's available width. Adding one spacing to the available width
                    // accounts for n items having only n-1 gaps. For example, an available width
                    // of 600 with an item width of 200 and a spacing of 16 gives 616/216 = 2.85,
                    // which truncates to 2 and is then capped by group.maxPerRow. A result of 0 is
                    // raised to 1.
                    val itemMinWidth = maxWidth
                    // 按可用宽度能放下的个数计算每行数量，并限制在 1..group.maxPerRow 之间
                    val maxPerRow =
                        ((this.maxWidth + spacing) / (itemMinWidth + spacing)).toInt()
                            .coerceIn(1, group.maxPerRow.coerceAtLeast(1))
                    SettingOptionGrid(
                        state = group,
                        maxPerRow = maxPerRow,
                        spacing = spacing,
                        onOptionClick = onOptionClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingOptionGrid(
    state: SettingOptionGroupUiState,
    maxPerRow: Int,
    spacing: Dp,
    onOptionClick: ((SettingOptionKey) -> Unit)?,
) {
    // Horizontal spacing comes from the caller, while vertical spacing is fixed at 16.sdp.
    // remember keyed on the callback and the option keeps the same onClick lambda across
    // recompositions until either one changes. When onOptionClick is null, the chip receives null.
    CoreEqualWidthSelectionGrid(
        items = state.options,
        columns = maxPerRow,
        horizontalSpacing = spacing,
        verticalSpacing = 16.sdp,
    ) { option: SettingOptionUiState, modifier: Modifier ->
        SettingChipItem(
            option = option,
            modifier = modifier,
            onClick = onOptionClick?.let { callback ->
                remember(callback, option) { { callback(option.optionKey) } }
            },
        )
    }
}

/**
 * The preview shows two options with the first one selected, and because maxWidth is not passed,
 * the grid uses maxPerRow = 2 directly.
 */
@Preview
@Composable
private fun SettingOptionGroupCardPreview() {
    OrderSystemTheme {
        SettingOptionGroupCard(
            group = SettingOptionGroupUiState(
                title = "当前促销活动",
                description = "当前仅支持 homepage 单选预览。",
                options = listOf(
                    SettingOptionUiState(SettingOptionKey.ORDER_SOURCE_ALL, "Activity", selected = true),
                    SettingOptionUiState(SettingOptionKey.ORDER_SOURCE_KIOSK, "Homepage"),
                ),
                maxPerRow = 2,
            ),
        )
    }
}
