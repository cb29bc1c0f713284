/*
 * Provides the shared drop-down pieces: a white menu, a row that shades its background when
 * selected, and a chip-style selector built from both. The selector keeps no state of its own. The
 * caller owns the selected key and whether the menu is open, and the selector only reports taps
 * through onExpandedChange, onDismiss and onSelected. On each recomposition the selected key is
 * matched against items through keyOf, and that one match decides both the chip text and which
 * rows are highlighted.
 */
package com.selvero.xyxpos.core.ui.widght

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * Text colours for menu rows; the selector picks one per row depending on whether that row's key
 * equals the selected key.
 */
object CoreDropdownMenuDefaults {
    val SelectedTextColor = Color(0xFFFF5C00)
    val TextColor = Color(0xFF19191C)

    fun textColor(selected: Boolean): Color = if (selected) SelectedTextColor else TextColor
}

/**
 * White rounded drop-down menu.
 */
@Composable
fun CoreDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The white background is chained onto the caller's modifier rather than replacing it, so
    // sizing such as the selector's minimum width still applies.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier.background(Color.White),
        offset = offset,
        content = content,
    )
}

/**
 * Menu row; a selected row is tinted orange.
 */
@Composable
fun CoreDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    selected: Boolean = false,
    enabled: Boolean = true,
) {
    // Selection changes only the row background here. The selector also passes a text colour from
    // CoreDropdownMenuDefaults, so both must change together to alter the selected look.
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        enabled = enabled,
        modifier = if (selected) Modifier.background(Color(0xFFFFF1E8)) else Modifier,
    )
}

/**
 * A chip showing [title] (or the selected item's label) that opens a menu of [items].
 * [onExpandedChange] is called when the chip is tapped.
 */
@Composable
fun <T, K> CoreDropdownSelector(
    items: List<T>,
    selected: K?,
    expanded: Boolean,
    title: String,
    keyOf: (T) -> K,
    labelOf: (T) -> String,
    onExpandedChange: () -> Unit,
    onDismiss: () -> Unit,
    onSelected: (T) -> Unit,
    width: Dp = Dp.Unspecified,
    menuMinWidth: Dp = 0.dp,
    menuItemHeight: Dp = Dp.Unspecified,
    menuItemSpace: Dp = 0.dp,
    titleFontSize: TextUnit = TextUnit.Unspecified,
    menuItemFontSize: TextUnit = TextUnit.Unspecified,
    itemEnabled: (T) -> Boolean = { true },
    textStyle: TextStyle = TextStyle.Default,
) {
    // A null selected never matches. Otherwise the first item whose key equals selected wins, so
    // with keys [1, 2, 2] and selected 2 the item at index 1 is used.
    val selectedItem = items.firstOrNull { selected != null && keyOf(it) == selected }
    // Falls back to title when nothing matches, including a selected key that is not in items.
    val chipTitle = selectedItem?.let(labelOf) ?: title
    Box {
        // The background and click area are applied before the padding, so the whole rounded chip,
        // padding included, is tappable. The width is fixed only when given; otherwise the chip
        // wraps its text.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .then(if (width != Dp.Unspecified) Modifier.width(width) else Modifier)
                .background(Color.White, RoundedCornerShape(12.sdp()))
                .clickable(onClick = onExpandedChange)
                .padding(horizontal = 16.sdp(), vertical = 10.sdp()),
        ) {
            // A weight with fill = false lets a long title shrink and ellipsize to leave room for
            // the arrow, without stretching a short title.
            Text(
                text = chipTitle,
                style = textStyle,
                fontSize = if (titleFontSize != TextUnit.Unspecified) titleFontSize else 22.ssp(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false),
            )
            Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
        }
        // Tapping an item calls only onSelected, not onDismiss, so the caller must close the menu
        // itself after a choice.
        CoreDropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismiss,
            modifier = Modifier.widthIn(min = menuMinWidth),
        ) {
            // Spacers go only between rows: three items with an 8-unit menuItemSpace give two
            // 8-unit gaps.
            items.forEachIndexed { index, item ->
                if (index > 0 && menuItemSpace > 0.dp) Spacer(Modifier.height(menuItemSpace))
                val isSelected = selected != null && keyOf(item) == selected
                // heightIn sets only a minimum, so short rows grow to menuItemHeight while taller
                // content is not cut.
                Box(modifier = if (menuItemHeight != Dp.Unspecified) Modifier.heightIn(min = menuItemHeight) else Modifier) {
                    // A disabled item still renders and still gets the selected highlight when its
                    // key matches; itemEnabled only blocks its click.
                    CoreDropdownMenuItem(
                        text = {
                            Text(
                                text = labelOf(item),
                                style = textStyle,
                                color = CoreDropdownMenuDefaults.textColor(isSelected),
                                fontSize = if (menuItemFontSize != TextUnit.Unspecified) menuItemFontSize else 22.ssp(),
                            )
                        },
                        onClick = { onSelected(item) },
                        selected = isSelected,
                        enabled = itemEnabled(item),
                    )
                }
            }
        }
    }
}
