/*
 * Keeps section headers, spacers and the divider as top-level composable lambdas, so each lambda
 * object is created once and reused wherever it is passed. Their LazyItemScope receiver means they
 * can run only as lazy-list item content. The last two lambdas render the info panel with sample
 * detail and the action bar with fixed flags.
 */
package com.selvero.xyxpos.pos.orderlist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.R

internal val orderInfoHeaderItem: @Composable LazyItemScope.() -> Unit = {
    StoreOrderSectionHeader(titleResId = R.string.pos_ui_order_info)
}

internal val headerSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(9.sdp()))
}

internal val paymentInfoHeaderItem: @Composable LazyItemScope.() -> Unit = {
    StoreOrderSectionHeader(titleResId = R.string.pos_ui_payment_info)
}

/**
 * Padding comes before height and background, so the grey fill covers only the 1-unit line. The
 * line is inset 24 units on each side, and the item is 19 units tall (1 plus 9 above and 9 below).
 */
internal val dividerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.sdp(), vertical = 9.sdp())
            .height(1.sdp())
            .background(Color(0xFFE4E4E4))
    )
}

internal val spacerBelowDividerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(7.sdp()))
}

internal val activityLogHeaderItem: @Composable LazyItemScope.() -> Unit = {
    StoreOrderSectionHeader(titleResId = R.string.pos_ui_activity_log)
}

internal val storeOrderInfoPanelPreview: @Composable () -> Unit = {
    StoreOrderInfoPanel(
        order = previewStoreOrderDetail()
    )
}

/**
 * All three flags are true, so the bar renders in its fully enabled configuration.
 */
internal val storeOrderActionBarPreview: @Composable () -> Unit = {
    StoreOrderActionBar(
        showCheckout = true,
        showRetry = true,
        showReprintExtra = true,
    )
}
