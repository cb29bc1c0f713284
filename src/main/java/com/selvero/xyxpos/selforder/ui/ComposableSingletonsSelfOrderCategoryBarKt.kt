/*
 * Holds one preview composable that shows the primary category bar with three fixed categories
 * whose labels are raw CoreText.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import com.selvero.xyxpos.core.ui.text.CoreText
import com.selvero.xyxpos.selforder.bean.SelfOrderCategoryUiState

object `ComposableSingletonsSelfOrderCategoryBarKt` {
    internal val primaryCategoryBarPreview: @Composable () -> Unit = @Composable {
        // Ids run from 0 to 2, and only id 1 sets selected to true. The first count, 18, equals
        // the other two added (8 + 10). Clicks are ignored.
        SelfOrderPrimaryCategoryBar(
            categories = listOf<SelfOrderCategoryUiState>(
                SelfOrderCategoryUiState(id = 0L, label = CoreText.raw("\u5168\u90e8"), count = 18),
                SelfOrderCategoryUiState(id = 1L, label = CoreText.raw("\u5496\u5561"), count = 8, selected = true),
                SelfOrderCategoryUiState(id = 2L, label = CoreText.raw("\u8336\u996e"), count = 10),
            ),
            onCategoryClick = {  },
        )
    }
}
