package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.order.OrderSplitTabUiState

/**
 * Tabs of the orders split from one table order, in their 1-based order. The selected tab is
 * highlighted; a settled tab is shown muted and carries the settled label. Tapping a tab that is
 * not selected reports its order id; the bar scrolls sideways when the tabs do not fit.
 */
@Composable
fun OrderSplitTabBar(
    tabs: List<OrderSplitTabUiState>,
    onSelectTab: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A single order has nothing to switch between, so no bar is drawn.
    if (tabs.size <= 1) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(12.sdp()),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { tab ->
            OrderSplitTab(
                tab = tab,
                onClick = { if (!tab.selected) onSelectTab(tab.orderId) },
            )
        }
    }
}

@Composable
private fun OrderSplitTab(
    tab: OrderSplitTabUiState,
    onClick: () -> Unit,
) {
    val background = when {
        tab.selected -> Color(0xFFFF5C00)
        tab.settled -> Color(0xFFF1F2F4)
        else -> Color(0xFFF8F9FD)
    }
    val textColor = when {
        tab.selected -> Color.White
        tab.settled -> Color(0xFF9CA3AF)
        else -> Color(0xFF19191C)
    }
    Surface(
        modifier = Modifier
            .height(56.sdp())
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(28.sdp()),
        color = background,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 24.sdp()),
            horizontalArrangement = Arrangement.spacedBy(8.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.pos_order_format, tab.index),
                color = textColor,
                fontSize = 22.ssp(),
                fontWeight = if (tab.selected) FontWeight.Medium else FontWeight.Normal,
            )
            if (tab.settled) {
                Text(
                    text = stringResource(com.selvero.xyxpos.core.R.string.core_common_settled),
                    color = textColor,
                    fontSize = 18.ssp(),
                )
            }
        }
    }
}
