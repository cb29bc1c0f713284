/*
 * Holds one composable lambda that draws MemberCenterCouponCard with sample coupon data and
 * sdp(16) padding.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp

internal object ComposableSingletonsMemberCenterCouponCard {
    val couponCard: @Composable () -> Unit =
        @Composable {
            // Both first() calls throw when members, or that member's coupons, are empty.
            MemberCenterCouponCard(
                coupon = previewMemberCenterUiState.members.first().coupons.first(),
                modifier = Modifier.padding(sdp(16))
            )
        }
}
