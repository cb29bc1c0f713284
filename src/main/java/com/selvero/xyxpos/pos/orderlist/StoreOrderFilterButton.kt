/*
 * Draws a square button with a filter icon centered inside it, and the whole box is the tap
 * target. A preview renders the button inside the theme with a no-op click handler.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.R

/**
 * 门店订单筛选按钮。
 */
@Composable
fun StoreOrderFilterButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(48.sdpAtLeast(44f))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The icon has a null content description, so accessibility services get no label for it.
        Image(
            painter = painterResource(id = R.drawable.store_order_filter_vector),
            contentDescription = null,
            modifier = Modifier.size(24.sdpAtLeast(20f)),
            contentScale = ContentScale.Fit
        )
    }
}

@Preview
@Composable
private fun StoreOrderFilterButtonPreview() {
    OrderSystemTheme(80f) {
        StoreOrderFilterButton(
            onClick = {}
        )
    }
}
