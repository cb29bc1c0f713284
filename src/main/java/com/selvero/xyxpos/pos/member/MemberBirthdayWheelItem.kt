/*
 * Draws one full-width, fixed-height row of a number wheel inside a lazy list, showing the integer
 * at the given index. Tapping the row passes that integer to onSelect. The row equal to
 * selectedValue is drawn bold and dark, and every other row is normal weight and grey, so the
 * highlight comes from the caller's state rather than from the scroll position.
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
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp

private class MemberBirthdayWheelItem(
    private val items: List<Int>,
    private val selectedValue: Int,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        // The match is by value, so if items holds the same number twice, both rows are
        // highlighted.
        val isSelected = value == selectedValue
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(sdp(58))
                .clickable { onSelect(value) },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = value.toString(),
                color = if (isSelected) Color(0xFF19191C) else Color(0xFF8A8A8A),
                fontSize = ssp(26),
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
