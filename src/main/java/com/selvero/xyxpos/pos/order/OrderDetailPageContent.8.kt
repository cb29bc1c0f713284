package com.selvero.xyxpos.pos.order

import android.content.Context
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperation
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationEntry
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.pos.bean.order.OrderDishUiState
import com.selvero.xyxpos.pos.bean.order.OrderPageUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.bean.startorder.StartOrderSelectedItemUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Edit fields are only filled for items that already carry a submitted order item or package item id.
private fun updateSettledSelection(
    selectedLineIdState: MutableState<Long?>,
    selectionKeyState: MutableState<String?>,
    editingLineIdState: MutableState<Long?>,
    editModeState: MutableState<OrderActionEditMode>,
    editNameState: MutableState<String?>,
    editCountState: MutableState<Int?>,
    orderItemIdState: MutableState<Long?>,
    orderPackageItemIdState: MutableState<Long?>,
    selectedItem: StartOrderSelectedItemUiState?,
    selectionKey: String?
) {
    selectedLineIdState.value = selectedItem?.lineId
    // The key is stored as passed; line taps pass null, so picking a line drops any dish key
    // picked earlier.
    selectionKeyState.value = selectionKey
    // A null item resets every field, so the edit mode never stays EDIT_SUBMITTED without a
    // selected line.
    if (selectedItem == null) {
        editingLineIdState.value = null
        editModeState.value = OrderActionEditMode.NONE
        editNameState.value = null
        editCountState.value = null
        orderItemIdState.value = null
        orderPackageItemIdState.value = null
    } else {
        editingLineIdState.value = selectedItem.lineId
        // Either id counts as settled, so a package line with only orderPackageItemId can still be
        // edited as submitted.
        val hasSettledIdentity = selectedItem.orderItemId != null || selectedItem.orderPackageItemId != null
        editModeState.value = if (hasSettledIdentity) {
            OrderActionEditMode.EDIT_SUBMITTED
        } else {
            OrderActionEditMode.NONE
        }
        // Name and count are filled only for settled lines; unsubmitted lines get null so no stale
        // values from an earlier selection remain.
        editNameState.value = if (hasSettledIdentity) selectedItem.name else null
        editCountState.value = if (hasSettledIdentity) selectedItem.count else null
        // Both ids are copied even when null, which overwrites whatever the previous selection
        // left in these states.
        orderItemIdState.value = selectedItem.orderItemId
        orderPackageItemIdState.value = selectedItem.orderPackageItemId
    }
}

@Composable
private fun orderDetailPanelContent(
    isSettledOrder: Boolean,
    params: OrderDetailPageParams,
    deskInfoState: StartOrderOpenDeskInfoUiState,
    pageState: OrderPageUiState,
    pendingList: List<StartOrderSelectedItemUiState>,
    index: Int,
    shouldShowTotal: Boolean,
    shouldShowPayment: Boolean,
    bottomActionState: OrderBottomActionUiState,
    operation: CoreAuthorizedOperation,
    selectionKeyState: MutableState<String?>,
    selectedLineIdState: MutableState<Long?>,
    orderId: Long?,
    context: Context,
    scope: CoroutineScope,
    summaryList: List<CustomerDisplaySummaryItemUiState>,
    showPrintSettingsState: MutableState<Boolean>,
    editingLineIdState: MutableState<Long?>,
    editModeState: MutableState<OrderActionEditMode>,
    editNameState: MutableState<String?>,
    editCountState: MutableState<Int?>,
    orderItemIdState: MutableState<Long?>,
    orderPackageItemIdState: MutableState<Long?>,
    selectedDishState: MutableState<OrderDishUiState?>
) {
    // Settled orders show the panel that selects by line id and offers printer settings; other
    // orders select by dish key only. Both panels have the same width.
    if (isSettledOrder) {
        SettledOrderSelectedPanel(
            splitOrderTabs = params.splitOrderTabs,
            onSplitOrderSelected = params.onSplitOrderSelected,
            deskInfoState = deskInfoState,
            orderRemarkText = pageState.orderRemarkText,
            selectedItems = pendingList,
            dishes = params.pageState.dishes,
            dishBatches = params.pageState.dishBatches,
            selectedLineId = readSelectedLineId(selectedLineIdState),
            selectedDishId = readSelectionKey(selectionKeyState),
            squareUpPaidCount = index,
            orderedItemAmount = formatCurrency(pageState.orderedItemAmount),
            originalTotalAmountText = pageState.originalTotalAmountText,
            shouldShowTotal = shouldShowTotal,
            shouldShowPayment = shouldShowPayment,
            printingEnabled = params.printingEnabled,
            hasDesk = params.deskId != null,
            bottomActionState = bottomActionState,
            onPrintClick = authorizedOperationEntry(
                operation = operation,
                onAllowed = { writePrintDialogShown(showPrintSettingsState, true) }
            ),
            onPrintScopeChanged = params.printPreferenceState::onPrintScopeChanged,
            onPrintPreferenceSelected = params.printPreferenceState::onPrintPreferenceSelected,
            onItemClick = { dish ->
                onDishSelected(
                    params = params,
                    selectionKeyState = selectionKeyState,
                    selectedLineIdState = selectedLineIdState,
                    editingLineIdState = editingLineIdState,
                    editModeState = editModeState,
                    editNameState = editNameState,
                    editCountState = editCountState,
                    orderItemIdState = orderItemIdState,
                    orderPackageItemIdState = orderPackageItemIdState,
                    dish = dish
                )
            },
            onSelectedItemClick = { item ->
                // Tapping the already selected line clears the selection.
                val currentLineId = readSelectedLineId(selectedLineIdState)
                val nextSelection = if (currentLineId == item.lineId) null else item
                updateSettledSelection(
                    selectedLineIdState = selectedLineIdState,
                    selectionKeyState = selectionKeyState,
                    editingLineIdState = editingLineIdState,
                    editModeState = editModeState,
                    editNameState = editNameState,
                    editCountState = editCountState,
                    orderItemIdState = orderItemIdState,
                    orderPackageItemIdState = orderPackageItemIdState,
                    selectedItem = nextSelection,
                    selectionKey = null
                )
            },
            onManageClick = { params.onRequestAddDish?.invoke() },
            onPrinterSettingsClick = authorizedAction("pos_settings_printer", orderId) {
                submitPreCheckPrint(orderId, context, scope)
            },
            onSquareUpClick = { params.onRequestSettle?.invoke() },
            modifier = Modifier
                .width(590.sdp())
                .fillMaxHeight()
        )
    } else {
        OrderDetailSelectedPanel(
            splitOrderTabs = params.splitOrderTabs,
            onSplitOrderSelected = params.onSplitOrderSelected,
            pageState = pageState,
            deskInfoState = deskInfoState,
            settledItems = summaryList,
            selectedDishId = readSelectionKey(selectionKeyState),
            onRestoreDish = { dish ->
                val current = readSelectionKey(selectionKeyState)
                val next = toggleSelection(current, dish.id)
                writeSelectionKey(selectionKeyState, next)
                if (next != null) {
                    // There is no settled line id in this branch, so the editing id is the
                    // selection key's String.hashCode() widened to Long; "a" gives 97L. The same
                    // dish id always gives the same value.
                    writeEditingLineId(editingLineIdState, next.hashCode().toLong())
                    writeEditMode(editModeState, OrderActionEditMode.EDIT_SUBMITTED)
                    writeSelectedDish(selectedDishState, dish)
                } else {
                    writeEditingLineId(editingLineIdState, null)
                    writeEditMode(editModeState, OrderActionEditMode.NONE)
                    writeSelectedDish(selectedDishState, null)
                }
            },
            bottomActionState = bottomActionState,
            onPrintClick = authorizedOperationEntry(
                operation = operation,
                onAllowed = { writePrintDialogShown(showPrintSettingsState, true) }
            ),
            onManageClick = { params.onRequestAddDish?.invoke() },
            onSquareUpClick = { params.onRequestSettle?.invoke() },
            modifier = Modifier
                .width(590.sdp())
                .fillMaxHeight()
        )
    }
}

