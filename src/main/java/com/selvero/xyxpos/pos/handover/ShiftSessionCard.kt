/*
 * Draws one shift-session card from a ShiftSessionCardUiState inside a single white rounded
 * Surface. The Surface holds a Box that stacks three layers: a colored status badge, an optional
 * current-shift tag and a content column with the amount, starter, working hours and an action
 * button. Status and action texts use their string resource id when it is present and otherwise
 * their plain text. The same onClick goes to both the whole card and its action button, so tapping
 * either runs one callback.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftSessionCardUiState

@Composable
fun ShiftSessionCard(
    card: ShiftSessionCardUiState,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    // The minimum height of 258 sdp keeps cards the same height when their texts are short. The 10
    // sdp corner radius matches the badge's top-start radius, so the badge fits into the card's
    // corner.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = sdp(258))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(sdp(10)),
        color = Color.White,
    ) {
        // The Box stacks its children. The badge sits top-start by default, the tag is aligned
        // top-end, and the column fills the whole area above both.
        Box(modifier = Modifier.fillMaxSize()) {
            // Only the top-start and bottom-end corners are rounded, so the badge looks like a tab
            // cut from the card's corner. Its background comes from card.statusColor.
            Box(
                modifier = Modifier
                    .clip(
                        RoundedCornerShape(
                            topStart = sdp(10),
                            bottomEnd = sdp(10),
                        ),
                    )
                    .background(card.statusColor)
                    .heightIn(min = sdp(40))
                    .padding(horizontal = sdp(22), vertical = sdp(5)),
            ) {
                Text(
                    text = card.statusTextResId?.let { stringResource(it) } ?: card.statusText,
                    color = Color.White,
                    fontSize = ssp(20),
                    fontWeight = FontWeight.Medium,
                )
            }

            // The tag appears only when currentShift is true. It is drawn in the top-end corner,
            // across from the badge.
            if (card.currentShift) {
                Text(
                    text = stringResource(R.string.pos_current_shift),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = sdp(8), end = sdp(26)),
                    color = Color(0xFFFF5C00),
                    fontSize = ssp(24),
                    fontWeight = FontWeight.Medium,
                )
            }

            // The 80 sdp top padding starts the content below the badge, which is at least 40 sdp
            // tall, and below the tag. Both overlays stay in the top strip.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = sdp(26), top = sdp(80), end = sdp(20), bottom = sdp(20)),
            ) {
                // softWrap false and maxLines 1 keep the amount on one line. A long amount is cut
                // off instead of pushing the rows below it down.
                Text(
                    text = card.amountText,
                    color = Color(0xFF19191C),
                    fontSize = ssp(36),
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(sdp(20)))
                // Bottom alignment lines the button up with the working-hours line, not with the
                // top of the two-line text column.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    // weight(1f) gives the text column all the width left after the button, so the
                    // button keeps its natural size.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(sdp(12)),
                    ) {
                        Text(
                            text = stringResource(R.string.pos_starter_format, card.starterName),
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF9C9C9C),
                            fontSize = ssp(24),
                            fontWeight = FontWeight.Medium,
                        )
                        // Working hours get a font range from 24 down to 18 ssp on one line. Text
                        // that still does not fit is clipped.
                        CoreAutoSizeText(
                            text = stringResource(R.string.pos_working_hours_format, card.durationText),
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF9C9C9C),
                            maxFontSize = ssp(24),
                            minFontSize = ssp(18),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Clip,
                        )
                    }

                    // actionFilled chooses between the filled and outline styles. Both buttons
                    // share the card's onClick, and the outline button is always enabled here.
                    if (card.actionFilled) {
                        FilledActionButton(
                            text = card.actionTextResId?.let { stringResource(it) } ?: card.actionText,
                            onClick = onClick,
                        )
                    } else {
                        OutlineActionButton(
                            text = card.actionTextResId?.let { stringResource(it) } ?: card.actionText,
                            enabled = true,
                            onClick = onClick,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders a sample card marked as the current shift with a filled action, on a 1280×800 landscape
 * tablet spec.
 */
@Preview(name = "平板横屏", showBackground = true, device = "spec:width=1280dp,height=800dp,dpi=160,orientation=landscape")
@Composable
private fun ShiftSessionCardPreview() {
    OrderSystemTheme {
        ShiftSessionCard(
            card = ShiftSessionCardUiState(
                statusText = "已结账",
                statusColor = Color(0xFF16A366),
                amountText = "￥2098.00",
                starterName = "王小明",
                durationText = "4h 50min",
                actionText = "交班",
                currentShift = true,
                actionFilled = true,
            ),
        )
    }
}
