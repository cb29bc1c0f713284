/*
 * Drives a two-step store-order operation through state the caller holds:
 * onStoreOrderOperationRequest fetches the operation choices in a coroutine and opens them in the
 * refund-dialog presentation, and onStoreOrderOperationConfirm checks that presentation again and
 * submits. Both functions share the submitting flag and the presentation, and the confirm step
 * reads back the shop token that the request step captured. The request step can leave the
 * submitting flag set while a target is held. The confirm step sets it, and clears it either
 * through its finish callback or when the submission does not start. Shop and coordinator checks
 * are made just before each state change, so a shop switch or a concurrent operation stops the
 * flow with a notice.
 */
package com.selvero.xyxpos.pos.orderlist

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.app.PageContentPriority
import com.selvero.xyxpos.core.base.FlowTraceContent
import com.selvero.xyxpos.core.base.LocalFlowTrace
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.selvero.xyxpos.core.app.CorePageTransitionGate
import com.selvero.xyxpos.core.base.awaitNextDraw
import com.selvero.xyxpos.core.cache.CoreCacheWarmupCoordinator
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.LifecycleAwareOrderSyncObserver
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopNoteType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback3
import com.selvero.xyxpos.core.ui.authorization.authorizedCallback4
import com.selvero.xyxpos.core.ui.authorization.authorizedCallbackBy
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDetailUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderDiningType
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderFilterUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListItemUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderListPresentationUiState
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderSource
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderTimeType
import com.selvero.xyxpos.pos.dialog.CancelOrderDialog
import com.selvero.xyxpos.pos.order.TerminalOrderDetailScreen
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.core.R as CoreR
import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderRefundDialogUiState
import com.selvero.xyxpos.pos.order.OrderWorkflowStage
import kotlinx.coroutines.CoroutineScope
import android.os.Bundle
import androidx.compose.runtime.State
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.core.util.OrderUtil
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.hjq.toast.Toaster

/*
 * The store-order operation flow that first asks the backend for the operation choices (cancel
 * agreement, deposit refund, forced cancel) before submitting. It was split out of
 * StoreOrderListScreen.kt unchanged: nothing calls it, and the pieces it relies on
 * (StoreOrderAppCallback, fetchStoreOrderOperationChoices, the choices presentation) exist in no
 * file, so it stays out of the build until that flow is written.
 */

internal fun onStoreOrderOperationConfirm(
    shopId: Long?,
    coordinator: StoreOrderOperationCoordinator,
    context: Context,
    target: StoreOrderOperationTarget,
    scope: CoroutineScope,
    callback: StoreOrderAppCallback,
    presentationState: MutableState<StoreOrderRefundDialogPresentation>,
    submittingState: MutableState<Boolean>,
    reason: String,
    notifyCustomer: Boolean,
    refundDeposit: Boolean,
    forceCancel: Boolean
) {
    // Read once, so the checks and the transitions below all work from the same snapshot of the
    // presentation.
    val presentation = presentationState.value
    // A second confirm while the first is still submitting is dropped, and no notice is shown.
    if (presentation.submitting) return
    // Three conditions reject the confirm: the presentation cannot submit with the shop token
    // captured now, the shop bound to the screen is no longer the current shop, or the coordinator
    // already holds a target. Any of the three clears the dialog.
    if (!presentation.canSubmit(ShopDataScope.captureTokenOrNull()) ||
        shopId != ShopDataScope.currentShopIdOrNull() ||
        coordinator.activeTarget() != null
    ) {
        presentationState.value = presentation.clear()
        // The busy message is shown when the coordinator holds a target, and the other two causes
        // share the order-changed message.
        CoreProminentNoticeManager.showError(
            context.getString(
                if (coordinator.activeTarget() != null) {
                    R.string.core_action_operation_busy
                } else {
                    R.string.core_action_order_changed
                }
            )
        )
        return
    }

    // The presentation is marked as submitting for this target before the call, so a repeated
    // confirm stops at the submitting check above.
    presentationState.value = presentation.startSubmitting(target)
    submittingState.value = true
    // The token is read back from the presentation after startSubmitting. requireNotNull throws if
    // the presentation holds none, before anything is submitted.
    val operationToken = requireNotNull(presentationState.value.shopToken)
    // The cancel-agreement flag is the inverse of notifyCustomer, so notifying the customer sends
    // false. onFinished passes the cleanup to onStoreOrderOperationFinished with the same two
    // states.
    val started = submitStoreOrderOperation(
        coroutineScope = scope,
        target = target,
        operationCoordinator = coordinator,
        expectedRefundShopToken = operationToken,
        cancelReason = reason,
        cancelAgreement = !notifyCustomer,
        refundDeposit = refundDeposit,
        forceCancel = forceCancel,
        callback = callback,
        onFinished = {
            onStoreOrderOperationFinished(
                target = target,
                submittingState = submittingState,
                presentationState = presentationState
            )
        }
    )
    // When the submission does not start, the flag is cleared here and the presentation is
    // finished as a failed submission for this target.
    if (!started) {
        submittingState.value = false
        presentationState.value = presentationState.value.finishSubmitting(target, success = false)
    }
}

/**
 * First step of the flow: loads the operation choices for the target off the calling frame and
 * opens them in the presentation, or records the failure.
 */
internal fun onStoreOrderOperationRequest(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    context: Context,
    target: StoreOrderOperationTarget,
    coordinator: StoreOrderOperationCoordinator,
    callback: StoreOrderAppCallback,
    presentationState: MutableState<StoreOrderRefundDialogPresentation>,
    operationState: MutableState<StoreOrderFilterUiState>,
    targetState: MutableState<StoreOrderOperationTarget?>,
    reason: String,
    notifyCustomer: Boolean,
    refundDeposit: Boolean
) {
    // Another request or submit already holds the flag, so this tap is dropped.
    if (submittingState.value) {
        return
    }
    // The flag is set before the coroutine starts, so a second tap during the fetch stops at the
    // check above.
    submittingState.value = true
    scope.launchIsolated {
        try {
            // A null result ends the coroutine without opening choices. The finally block below
            // still runs.
            val choices = fetchStoreOrderOperationChoices(
                context = context,
                reason = reason,
                notifyCustomer = notifyCustomer,
                target = target,
                coordinator = coordinator,
                refundDeposit = refundDeposit,
                callback = callback
            ) ?: return@launchIsolated
            // The shop token is captured when the choices arrive, not when the request began, and
            // the confirm step later checks against this token.
            presentationState.value = presentationState.value.openChoices(
                target = target,
                shopToken = ShopDataScope.captureTokenOrNull(),
                choices = choices
            )
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so the scope sees it, and it still passes through the
            // finally block.
            throw cancellation
        } catch (throwable: Throwable) {
            // Any other failure cancels the operation through the coordinator and callback. Its
            // text, or the shop-context message, goes into the filter state's errorMessage.
            cancelStoreOrderOperationOnVisibleFailure(
                target = target,
                coordinator = coordinator,
                callback = callback,
                presentationState = presentationState
            )
            operationState.value = operationState.value.copy(errorMessage = throwable.orShopContextMessage(context))
        } finally {
            // The flag stays set while a target is held and the presentation shows no failure, so
            // the open choices keep blocking new requests. For example, choices opened with
            // targetState set and no failure leave submitting true, while a null target or a
            // recorded failure releases it.
            if (targetState.value == null || presentationState.value.failure != null) {
                submittingState.value = false
            }
        }
    }
}

