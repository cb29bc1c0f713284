/*
 * Renders the body of a product option dialog: a header with count controls, then either a loading
 * spinner or a scrolling list of option items, then a footer with the total and a confirm button.
 * The caller owns the selected count in one MutableIntState. The header's decrease and reset
 * actions and the option list all share that state, and the footer's total is computed from it.
 * Reads and writes go through selectedCount and setSelectedCount. On confirm, the state object
 * itself is passed to optionFooterAction, so it sees the count at tap time.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState
import com.selvero.xyxpos.selforder.data.toCurrencyText
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

@Composable
private fun optionContent(
    uiState: SelfProductOptionDialogUiState,
    product: SelfOrderProductUiState,
    maxCount: Int,
    stepSize: Int,
    resetCount: Int,
    resetEnabled: Boolean,
    countState: MutableIntState,
    listState: LazyListState,
    expandedState: State<*>,
    selectedId: MutableState<Long?>,
    selectedIds: MutableState<Set<Long>>,
    optionCounts: Map<Long, Int>,
    extraState: MutableState<*>,
    coroutineScope: CoroutineScope,
    allowMulti: Boolean,
    isSingleChoice: Boolean,
    chosenItems: List<*>,
    specOption: SelfProductSpecificationOptionUiState?,
    bundleItems: List<*>,
    addOns: List<*>,
    surcharge: BigDecimal,
    threshold: BigDecimal,
    label: String,
    title: String,
    unitPrice: BigDecimal,
    canConfirm: Boolean,
    extraItems: List<*>,
    groups: List<*>,
    multiSelect: Boolean,
    discount: BigDecimal,
    extraCharge: BigDecimal,
    note: String,
    onClose: () -> Unit,
    onSelectionChanged: (SelfOrderCartItemUiState?) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Over the limit means strictly above maxCount, so with maxCount 5 a count of 5 is allowed
        // and 6 is flagged. Worked decrease: with stepSize 2, count 3 and minCount 2, 3 - 2 = 1 is
        // raised to 2. The reset lambda checks resetEnabled again, so a header that calls onReset
        // anyway still changes nothing.
        SelfProductOptionHeader(
            product       = product,
            count         = selectedCount(countState),
            isOverLimit   = selectedCount(countState) > maxCount,
            resetEnabled  = resetEnabled,
            // step down, but never below the product's minimum (at least 1)
            onDecrease    = { setSelectedCount(countState,(selectedCount(countState) - stepSize).coerceAtLeast(product.minCount.coerceAtLeast(1))) },
            onReset       = { if (resetEnabled) setSelectedCount(countState,resetCount) },
            onClose       = onClose,
            modifier      = Modifier.padding(
                start = sdp(13),
                end = sdp(13),
                top = sdp(11)
            )
        )
        Spacer(modifier = Modifier.height(sdp(10)))

        // While loading, neither the list nor the footer is composed. The weighted Box fills the
        // height left under the header, so the spinner is centred in that space.
        if (uiState.loading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = sdp(13))
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    color = Color(0xFFFF5C00),
                    strokeWidth = sdp(3),
                )
            }
        } else {
            // The list takes weight 1 so it fills the space between the header and the footer and
            // scrolls inside it. The footer stays pinned at the bottom.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = sdp(13)),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(sdp(13))
            ) {
                // The list state and coroutine scope are handed on together, which lets the option
                // items drive scrolling. The items also get the same count and selection states
                // that the header and footer use.
                optionItems(
                    groups = groups,
                    multiSelect = multiSelect,
                    isSingleChoice = isSingleChoice,
                    chosenItems = chosenItems,
                    allowMulti = allowMulti,
                    selectedIds = selectedIds,
                    countState = countState,
                    optionCounts = optionCounts,
                    selectedId = selectedId,
                    title = title,
                    coroutineScope = coroutineScope,
                    listState = listState,
                    expandedState = expandedState,
                    product=product,
                    extraItems = extraItems,
                    extraState = extraState,
                    uiState = uiState
                )
            }
            
            Spacer(modifier = Modifier.height(sdp(8)))
            // the total is only shown when the unit price is above the threshold
            val priceText = if (unitPrice > threshold ) {
                // Worked total: a unit price of 12.50 with a count of 3 gives 37.50, which is then
                // formatted by toCurrencyText. A unit price equal to the threshold shows no total.
                val count = BigDecimal.valueOf(selectedCount(countState).toLong())
                (unitPrice * count).toCurrencyText()
            } else {
                // A null priceText is passed straight to the footer.
                null
            }
            // The lambda passes countState rather than a number read now, so confirming after a
            // count change uses the new value.
            val handleConfirm: () -> Unit = { optionFooterAction(onSelectionChanged,product,specOption,bundleItems,addOns,surcharge,threshold,unitPrice,discount,extraCharge,note,countState) }
            // Whether confirm is enabled comes only from the caller's canConfirm.
            ProductOptionFooter(
                label = label,
                priceText = priceText,
                enabled = canConfirm,
                onConfirm = handleConfirm,
                onClose = onClose,
            )
        }
    }
}

/**
 * Reading intValue inside a composable subscribes that composable to later count changes.
 */
private fun selectedCount(state: MutableIntState): Int = state.intValue

private fun selectedId(state: MutableState<Long?>): Long? = state.value

private fun selectedIdSet(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun countsById(state: MutableState<Map<Long, Int>>): Map<Long, Int> = state.value

/**
 * Writing intValue recomposes every reader of the count, including the header count and the footer
 * total.
 */
private fun setSelectedCount(state: MutableIntState, value: Int) {
    state.intValue = value
}
