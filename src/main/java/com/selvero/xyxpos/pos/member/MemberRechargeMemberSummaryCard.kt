/*
 * Shows a read-only summary row for one member, with a fixed card icon on the left and a text
 * block beside it. The text block has the name and an optional phone number on top and the member
 * code below. Sizes go through sdp and ssp so they scale with the screen.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme

/**
 * Holds no state and redraws only from its parameters; the caller's modifier comes first, so its
 * constraints apply before the width, minimum height, background and padding set here.
 */
@Composable
internal fun MemberRechargeMemberSummaryCard(
    memberName: String,
    phone: String,
    memberCode: String,
    modifier: Modifier = Modifier,
) {
    // Background is applied before padding, so the rounded fill covers the padded area; heightIn
    // only sets a floor, so taller text can grow the card.
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = sdp(94))
                .background(Color(0xFFFCECCC), RoundedCornerShape(sdp(8)))
                .padding(horizontal = sdp(18), vertical = sdp(12)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription makes accessibility services skip the icon.
        Image(
            painter = painterResource(R.drawable.core_member_card),
            contentDescription = null,
            modifier = Modifier.size(sdp(38)),
            contentScale = ContentScale.Fit,
        )
        // weight(1f) gives this column all width left after the icon, so long text is cut short
        // instead of pushing past the card.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .padding(start = sdp(12)),
            verticalArrangement = Arrangement.spacedBy(sdp(4)),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(sdp(12)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // fill = false lets the name use only the width it needs, yet shrink and ellipsize
                // when name plus phone exceed the row, keeping the phone whole.
                Text(
                    text = memberName.ifBlank { "--" },
                    modifier = Modifier.weight(1f, fill = false),
                    color = Color(0xFF19191C),
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                    lineHeight = ssp(24),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank phone is left out entirely, so spacedBy adds no gap after the name.
                if (phone.isNotBlank()) {
                    Text(
                        text = phone,
                        color = Color(0xFF19191C),
                        fontSize = ssp(16),
                        lineHeight = ssp(20),
                        maxLines = 1,
                    )
                }
            }
            // A blank code shows "--" so the second line never collapses.
            Text(
                text = memberCode.ifBlank { "--" },
                color = Color(0x99000000),
                fontSize = ssp(16),
                lineHeight = ssp(20),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Preview
@Composable
private fun MemberRechargeMemberSummaryCardPreview() =
    OrderSystemTheme {
        // Sample values for the design preview only.
        MemberRechargeMemberSummaryCard(
            memberName = "张三",
            phone = "13800000000",
            memberCode = "EC539E7C7EBA4A62B4D544E4B9C4CC9E",
        )
    }
