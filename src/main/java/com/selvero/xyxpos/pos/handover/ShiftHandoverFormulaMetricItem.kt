/*
 * Draws the parts of a handover formula row. A metric item stacks a centered grey title over a
 * single-line, auto-sized dark amount, and an operator item is a fixed-width light symbol placed
 * between metrics. Each has a preview wrapped in the app theme.
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.handover.ShiftHandoverFormulaMetricUiState

@Composable
internal fun ShiftHandoverFormulaMetricItem(
    metric: ShiftHandoverFormulaMetricUiState,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.sdp()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A title resource id takes precedence, and the plain title is shown only when that id is
        // null.
        Text(
            text = metric.titleResId?.let { stringResource(it) } ?: metric.title,
            color = Color(0xFF4A5565),
            fontSize = 24.ssp(),
            textAlign = TextAlign.Center,
        )
        // The amount stays on one line and shrinks from 40 down to 26 scaled sp to fit whatever
        // width the caller's modifier allows.
        CoreAutoSizeText(
            text = metric.amountText,
            color = Color(0xFF101828),
            maxFontSize = 40.ssp(),
            minFontSize = 26.ssp(),
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            minLines = 1,
            maxLines = 1,
        )
    }
}

@Composable
internal fun ShiftHandoverFormulaOperatorItem(
    text: String,
) {
    // The fixed 25 scaled dp width gives every operator the same slot, whatever symbol it shows.
    Text(
        text = text,
        modifier = Modifier.width(25.sdp()),
        color = Color(0xFF99A1AF),
        fontSize = 40.ssp(),
        textAlign = TextAlign.Center,
    )
}

@Preview(widthDp = 162, heightDp = 120, showBackground = true)
@Composable
private fun ShiftHandoverFormulaMetricItemPreview() {
    OrderSystemTheme {
        // The plain title is left empty because titleResId is set and takes precedence over it.
        ShiftHandoverFormulaMetricItem(
            metric = ShiftHandoverFormulaMetricUiState(
                title = "",
                titleResId = R.string.shift_handover_total_sales,
                amountText = "￥9999.99",
            ),
            modifier = Modifier.height(120.sdp()),
        )
    }
}

@Preview(widthDp = 25, heightDp = 170, showBackground = true)
@Composable
private fun ShiftHandoverFormulaOperatorItemPreview() {
    OrderSystemTheme {
        // A single plus sign is shown in a tall, narrow frame that matches the operator's fixed
        // width.
        ShiftHandoverFormulaOperatorItem(
            text = "+",
        )
    }
}
