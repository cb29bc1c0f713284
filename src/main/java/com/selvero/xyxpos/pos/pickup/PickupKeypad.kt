/*
 * Draws a stateless three-column keypad of twelve keys: 1 to 9, "00", "0" and an erase key. Each
 * tap builds the complete new string from the current input and passes it to onInput. The caller
 * must feed that value back as input, or the next tap starts from the old text. The compact flag
 * only tightens the spacing between cells.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.selection.CoreEqualWidthSelectionGrid
import com.selvero.xyxpos.pos.R

/**
 * 取餐键盘：三列数字键，最后一键为"退格"。
 *
 * [onInput] 接收替换后的完整字符串（而非 Char 增量），输入长度上限为 16。
 */
@Composable
fun PickupKeypad(
    input: String,
    onInput: (String) -> Unit,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    // The label is read here because stringResource is composable, and the semantics lambda below
    // cannot call it.
    val backspace = stringResource(R.string.pos_backspace)
    CoreEqualWidthSelectionGrid(
        items = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "00", "0", "erase"),
        columns = 3,
        modifier = modifier,
        horizontalSpacing = sdp(if (!compact) 20 else 16),
        verticalSpacing = sdp(if (!compact) 25 else 8),
    ) { key, cell ->
        val erase = key == "erase"
        // Clip and background use the same rounded shape, and the clickable added later is clipped
        // to it, so the tap area and ripple stay inside the rounded cell.
        val cellModifier = cell
            .heightIn(min = sdpAtLeast(88, 44f))
            .clip(RoundedCornerShape(sdp(45)))
            .background(if (erase) Color(0xFFFFF1EF) else Color(0xFFF8F9FD), RoundedCornerShape(sdp(45)))
        // Only the erase key gets a content description, since its icon passes null; digit keys
        // are announced through their Text.
        val semantics = if (erase) Modifier.semantics { contentDescription = backspace } else Modifier
        // Erase uses dropLast(1), which does nothing on an empty string. Other keys append their
        // text and then take(16). For example, 15 characters plus "00" gives 17 characters, cut
        // back to 16, so only one zero is kept. Once the input holds 16 characters, digit taps
        // change nothing.
        Box(
            modifier = cellModifier
                .then(semantics)
                    .clickable { onInput(if (erase) input.dropLast(1) else (input + key).take(16)) }
                    .padding(vertical = sdp(12)),
                contentAlignment = Alignment.Center,
            ) {
                if (erase) {
                    // A tint of Color.Unspecified keeps the drawable's own colors instead of
                    // applying the content color.
                    Icon(
                        painterResource(CoreR.drawable.pickup_backspace),
                        contentDescription = null,
                        modifier = Modifier.size(sdp(36)),
                        tint = Color.Unspecified,
                    )
                } else {
                    // The key string itself is the label, so "00" shows as a single two-character
                    // key.
                    Text(
                        key,
                        color = Color(0xFF19191C),
                        fontSize = ssp(34),
                        fontWeight = FontWeight.Medium,
                        lineHeight = ssp(51),
                    )
                }
            }
    }
}
