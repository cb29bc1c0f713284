/*
 * Renders one white rounded card that shows a grey label above a larger dark value, both taken
 * from a ShiftInfoCardUiState. The label uses a string resource when the state carries one and
 * falls back to plain text otherwise, so callers can pass either. A private preview wraps the card
 * in OrderSystemTheme.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.handover.ShiftInfoCardUiState

@Composable
fun ShiftInfoCard(card: ShiftInfoCardUiState) {
    // heightIn sets only a minimum of 162 scaled units, so taller content still grows the card.
    Surface(
        modifier = Modifier.heightIn(min = 162.sdp()),
        shape = RoundedCornerShape(10.sdp()),
        color = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.sdp(), vertical = 24.sdp()),
            verticalArrangement = Arrangement.spacedBy(24.sdp()),
            horizontalAlignment = Alignment.Start,
        ) {
            // A non-null titleResId wins over title; only when it is null is title shown as given.
            Text(
                text = card.titleResId?.let { stringResource(it) } ?: card.title,
                color = Color(0xFF9C9C9C),
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium,
            )
            // softWrap false plus maxLines 1 keeps the value on one line, so a long value is
            // clipped at the edge instead of wrapping.
            Text(
                text = card.value,
                color = Color(0xFF19191C),
                fontSize = 36.ssp(),
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

/**
 * Light and dark variants both show a white card, because the Surface colour is fixed rather than
 * taken from the theme.
 */
@PreviewLightDark
@Composable
private fun ShiftInfoCardPreview() {
    OrderSystemTheme {
        ShiftInfoCard(
            card = ShiftInfoCardUiState(title = "班期", value = "20260403"),
        )
    }
}
