/*
 * Draws a rounded two-button toggle for choosing the order's dining type, with take-out on the
 * left and dine-in on the right. The selector keeps no state of its own: the caller passes the
 * current type and receives the tapped type through the callback. Each button compares its fixed
 * type with that value to pick an orange fill and white icon, or no fill and a grey icon.
 */
package com.selvero.xyxpos.pos.order

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType

/**
 * The highlight moves only when the caller recomposes with a new selectedDiningType, and tapping
 * the already selected button still fires the callback with the same value.
 */
@Composable
fun OrderTopBarDiningTypeSelector(
    selectedDiningType: StartOrderDiningType,
    onDiningTypeChange: (StartOrderDiningType) -> Unit,
    modifier: Modifier = Modifier
) {
    // The 40 corner radius exceeds half of the 64 height, so both ends are drawn as full
    // semicircles.
    Surface(
        modifier = modifier
            .width(221.sdp())
            .height(64.sdp()),
        shape = RoundedCornerShape(40.sdp()),
        color = Color(0xFFF8F9FD),
        shadowElevation = 2.sdp()
    ) {
        // The 4 sdp padding leaves a 56 sdp tall area for the buttons, which fill that height.
        Row(
            modifier = Modifier.padding(4.sdp()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons take weight 1f and split the inner width evenly: (221 − 8) / 2 = 106.5
            // sdp each.
            DiningTypeIconButton(
                type = StartOrderDiningType.TAKE_OUT,
                iconRes = R.drawable.ic_order_takeaway,
                selected = selectedDiningType == StartOrderDiningType.TAKE_OUT,
                onClick = { onDiningTypeChange(StartOrderDiningType.TAKE_OUT) },
                modifier = Modifier.weight(1f)
            )
            DiningTypeIconButton(
                type = StartOrderDiningType.DINE_IN,
                iconRes = R.drawable.ic_order_dine_in,
                selected = selectedDiningType == StartOrderDiningType.DINE_IN,
                onClick = { onDiningTypeChange(StartOrderDiningType.DINE_IN) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

@Composable
private fun DiningTypeIconButton(
    type: StartOrderDiningType,
    @DrawableRes iconRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The orange fill and the click ripple come after the clip, so both follow the 36 radius
    // rounded shape.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(36.sdp()))
            .background(if (selected) Color(0xFFFF5C00) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // No text is shown, so the type's label serves as the icon's spoken description.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = stringResource(type.labelResId),
            modifier = Modifier
                .width(32.sdp())
                .height(32.sdp()),
            tint = if (selected) Color.White else Color(0xFF9C9C9C)
        )
    }
}

@Preview
@Composable
private fun OrderTopBarDiningTypeSelectorPreview() {
    // The callback is a no-op, so the preview always stays on take-out.
    OrderSystemTheme {
        OrderTopBarDiningTypeSelector(
            selectedDiningType = StartOrderDiningType.TAKE_OUT,
            onDiningTypeChange = {}
        )
    }
}
