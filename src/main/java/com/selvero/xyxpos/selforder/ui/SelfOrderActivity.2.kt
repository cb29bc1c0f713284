package com.selvero.xyxpos.selforder.ui

import android.os.Bundle
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfMemberLoginUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMemberUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderScreenUiState
import com.selvero.xyxpos.selforder.bean.SelfPayResultUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfSubmittedOrderUiState
import kotlin.Lazy
import kotlinx.coroutines.Job

class SelfOrderActivity : SelfBaseActivity() {
    private var confirmationRefreshJob: Job? = null

    private var resumeRefreshJob: Job? = null

    // Assigned during construction.
    private val masterDataImportedListener: () -> Unit

    private val submittedOrderPendingPaymentHolder = mutableStateOf<SelfSubmittedOrderUiState?>(null)

    private val pendingApprovalResultHolder = mutableStateOf<SelfPayResultUiState?>(null)

    private val cartItemsHolder = mutableStateOf<List<SelfOrderCartItemUiState>>(emptyList())

    private val selectedCartLineIdsHolder = mutableStateOf<Set<String>>(emptySet())

    private val currentMemberHolder = mutableStateOf<SelfOrderMemberUiState?>(null)

    // Assigned during construction.
    private val memberLoginVerificationStateHolder: MutableState<SelfMemberVerificationUiState?>

    // Assigned during construction.
    private val memberEmailVerificationHolder: Lazy<SelfMemberEmailVerificationController>

    private val showMemberDialogHolder = mutableStateOf(false)

    private val showMemberRegisterDialogHolder = mutableStateOf(false)

    // Assigned during construction.
    private val productOptionDialogControllerHolder: Lazy<SelfProductOptionDialogController>

    // Assigned during construction.
    private val memberLoginUiStateHolder: MutableState<SelfMemberLoginUiState?>

    private val preparingConfirmationHolder = mutableStateOf(false)

    private val orderConfirmationHolder = mutableStateOf<SelfOrderConfirmUiState?>(null)

    private var submittingHolder = mutableStateOf(false)

    private var errorMessageHolder = mutableStateOf<String?>(null)

    /**
     * This is the settlement config revision whose changes have been applied to the confirmation.
     * Zero means none has been applied yet.
     */
    private var appliedSettlementConfigRevision: Long = 0L

    // Assigned during construction.
    private val settlementConfigChangedListener: () -> Unit

    // Assigned during construction.
    private val screenUiStateHolder: State<SelfOrderScreenUiState>

    /**
     * Each of these properties reads and writes a Compose mutableStateOf holder, so an assignment
     * here is observed by composition.
     */
    private var submittedOrderPendingPayment: SelfSubmittedOrderUiState?
        get() = submittedOrderPendingPaymentHolder.value
        set(value) {
            submittedOrderPendingPaymentHolder.value = value
        }

    private var pendingApprovalResult: SelfPayResultUiState?
        get() = pendingApprovalResultHolder.value
        set(value) {
            pendingApprovalResultHolder.value = value
        }

    private var cartItems: List<SelfOrderCartItemUiState>
        get() = cartItemsHolder.value
        set(value) {
            cartItemsHolder.value = value
        }

    private var selectedCartLineIds: Set<String>
        get() = selectedCartLineIdsHolder.value
        set(value) {
            selectedCartLineIdsHolder.value = value
        }

    /**
     * Outside code can set the member, but only this class can read it back.
     */
    internal var currentMember: SelfOrderMemberUiState?
        private get() = currentMemberHolder.value
        set(value) {
            currentMemberHolder.value = value
        }

    internal var memberLoginVerificationState: SelfMemberVerificationUiState?
        get() = memberLoginVerificationStateHolder.value
        set(value) {
            memberLoginVerificationStateHolder.value = value
        }

    private val memberEmailVerification: SelfMemberEmailVerificationController
        get() = memberEmailVerificationHolder.value

    internal var showMemberDialog: Boolean
        get() = showMemberDialogHolder.value
        set(value) {
            showMemberDialogHolder.value = value
        }

    private var showMemberRegisterDialog: Boolean
        get() = showMemberRegisterDialogHolder.value
        set(value) {
            showMemberRegisterDialogHolder.value = value
        }

    private val productOptionDialogController: SelfProductOptionDialogController
        get() = productOptionDialogControllerHolder.value

    private val productOptionDialogState: SelfProductOptionDialogUiState
        get() = productOptionDialogController.state

    internal var memberLoginUiState: SelfMemberLoginUiState?
        get() = memberLoginUiStateHolder.value
        set(value) {
            memberLoginUiStateHolder.value = value
        }

    private var preparingConfirmation: Boolean
        get() = preparingConfirmationHolder.value
        set(value) {
            preparingConfirmationHolder.value = value
        }

    private var orderConfirmation: SelfOrderConfirmUiState?
        get() = orderConfirmationHolder.value
        set(value) {
            orderConfirmationHolder.value = value
        }

    private var submitting: Boolean
        get() = submittingHolder.value
        set(value) {
            submittingHolder.value = value
        }

