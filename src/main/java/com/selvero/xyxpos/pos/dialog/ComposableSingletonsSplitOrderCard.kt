/*
 * Holds one preview lambda that draws SplitOrderCard on a light grey, padded backdrop using fixed
 * sample data, so the card can be viewed without a live order. The dish and package lists come
 * from the preview helper functions, each turned into a new mutable list. The selection set is
 * built with dishSelectionKey and packageSelectionKey.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.order.SplitOrderCardData

// Preview content: a split order card with one dish and one package preselected.
internal val splitOrderCardPreview: @Composable (() -> Unit) = @Composable {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F3F6))
            .padding(sdp(20)),
        contentAlignment = Alignment.TopStart
    ) {
        // The false flag and the two empty lambdas are passed by position after the named
        // arguments, so interacting with the card in the preview does nothing.
        SplitOrderCard(
            card = SplitOrderCardData(
                1,
                1L,
                previewSplitOrderDishes().toMutableList(),
                previewSplitOrderPackages().toMutableList()
            ),
            selectedItemKeys = setOf(
                dishSelectionKey(1L),
                packageSelectionKey(101L)
            ),
            false,
            {
            },
            {
            }
        )
    }
}
