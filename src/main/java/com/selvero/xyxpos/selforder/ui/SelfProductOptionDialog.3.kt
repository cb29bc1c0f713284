package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionSection
import com.selvero.xyxpos.selforder.bean.SelfProductSpecificationOptionUiState
import java.math.BigDecimal
import kotlinx.coroutines.CoroutineScope

private fun LazyListScope.optionTabsItem(
    sections: List<SelfProductOptionSection>,
    sectionIndexMap: Map<SelfProductOptionSection, Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    sectionState: State<SelfProductOptionSection>,
) {
    item {
        SelfProductOptionTabs(
            sections = sections,
            activeSection = sectionState.value,
            onSelect = { section ->
                selectSection(sectionIndexMap, scope, listState, section)
            }
        )
    }
}

// Scrolls the option list to the first item of the chosen section, if it has one.
private fun selectSection(
    sectionIndexMap: Map<SelfProductOptionSection, Int>,
    scope: CoroutineScope,
    listState: LazyListState,
    section: SelfProductOptionSection,
) {
    // Sections without an entry in the map are ignored, so tapping their tab does nothing.
    // animateScrollToItem suspends, so the scroll runs in a coroutine on the given scope.
    sectionIndexMap[section]?.let { index ->
        scope.launchIsolated { listState.animateScrollToItem(index) }
    }
}

@Composable
private fun FlowRowScope.specificationCards(
    uiState: SelfProductOptionDialogUiState,
    product: SelfOrderProductUiState,
    selectedId: MutableState<Long?>,
) {
    // Only one specification is selected at a time: a card is marked when its id equals
    // selectedId, and clicking a card replaces that id.
    uiState.specifications.forEach { spec ->
        SelfProductSpecificationCard(
            specification = spec,
            product = product,
            selected = spec.id == selectedId.value,
            onClick = { selectedId.value = spec.id },
        )
    }
}

private fun addConfiguredItem(
    onAdd: (SelfOrderCartItemUiState) -> Unit,
    product: SelfOrderProductUiState,
    specification: SelfProductSpecificationOptionUiState?,
    attrBeans: List<SelfProductAttrOptionUiState>,
    customBeans: List<SelfProductCustomOptionUiState>,
    totalAmount: BigDecimal,
    attrAmount: BigDecimal,
    recommendedAmount: BigDecimal,
    customAmount: BigDecimal,
    unitDiscountAmount: BigDecimal,
    productRemark: String,
    quantity: MutableIntState,
) {
    // The quantity is read when this runs, so the cart item gets the count shown at that moment.
    // The amounts are passed on unchanged.
    onAdd(
        buildConfiguredCartItem(
            product = product,
            quantity = quantity.intValue,
            specification = specification,
            attrBeans = attrBeans,
            customBeans = customBeans,
            totalAmount = totalAmount,
            attrAmount = attrAmount,
            recommendedAmount = recommendedAmount,
            customAmount = customAmount,
            unitDiscountAmount = unitDiscountAmount,
            productRemark = productRemark,
        )
    )
}
