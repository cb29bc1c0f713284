/*
 * Draws one member coupon as a card, taking every shown string from a MemberCenterCouponUiState
 * and holding no state of its own. Data flows one way: the state's title, amount, rule, count,
 * expiry and detail texts land in three two-column rows over a gradient, inside a rounded, lightly
 * raised surface. The card sizes only to its content, and callers size and place it through the
 * modifier. A preview renders the first coupon of the first sample member.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberCenterCouponUiState

@Composable
fun MemberCenterCouponCard(
    coupon: MemberCenterCouponUiState,
    modifier: Modifier = Modifier,
) {
    // Surface clips its content to its shape, so the Column's gradient below is cut to the same
    // rounded corners instead of showing square edges over the white fill.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(10.sdp),
        color = Color.White,
        shadowElevation = 2.sdp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0xFFFFFBF7), Color(0xFFFDF4EE)),
                    ),
                )
                .padding(horizontal = 18.sdp, vertical = 16.sdp),
            verticalArrangement = Arrangement.spacedBy(12.sdp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Neither text is weighted, so SpaceBetween pins the title to the left edge and the
            // amount to the right, each at its natural width.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = coupon.title,
                    color = MemberCenterStyle.bodyTextColor,
                    fontSize = 20.ssp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = coupon.amountText,
                    color = Color(0xFFF43F5E),
                    fontSize = 24.ssp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Row measures unweighted children first, so the count text gets its full width
                // and the rule text takes only what remains, cut with an ellipsis on one line.
                Text(
                    text = coupon.ruleText,
                    modifier = Modifier.weight(1f),
                    color = Color(0xE6000000),
                    fontSize = 12.sspAtLeast(8f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = coupon.countText,
                    modifier = Modifier.padding(start = 8.sdp),
                    color = Color(0xFF111111),
                    fontSize = 12.sspAtLeast(8f),
                    maxLines = 1,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same layout as the row above: the expiry text yields width to the detail text
                // and is ellipsized when it does not fit.
                Text(
                    text = coupon.expiryText,
                    modifier = Modifier.weight(1f),
                    color = Color(0x66000000),
                    fontSize = 12.sspAtLeast(8f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A non-null resource id wins and is resolved through stringResource; only when it
                // is null does the literal detailText show.
                Text(
                    text = coupon.detailTextResId?.let { stringResource(it) } ?: coupon.detailText,
                    modifier = Modifier.padding(start = 8.sdp),
                    color = Color(0xFFBFC2CC),
                    fontSize = 12.sspAtLeast(8f),
                    maxLines = 1,
                )
            }
        }
    }
}

@Preview(name = "会员中心优惠券卡片", showBackground = true)
@Composable
private fun MemberCenterCouponCardPreview() {
    OrderSystemTheme {
        MemberCenterCouponCard(
            coupon = previewMemberCenterUiState.members.first().coupons.first(),
        )
    }
}
