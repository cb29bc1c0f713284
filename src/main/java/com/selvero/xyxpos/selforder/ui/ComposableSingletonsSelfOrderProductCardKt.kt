/*
 * Holds two preview lambdas that render SelfOrderProductCard with the same sample product at
 * different widths, for checking the card's layout. Both pass empty lambdas for the two callbacks,
 * so interactions do nothing.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.SelfOrderPreviewData

object `ComposableSingletonsSelfOrderProductCardKt` {
    /**
     * Narrow case at 168 scaled width; first() throws if the sample product list is empty.
     */
    internal val narrowProductCardPreview: @Composable () -> Unit = {
        val product = SelfOrderPreviewData.screenUiState.products.first()
        SelfOrderProductCard(
            product,
            {},
            {},
            Modifier.padding(12.sdp()).width(168.sdp())
        )
    }

    /**
     * Wide case at 380 scaled width, with 16 instead of 12 padding.
     */
    internal val wideProductCardPreview: @Composable () -> Unit = {
        val product = SelfOrderPreviewData.screenUiState.products.first()
        SelfOrderProductCard(
            product,
            {},
            {},
            Modifier.padding(16.sdp()).width(380.sdp())
        )
    }
}