/**
 * Handles a dish tap in the settled panel, either clearing the selection or replacing it with the
 * resolved settled line.
 */
private fun onDishSelected(
    params: OrderDetailPageParams,
    selectionKeyState: MutableState<String?>,
    selectedLineIdState: MutableState<Long?>,
    editingLineIdState: MutableState<Long?>,
    editModeState: MutableState<OrderActionEditMode>,
    editNameState: MutableState<String?>,
    editCountState: MutableState<Int?>,
    orderItemIdState: MutableState<Long?>,
    orderPackageItemIdState: MutableState<Long?>,
    dish: OrderDishUiState
) {
    val current = readSelectionKey(selectionKeyState)
    // Tapping the dish that is already selected clears the selection and every edit field.
    if (current == dish.id) {
        updateSettledSelection(
            selectedLineIdState = selectedLineIdState,
            selectionKeyState = selectionKeyState,
            editingLineIdState = editingLineIdState,
            editModeState = editModeState,
            editNameState = editNameState,
            editCountState = editCountState,
            orderItemIdState = orderItemIdState,
            orderPackageItemIdState = orderPackageItemIdState,
            selectedItem = null,
            selectionKey = null
        )
    } else {
        // Looks up the settled line behind this dish among the order items, package items and
        // package children; a null result clears the whole selection below.
        val selectedItem = resolveSettledSelectedItem(
            dish = dish,
            settlementItems = params.pageState.settlementItems,
            settlementPackageItems = params.pageState.settlementPackageItems,
            settlementPackageChildrenByItemId = params.pageState.settlementPackageChildrenByItemId
        )
        updateSettledSelection(
            selectedLineIdState = selectedLineIdState,
            selectionKeyState = selectionKeyState,
            editingLineIdState = editingLineIdState,
            editModeState = editModeState,
            editNameState = editNameState,
            editCountState = editCountState,
            orderItemIdState = orderItemIdState,
            orderPackageItemIdState = orderPackageItemIdState,
            selectedItem = selectedItem,
            selectionKey = selectedItem?.let { dish.id }
        )
    }
}

/**
 * Queues a pre-check print for the order and reports the result as a prominent notice.
 */
private fun submitPreCheckPrint(
    targetOrderId: Long?,
    context: Context,
    scope: CoroutineScope
) {
    // Without an order id nothing is queued, and the failure notice is shown at once instead of
    // launching a coroutine.
    if (targetOrderId == null) {
        CoreProminentNoticeManager.showError(
            context.getString(R.string.core_common_failed_to_queue_pre_check_print)
        )
        return
    }
    scope.launchIsolated {
        // The print request runs on the IO dispatcher, and the notices below run after it returns,
        // back on the caller's dispatcher.
        val submitted = withContext(Dispatchers.IO) {
            OrderActionApi.submitPreCheckPrint(targetOrderId)
        }
        // Only the Boolean result is reported; success and failure each show one notice using the
        // pre-check print strings.
        if (submitted) {
            CoreProminentNoticeManager.showSuccess(
                context.getString(R.string.core_common_pre_check_print_queued)
            )
        } else {
            CoreProminentNoticeManager.showError(
                context.getString(R.string.core_common_failed_to_queue_pre_check_print)
            )
        }
    }
}
