/*
 * Holds three lazy-list item bodies for the order confirmation list as vals of an object, so each
 * lambda is created once and the same instance is reused wherever it is passed as item content.
 * Each runs in LazyItemScope. The header draws a white block with a title and a divider under it.
 * The two coupon entries both only call SelfOrderCouponDivider, so the coupon section gets
 * identical lines above and below it.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Spacer
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R

internal object ComposableSingletonsSelfOrderConfirmComponentsKt {
    // Header item of the order details list: title followed by a divider line.
    val orderDetailsHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape(
                        topStart = 16.sdp(),
                        topEnd = 16.sdp(),
                    ),
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.self_order_details),
                modifier = Modifier.padding(
                    horizontal = 13.sdp(),
                    vertical = 13.sdp(),
                ),
                color = Color.Black,
                fontSize = 17.ssp(),
                fontWeight = FontWeight.Bold,
            )
            // A Spacer draws nothing by itself, so the full-width, 1.sdp()-tall background colour
            // is what makes the divider line under the title.
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.sdp())
                    .background(Color(0xFFE4E4E4)),
            )
        }
    }

    /**
     * Top and bottom dividers have identical bodies but are kept as separate vals, so each
     * position has its own lambda instance.
     */
    val couponTopDividerItem: @Composable LazyItemScope.() -> Unit = {
        SelfOrderCouponDivider()
    }

    val couponBottomDividerItem: @Composable LazyItemScope.() -> Unit = {
        SelfOrderCouponDivider()
    }
}
