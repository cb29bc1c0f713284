/*
 * Renders one wheel row as a full-width, fixed-height clickable box whose centered text shows the
 * formatted value, highlighted when it equals selectedValue. Tapping a row calls onSelect with
 * that row's value directly, without going through any scroll position.
 */
package com.selvero.xyxpos.pos.orderlist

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

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

internal class WheelItemContent(
    private val items: List<Int>,
    private val selectedValue: Int,
    private val onSelect: (Int) -> Unit,
    private val valueFormatter: (Int) -> String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        // Selection compares values, not indices, so duplicate values in items would all render as
        // selected.
        val selected = value == selectedValue
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(78.sdp())
                .clickable { onSelect(value) },
            contentAlignment = Alignment.Center,
        ) {
            // Selected rows get the orange colour, larger size and bold weight; other rows use
            // grey, smaller, normal text.
            Text(
                text = valueFormatter(value),
                color = if (selected) Color(0xFFFF5C00) else Color(0xFF8A8F99),
                fontSize = if (selected) 34.ssp() else 27.ssp(),
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
        }
    }
}
