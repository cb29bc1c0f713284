/*
 * Draws a settings card that pairs a title and optional subtitle with a single-choice segmented
 * control. The public composable picks a stacked or side-by-side layout from the window
 * orientation, then passes the same data to two private helpers: RowTitleBox for the text and
 * OptionButtonsBox for the option cells. The card keeps no selection state of its own. Each cell
 * asks the caller's selected callback whether it is chosen, and taps go back through onSelect, so
 * the caller must update its own state for the highlight to move.
 */
package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionText

/**
 * Generic over the option type. The label lambda is composable, so it can read resources while it
 * renders. The enabled flag applies to every option at once; there is no per-option disabling.
 */
@Composable
fun <T> SettingAppearanceOptionRow(
    title: String,
    subtitle: String?,
    options: List<T>,
    label: @Composable (T) -> String,
    selected: (T) -> Boolean,
    enabled: Boolean = true,
    onSelect: (T) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(sdp(10)),
        color = Color.White,
    ) {
        // Portrait stacks the title above the options; landscape puts them side by side.
        if (isPortraitWindow()) {
            Column(
                modifier = Modifier.padding(horizontal = sdp(32), vertical = sdp(20)),
                verticalArrangement = Arrangement.spacedBy(sdp(16)),
                horizontalAlignment = Alignment.Start,
            ) {
                RowTitleBox(
                    title = title,
                    subtitle = subtitle,
                    modifier = Modifier.fillMaxWidth(),
                )
                OptionButtonsBox(
                    options = options,
                    label = label,
                    selected = selected,
                    enabled = enabled,
                    onSelect = onSelect,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // In landscape the title takes all width left over through weight(1f), while the
            // option group has a fixed sdp(368) width. Adding options therefore narrows each cell
            // instead of widening the card.
            Row(
                modifier = Modifier
                    .padding(horizontal = sdp(40), vertical = sdp(20))
                    .heightIn(min = sdp(80)),
                horizontalArrangement = Arrangement.spacedBy(sdp(24)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RowTitleBox(
                    title = title,
                    subtitle = subtitle,
                    modifier = Modifier.weight(1f),
                )
                OptionButtonsBox(
                    options = options,
                    label = label,
                    selected = selected,
                    enabled = enabled,
                    onSelect = onSelect,
                    modifier = Modifier.width(sdp(368)),
                )
            }
        }
    }
}

@Composable
private fun <T> OptionButtonsBox(
    options: List<T>,
    label: @Composable (T) -> String,
    selected: (T) -> Boolean,
    enabled: Boolean,
    onSelect: (T) -> Unit,
    modifier: Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(sdp(8)),
        color = Color(0xFFF4F4F5),
    ) {
        // Setting columns to options.size puts every option in one row. With zero spacing the
        // cells touch, so only the orange background marks the choice. For example, three options
        // give three cells side by side in the padded grey track.
        CoreEqualWidthSelectionGrid(
            items = options,
            columns = options.size,
            horizontalSpacing = sdp(0),
            verticalSpacing = sdp(0),
            modifier = Modifier.padding(sdp(4)),
        ) { option, itemModifier ->
            val isSelected = selected(option)
            // Modifier order matters here. The background and selectable come before the padding,
            // so the coloured shape and the touch target cover the whole cell, and the padding
            // only insets the label. Tapping the option that is already selected still calls
            // onSelect.
            Box(
                modifier = itemModifier
                    .heightIn(min = sdpAtLeast(52, 44f))
                    .background(
                        color = if (isSelected) Color(0xFFFF5C00) else Color.Transparent,
                        shape = RoundedCornerShape(sdp(6)),
                    )
                    .selectable(
                        selected = isSelected,
                        enabled = enabled,
                        role = Role.RadioButton,
                        onClick = { onSelect(option) },
                    )
                    .padding(horizontal = sdp(8), vertical = sdp(8)),
                contentAlignment = Alignment.Center,
            ) {
                CoreEqualWidthSelectionText(
                    text = label(option),
                    color = if (isSelected) Color.White else Color(0xFF333333),
                    fontSize = ssp(24),
                )
            }
        }
    }
}

@Composable
private fun RowTitleBox(
    title: String,
    subtitle: String?,
    modifier: Modifier,
) {
    androidx.compose.foundation.layout.Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(sdp(6)),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = Color(0xFF16171A),
            fontSize = ssp(28),
            fontWeight = FontWeight.Medium,
        )
        // A null or blank subtitle is left out entirely, so the spacedBy gap is not added under
        // the title. The check also smart-casts subtitle to String for the Text call.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                color = Color(0xFF687382),
                fontSize = ssp(20),
            )
        }
    }
}
