/*
 * Draws a full-width header row that pairs a resource label with the preformatted amount due and
 * can add a rounding button beside the amount. The caller owns the amount text, both flags and the
 * click callback, so nothing here holds state. showRoundingButton decides whether the button
 * exists at all, while roundingEnabled only changes its clickability and text colour.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreMoneyText
import com.selvero.xyxpos.pos.R

@Composable
fun OrderAmountDueHeader(
  totalDueText: String,
  showRoundingButton: Boolean,
  roundingEnabled: Boolean,
  onRoundingClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // The caller's modifier is applied first, so its constraints wrap the fill, background and
  // padding added here.
  Row(
    modifier =
      modifier
        .fillMaxWidth()
        .background(Color(0xFFFFF7EC))
        .padding(horizontal = sdp(24), vertical = sdp(14)),
    horizontalArrangement = Arrangement.spacedBy(sdp(16)),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1 against 1.8 for the amount area gives the label about 1/2.8 of the width left after
    // spacing, e.g. roughly 100 of 280 units.
    Text(
      text = stringResource(R.string.pos_store_order_amount_receivable),
      modifier = Modifier.weight(1f),
      color = Color(0xFF1A1B1E),
      fontSize = ssp(32),
      fontWeight = FontWeight.SemiBold,
    )

    // FlowRow lets the button wrap onto its own line, kept right-aligned and spaced by sdp(8)
    // vertically, when the amount and the button do not fit side by side.
    FlowRow(
      modifier = Modifier.weight(1.8f),
      horizontalArrangement =
        Arrangement.spacedBy(
          sdp(20),
          alignment = Alignment.End,
        ),
      verticalArrangement = Arrangement.spacedBy(sdp(8)),
    ) {
      // Each child aligns itself to the vertical centre, so the amount and the button line up when
      // they share a line.
      CoreMoneyText(
        text = totalDueText,
        modifier = Modifier.align(Alignment.CenterVertically),
        color = Color(0xFFFF5C00),
        fontSize = ssp(32),
        fontWeight = FontWeight.Bold,
      )
      if (showRoundingButton) {
        val roundingButtonShape = RoundedCornerShape(sdp(10))
        // When roundingEnabled is false the button stays visible but ignores clicks, and the grey
        // text colour below shows that state.
        Box(
          modifier =
            Modifier
              .align(Alignment.CenterVertically)
              .clip(roundingButtonShape)
              .background(Color.White)
              .border(sdp(1), Color(0xFFE4E4E4), roundingButtonShape)
              .clickable(enabled = roundingEnabled, onClick = onRoundingClick)
              .sizeIn(minWidth = sdpAtLeast(48, 44f), minHeight = sdpAtLeast(48, 44f))
              .padding(horizontal = sdp(16), vertical = sdp(8)),
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = stringResource(CoreR.string.print_rounding),
            color = if (roundingEnabled) Color(0xFF19191C) else Color(0xFF919191),
            fontSize = ssp(20),
          )
        }
      }
    }
  }
}