    private var errorMessage: String?
        get() = errorMessageHolder.value
        set(value) {
            errorMessageHolder.value = value
        }

    private val screenUiState: SelfOrderScreenUiState
        get() = screenUiStateHolder.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restoreMemberState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val member = currentMember ?: return
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return
        // The flag is written only when both a member and a current shop exist. Restore checks it
        // first, because getLong returns 0 for missing keys.
        outState.putBoolean(STATE_SAVED_MEMBER, true)
        // The shop id is saved so that a member verified in one shop is never restored into
        // another.
        outState.putLong(STATE_SAVED_MEMBER_SHOP_ID, shopId)
        outState.putLong(STATE_SAVED_MEMBER_ID, member.memberId)
        outState.putString(STATE_SAVED_MEMBER_NAME, member.displayName)
        outState.putString(STATE_SAVED_MEMBER_AVATAR, member.avatarUrl)
    }

    override fun onResume() {
        super.onResume()
        OrderSyncBridge.registerMasterDataImportedListener(masterDataImportedListener)
        // Inventory changes reuse the master-data listener, so both events trigger the same
        // handling. Both registrations must stay paired with the two unregister calls in onPause.
        OrderSyncBridge.registerInventoryChangedListener(masterDataImportedListener)
        OrderSyncBridge.registerSettlementConfigChangedListener(settlementConfigChangedListener)
        val currentSettlementConfigRevision = OrderSyncBridge.currentSettlementConfigRevision()
        // The stored revision starts at 0, so the first resume refreshes whenever the bridge
        // reports a nonzero revision. It also catches settlement config changes made while paused,
        // because the listener is unregistered then.
        if (currentSettlementConfigRevision != appliedSettlementConfigRevision) {
            refreshOrderConfirmationForSettlementConfig(currentSettlementConfigRevision)
        }
        // Cancel any earlier resume refresh so that repeated resumes never run two shop and menu
        // refreshes at once.
        resumeRefreshJob?.cancel()
        resumeRefreshJob = lifecycleScope.launchIsolated {
            // Shop info and menu are refreshed only after the first frame is drawn. Shop info is
            // refreshed before the menu.
            awaitActivityFirstFrame()
            refreshShopInfo(source = "on_resume")
            refreshMenu(source = "on_resume")
        }
    }

    /**
     * Jobs are cancelled and listeners removed before super.onPause, so no refresh or bridge
     * callback touches the screen while it is paused.
     */
    override fun onPause() {
        resumeRefreshJob?.cancel()
        resumeRefreshJob = null
        confirmationRefreshJob?.cancel()
        confirmationRefreshJob = null
        OrderSyncBridge.unregisterSettlementConfigChangedListener(settlementConfigChangedListener)
        OrderSyncBridge.unregisterInventoryChangedListener(masterDataImportedListener)
        OrderSyncBridge.unregisterMasterDataImportedListener(masterDataImportedListener)
        super.onPause()
    }

    // Restores the verified member only when it was saved for the current shop.
    private fun restoreMemberState(savedInstanceState: Bundle?) {
        val state = savedInstanceState ?: return
        if (!state.getBoolean(STATE_SAVED_MEMBER)) return
        val savedShopId = state.getLong(STATE_SAVED_MEMBER_SHOP_ID)
        // With no current shop, nothing is restored, because the saved member cannot be matched to
        // a shop.
        val currentShopId = ShopDataScope.currentShopIdOrNull() ?: return
        if (savedShopId != currentShopId) {
            return
        }
        // A missing or non-positive id means there is no usable member, so restore stops here.
        val memberId = state.getLong(STATE_SAVED_MEMBER_ID).takeIf { it > 0L } ?: return
        // A null or blank saved name falls back to the id-based label. For example, id 42 is shown
        // through self_member_id_format with 42.
        val memberName = state.getString(STATE_SAVED_MEMBER_NAME).orEmpty().ifBlank {
            getString(R.string.self_member_id_format, memberId)
        }
        currentMember = SelfOrderMemberUiState(
            memberId = memberId,
            displayName = memberName,
            avatarUrl = state.getString(STATE_SAVED_MEMBER_AVATAR)
        )
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (SelfMemberScanInputPolicy.shouldCaptureKeyEvent(event)) {
            // The member dialog gets first claim on scanner keys. Raw scan handling sees a key
            // only if the dialog path does not consume it. Keys the policy does not capture always
            // go to the default dispatch.
            if (shouldCaptureMemberDialogScan() && handleMemberDialogScanKeyEvent(event)) {
                return true
            }
            if (shouldCaptureRawScan() && handleRawScanKeyEvent(event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    companion object {
        private const val STATE_SAVED_MEMBER = "self_saved_member_verified"
        private const val STATE_SAVED_MEMBER_SHOP_ID = "self_saved_member_shop_id"
        private const val STATE_SAVED_MEMBER_ID = "self_saved_member_id"
        private const val STATE_SAVED_MEMBER_NAME = "self_saved_member_name"
        private const val STATE_SAVED_MEMBER_AVATAR = "self_saved_member_avatar"
    }
}
