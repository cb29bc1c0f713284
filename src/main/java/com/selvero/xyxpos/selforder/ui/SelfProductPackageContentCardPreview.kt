/*
 * Previews SelfProductPackageContentCard with one package item, count 2 at price 4.0.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.bean.SelfPackageContentUiState

@MultiPreviews
@Composable
private fun SelfProductPackageContentCardPreview() {
    // Padding comes before width, so the 96.sdp() width applies inside the 12.sdp() padding and
    // the whole footprint spans 120.sdp() across.
    SelfProductPackageContentCard(
        item = SelfPackageContentUiState(
            goodsId = 1L,
            name = "French fries",
            count = 2,
            price = 4.0.toBigDecimal(),
        ),
        modifier = Modifier
            .padding(12.sdp())
            .width(96.sdp()),
    )
}
