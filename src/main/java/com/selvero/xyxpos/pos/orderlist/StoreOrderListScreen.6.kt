package com.selvero.xyxpos.pos.orderlist

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListPresentationUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.hjq.toast.Toaster
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the print coordinator to queue a customer receipt for orderId, then tells the user by toast
 * whether it was queued.
 */
private suspend fun printStoreOrderReceipt(
    context: Context,
    orderId: Long,
) {
    // Cancellation is passed on; any other failure is reported to the user.
    val result = try {
        Result.success(
            withContext(Dispatchers.IO) {
                CorePrintCoordinatorStore.get().printCustomerOrder(orderId)
            },
        )
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled coroutine stops here and shows no failure toast.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
    result.onSuccess { queued ->
        if (queued) {
            Toaster.show(context.getString(R.string.core_common_reprint_queued))
        } else {
            Toaster.show(context.getString(R.string.core_common_reprint_not_queued))
        }
    }.onFailure { throwable ->
        val message = throwable.requestFailureTextOrNull()
            ?.resolve(context)
            ?: context.getString(R.string.core_common_reprint_not_queued)
        // Request failure text is used when the throwable has it; any other throwable falls back
        // to the not-queued string.
        Toaster.show(message)
    }
}

@Preview(showBackground = true)
@Composable
private fun StoreOrderListScreenPreview() {
    // This needs no order state, so it renders only themed text.
    OrderSystemTheme {
        Text("Order list preview", style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * When read during composition, value subscribes the calling composable to later changes of this
 * state.
 */
private fun readShopScopeSnapshot(state: State<StoreOrderShopScopeSnapshot>): StoreOrderShopScopeSnapshot = state.value

private fun readLongStateA(state: State<Long>): Long = state.value

private fun readTableDisplayArea(state: State<TableDisplayAreaSettings>): TableDisplayAreaSettings = state.value

private fun readLongStateB(state: State<Long>): Long = state.value

private fun readLongStateC(state: State<Long>): Long = state.value

/**
 * Writing through intValue keeps the Int unboxed, and each write schedules recomposition of the
 * readers of this state.
 */
private fun setIntStateA(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStateB(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setStringStateA(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSelectedIdsState(state: MutableState<Set<Long>>, value: Set<Long>) {
    state.value = value
}

private fun setFilterIndexState(state: MutableState<StoreOrderFilterIndex>, value: StoreOrderFilterIndex) {
    state.value = value
}

private fun setStringStateB(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIntStateC(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readStoreOrderListUiState(state: State<StoreOrderListUiState>): StoreOrderListUiState = state.value

private fun setLongStateD(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setDetailsState(state: MutableState<Map<Long, StoreOrderDetailUiState>>, value: Map<Long, StoreOrderDetailUiState>) {
    state.value = value
}

private fun setLongStateE(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setNamesState(state: MutableState<Map<Long, String>>, value: Map<Long, String>) {
    state.value = value
}

private fun setCountsState(state: MutableState<Map<Long, Int>>, value: Map<Long, Int>) {
    state.value = value
}

private fun setIntStateD(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStateE(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRefundDialogState(
    state: MutableState<StoreOrderRefundDialogPresentation?>,
    value: StoreOrderRefundDialogPresentation?,
) {
    state.value = value
}

private fun setOperationTargetState(
    state: MutableState<StoreOrderOperationTarget?>,
    value: StoreOrderOperationTarget?,
) {
    state.value = value
}

private fun setShopScopeTokenState(state: MutableState<ShopDataScopeToken?>, value: ShopDataScopeToken?) {
    state.value = value
}

private fun setFilterUiStateA(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

private fun setFilterUiStateB(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

private fun setFilterUiStateC(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

private fun setLongMapState(state: MutableState<Map<Long, Long>>, value: Map<Long, Long>) {
    state.value = value
}

private inline fun readPresentationUiState(
    state: State<StoreOrderListPresentationUiState>,
): StoreOrderListPresentationUiState = state.value

private fun setFilterUiStateD(state: MutableState<StoreOrderFilterUiState>, value: StoreOrderFilterUiState) {
    state.value = value
}

@Composable
private fun showRuntimeScreen(
    modifier: Modifier,
    state: StoreOrderListUiState,
    status: StoreOrderStatus,
    pollingIntervalMs: Long?,
    silentPatrolIntervalMs: Long?,
    pageSize: Long,
    onPrevPage: () -> Unit,
    onNextPage: () -> Unit,
) {
    // Arguments are passed by position, so they must follow the callee's parameter order.
    // pollingIntervalMs and silentPatrolIntervalMs are both Long?, so swapping them would still
    // compile.
    StoreOrderListRuntimeScreen(
        modifier,
        state,
        status,
        pollingIntervalMs,
        silentPatrolIntervalMs,
        pageSize,
        onPrevPage,
        onNextPage,
    )
}

@Composable
private fun showListScreen(
    modifier: Modifier,
    state: StoreOrderListUiState,
    status: StoreOrderStatus,
    pollingIntervalMs: Long?,
) {
    // Arguments are forwarded by position here too, without the patrol interval, page size or
    // paging callbacks.
    StoreOrderListScreen(
        modifier,
        state,
        status,
        pollingIntervalMs,
    )
}
