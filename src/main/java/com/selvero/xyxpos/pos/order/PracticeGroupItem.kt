/*
 * Draws one group of practice options as an item of a lazy list: a heading taken from the group's
 * first category name, then chips that wrap onto new lines. Each chip's selected look comes from
 * the shared set of selected practice ids. A click replaces that whole set with the product's
 * toggle result, worked out over every practice in the dialog state and not just this group. The
 * opt-in at the top allows FlowRow, which is an experimental layout.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.selvero.xyxpos.pos.order

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.startorder.StartOrderPracticeOptionUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductOptionDialogUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderProductUiState

/**
 * 做法分组渲染。
 */
internal class PracticeGroupItem(
    private val items: List<List<StartOrderPracticeOptionUiState>>,
    private val selectedPracticeIds: MutableState<Set<Long>>,
    private val product: StartOrderProductUiState,
    private val uiState: StartOrderProductOptionDialogUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items. Each inner list is one group, and it may be empty.
        val group = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(14.sdp())) {
            // A missing or blank category name falls back to the default method label. An empty
            // group also gets that label, because it has no first option.
            Text(
                text = group.firstOrNull()?.categoryName.orEmpty()
                    .ifBlank { stringResource(R.string.pos_order_method_label) },
                color = Color(0xFF666666),
                fontSize = 16.ssp()
            )
            // Wraps chips onto further rows when the width runs out, with the same gap between
            // rows as between chips.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(14.sdp()),
                verticalArrangement = Arrangement.spacedBy(14.sdp())
            ) {
                // Chips follow the group's order. A disabled option is still drawn, but it is
                // passed as not enabled.
                group.forEach { option ->
                    OptionChip(
                        name = option.name,
                        priceText = option.priceText,
                        selected = selectedPracticeIds.value.contains(option.id),
                        enabled = option.enabled,
                        priceColor = Color(0xFFAAAAAA),
                        onClick = {
                            selectedPracticeIds.value = product.togglePractice(
                                options = uiState.practices,
                                selectedIds = selectedPracticeIds.value,
                                option = option
                            )
                        }
                    )
                }
            }
        }
    }
}
