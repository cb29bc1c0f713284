/*
 * Renders one row of a wheel-style number column. It reads the integer at the given list index and
 * draws it centred in a fixed-height clickable box. The text is dark and bold when the value
 * equals selectedValue, and grey and normal otherwise. Tapping the row passes that row's value to
 * onSelect.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

private class WheelColumnItemContent(
    private val items: List<Int>,
    private val selectedValue: Int,
    private val onSelect: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or this lookup throws.
        val value = items[index]
        // Selection compares values, not indexes, so any duplicate values in items would all show
        // as selected.
        val isSelected = value == selectedValue
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.sdp())
                .clickable { onSelect(value) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = value.toString(),
                color = Color(if (isSelected) 0xFF19191CL else 0xFF8A8A8AL),
                fontSize = 24.ssp(),
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
            )
        }
    }
}
