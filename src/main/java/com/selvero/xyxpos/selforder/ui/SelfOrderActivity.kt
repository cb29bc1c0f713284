/*
 * Runs the self-order kiosk screen: menu, cart, member login, order confirmation and submission
 * all live here as Compose state, and one derived screen state is rebuilt from them for rendering.
 * onResume registers sync listeners and refreshes shop info and then the menu. Cart edits pass
 * stock and ingredient checks before going through updateCartItems. Submitting first builds a
 * confirmation through the repository, then submits, and then either shows an awaiting-approval
 * result or opens the payment-type screen and finishes. Member login runs from scanner key events
 * or typed input, and version counters, revisions and state-instance identity checks drop results
 * that arrive after the user has moved on.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.shop.resolvedLogoUrl
import com.selvero.xyxpos.core.input.CoreScannerKeyInput
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.base.SelfBaseActivity
import com.selvero.xyxpos.selforder.bean.SelfMemberLoginUiState
import com.selvero.xyxpos.selforder.bean.SelfMemberVerificationUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderCategoryUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMemberUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderMode
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState
import com.selvero.xyxpos.selforder.bean.toSelfOrderModeOrDefault
import com.selvero.xyxpos.selforder.data.SelfMemberRepository
import com.selvero.xyxpos.selforder.data.SelfOrderMenuData
import com.selvero.xyxpos.selforder.data.SelfOrderRepository
import com.selvero.xyxpos.selforder.data.SelfOrderRuntimeCache
import com.selvero.xyxpos.selforder.data.loadCartInventorySnapshot
import kotlinx.coroutines.Job
import android.os.Bundle
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderConfirmUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderScreenUiState
import com.selvero.xyxpos.selforder.bean.SelfPayResultUiState
import com.selvero.xyxpos.selforder.bean.SelfProductOptionDialogUiState
import com.selvero.xyxpos.selforder.bean.SelfSubmittedOrderUiState
import kotlin.Lazy
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import android.os.SystemClock
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import com.selvero.xyxpos.selforder.data.SelfMenuProductVisibilityPolicy
import com.selvero.xyxpos.selforder.data.toCurrencyText
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.selforder.data.discountedBaseUnitPrice
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.selforder.bean.SelfPayResultStatus
import com.selvero.xyxpos.core.data.order.OrderSubmissionSnapshotException
import com.selvero.xyxpos.core.data.order.toUserText
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.selforder.data.SelfOrderSubmissionException
import kotlinx.coroutines.isActive
import android.content.Intent

/**
 * Turns on the base activity's idle timeout and confirm navigation. It answers hasPendingSelfWork
 * so the base class knows whether a cart, confirmation or submitted order is in progress.
 */
class SelfOrderActivity : SelfBaseActivity() {

    /**
     * Created on first use without synchronization. First access is expected on the main thread,
     * where lifecycle callbacks and lifecycleScope coroutines run by default.
     */
    internal val repository by lazy(LazyThreadSafetyMode.NONE) {
        SelfOrderRepository(this)
    }
    internal val memberRepository by lazy(LazyThreadSafetyMode.NONE) {
        SelfMemberRepository()
    }
    /**
     * One listener instance serves both master-data imports and inventory changes, so both cause a
     * full menu reload tagged "master_data". The same reference must be passed to unregister in
     * onPause.
     */
    private val masterDataImportedListener: () -> Unit = { refreshMenu("master_data") }

    /**
     * Holds the latest settlement-config confirmation rebuild; starting a new rebuild or pausing
     * cancels the old one.
     */
    private var confirmationRefreshJob: Job? = null
    /**
     * Holds the shop-and-menu refresh started by onResume, so a quick pause/resume cycle does not
     * leave two waits running.
     */
    private var resumeRefreshJob: Job? = null
    /**
     * Bumped at the start of every menu refresh. A load whose captured version no longer equals
     * this value is discarded, so only the newest refresh updates the screen.
     */
    private var menuRefreshVersion = 0
    /**
     * Same rule as menuRefreshVersion, applied to shop name and logo loads.
     */
    private var shopRefreshVersion = 0

    override val selfIdleTimeoutEnabled: Boolean = true
    override val selfConfirmNavigationEnabled: Boolean = true

    /**
     * Read lazily from the launching intent's EXTRA_ORDER_MODE extra. It is passed into the screen
     * state and into every confirmation and submission call.
     */
    private val mode: SelfOrderMode by lazy(LazyThreadSafetyMode.NONE) {
        intent?.getStringExtra(EXTRA_ORDER_MODE).toSelfOrderModeOrDefault()
    }
    /**
     * Captured when the activity object is constructed, before onCreate. It seeds the cached shop
     * info and menu so the first frame can show content without waiting for a load.
     */
    private val initialShopId = ShopDataScope.currentShopIdOrNull()
    /**
     * Cached shop info is used only when its id matches the current shop, so a name or logo left
     * over from another shop is never shown.
     */
    private val initialShopInfo: ShopInfoEntity? = ShopInfoManager.peekShopInfo()
        ?.takeIf { info -> initialShopId != null && info.id == initialShopId }
    /**
     * A cached menu for the current shop lets the first frame show categories and products at
     * once. menuContentReady starts true in that case.
     */
    private val initialMenuData: SelfOrderMenuData? = SelfOrderRuntimeCache.peekMenu(initialShopId)
    /**
     * Zero means no selection yet; the first successful menu load replaces both ids with the
     * loaded selection.
     */
    private var selectedCategoryId by mutableLongStateOf(initialMenuData?.selectedCategoryId ?: 0L)
    private var selectedRootCategoryId by mutableLongStateOf(initialMenuData?.selectedRootCategoryId ?: 0L)

    /**
     * Falls back to a fixed display name when there is no matching shop info or its name is blank;
     * refreshShopInfo applies the same rule.
     */
    private var shopName by mutableStateOf(initialShopInfo?.name?.takeIf { it.isNotBlank() } ?: "Lucky POS")
    private var shopLogoUrl by mutableStateOf(initialShopInfo?.let { it.resolvedLogoUrl() }.orEmpty())
    private var categories by mutableStateOf<List<SelfOrderCategoryUiState>>(initialMenuData?.categories ?: emptyList())
    private var secondaryCategories by mutableStateOf<List<SelfOrderCategoryUiState>>(initialMenuData?.secondaryCategories ?: emptyList())
    private var secondaryCategoriesByRootId by mutableStateOf<Map<Long, List<SelfOrderCategoryUiState>>>(initialMenuData?.secondaryCategoriesByRootId ?: emptyMap())
    private var allProducts by mutableStateOf<List<SelfOrderProductUiState>>(initialMenuData?.products ?: emptyList())
    // Whether the menu content is ready. When a cached menu exists, treat it as ready to avoid loading.
    private var menuContentReady by mutableStateOf(initialMenuData != null)
    /**
     * Set only by the latest failed menu refresh and cleared by the next successful one. It is
     * shown through the screen state.
     */
    private var menuErrorMessage by mutableStateOf<String?>(null)
    /**
     * Non-null once an order has been submitted but payment has not started. While set, the cart
     * is locked, and back or pay reopens the payment page instead of editing the order.
     */
    private var submittedOrderPendingPayment by mutableStateOf<com.selvero.xyxpos.selforder.bean.SelfSubmittedOrderUiState?>(null)
    /**
     * When non-null, the whole screen is replaced by the awaiting-approval result page.
     */
    private var pendingApprovalResult by mutableStateOf<SelfPayResultUiState?>(null)
    private var cartItems by mutableStateOf(emptyList<com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState>())
    /**
     * Played after a product is added, so the UI can animate the item flying into the cart.
     */
    private val cartFlightState = SelfCartFlightState()
    /**
     * Always kept as a subset of the current cart line ids by updateCartItems. Deleted or emptied
     * lines therefore drop out of the selection.
     */
    private var selectedCartLineIds by mutableStateOf<Set<String>>(emptySet())
    // Currently logged-in member.
    internal var currentMember by mutableStateOf<SelfOrderMemberUiState?>(null)
    /**
     * Member found by keyword lookup who still has to pass password or email verification; set to
     * null on success or when verification closes.
     */
    internal var pendingMemberForLogin: SelfOrderMemberUiState? = null
    /**
     * Set only when a member is accepted through dynamic-code lookup or completed verification,
     * and cleared on any new input or lookup. openPayTypePage passes it to the authorization
     * policy.
     */
    internal var dynamicQrAuthorizedMemberId: Long? = null
    /**
     * True while a main-screen scan lookup is running; a second scan is ignored until it finishes.
     */
    internal var rawScanQuerying = false
    /**
     * Shop scope captured when the keyword lookup started. Verification and email-code sending
     * require the shop to still match it.
     */
    private var memberLoginShopToken: ShopDataScopeToken? = null
    /**
     * Incremented whenever verification closes or succeeds. In-flight scan and verification
     * coroutines compare their captured value to it and drop their results on mismatch.
     */
    internal var memberLoginVerificationRevision = 0L
    internal var memberLoginVerificationJob: Job? = null

    /**
     * Non-null switches the member dialog from login input to the verification form;
     * SelfScreenContent checks this before checking whether a member is logged in.
     */
    internal var memberLoginVerificationState by mutableStateOf<SelfMemberVerificationUiState?>(null)

    /**
     * Sends and switches email codes through read/write lambdas over memberLoginVerificationState.
     * validateScope throws when no shop token is held or when the shop has changed since the
     * keyword lookup.
     */
    private val memberEmailVerification by lazy(LazyThreadSafetyMode.NONE) {
        SelfMemberEmailVerificationController(
            resourceContext = this,
            scope = lifecycleScope,
            readState = { memberLoginVerificationState },
            writeState = { memberLoginVerificationState = it },
            failureMessage = { getString(com.selvero.xyxpos.core.R.string.core_common_failed_to_send_code) },
            validateScope = {
                ShopDataScope.requireUnchanged(requireNotNull(memberLoginShopToken))
            },
            logContext = { "shopId=${memberLoginShopToken?.shopId}" },
        )
    }
    internal var showMemberDialog by mutableStateOf(false)
    private var showMemberRegisterDialog by mutableStateOf(false)
    /**
     * Loads option dialog content through the repository. The count callbacks read the live cart,
     * so the dialog sees quantities already chosen per specification and per ingredient when
     * checking limits.
     */
    private val productOptionDialogController by lazy(LazyThreadSafetyMode.NONE) {
        SelfProductOptionDialogController(
            scope = lifecycleScope,
            load = repository::loadProductOptionDialogState,
            specificationCounts = ::selectedCountsBySpecification,
            ingredientCounts = { selectedIngredientInventoryCounts() },
            failureMessage = { getString(R.string.self_product_configuration_failed_to_load_please_try_again_later) },
            unavailableMessage = { getString(R.string.self_a_selected_item_is_no_longer_available_return_to_the) },
        )
    }
    /**
     * Input text, loading flag and error for the member login dialog. Each lookup compares this
     * exact instance to decide whether its result still applies.
     */
    internal var memberLoginUiState by mutableStateOf(SelfMemberLoginUiState())

    /**
     * True while the repository builds a confirmation; it locks the cart and blocks a second open
     * request.
     */
    private var preparingConfirmation by mutableStateOf(false)
    /**
     * Non-null switches the screen from the menu to the confirmation page.
     */
    private var orderConfirmation by mutableStateOf<SelfOrderConfirmUiState?>(null)

    /**
     * True from the start of a submit until its coroutine ends, including on cancellation through
     * the finally block.
     */
    private var submitting by mutableStateOf(false)
    private var errorMessage by mutableStateOf<String?>(null)
    /**
     * One buffer serves both the member dialog scan and the main-screen scan. openMemberDialog
     * clears it so keystrokes from one context do not join the other.
     */
    private val rawScanBuffer = CoreScannerKeyInput()

    // Settlement config revision the screen state was last built from.
    private var appliedSettlementConfigRevision = OrderSyncBridge.currentSettlementConfigRevision()
    /**
     * Reads the revision when the change is reported, then rebuilds the open confirmation for that
     * revision on the main scope.
     */
    private val settlementConfigChangedListener: () -> Unit = {
        val revision = OrderSyncBridge.currentSettlementConfigRevision()
        lifecycleScope.launchIsolated {
            refreshOrderConfirmationForSettlementConfig(revision)
        }
    }

    /**
     * Recomputed only when a Compose state read inside buildUiState changes, such as the cart,
     * products, selection, member or flags. Reads of plain fields do not trigger a rebuild.
     */
    private val screenUiState by derivedStateOf { buildUiState() }

    companion object {
        /**
         * Intent extra key callers use to choose the order mode.
         */
        const val EXTRA_ORDER_MODE = "self_order_mode"
        private const val KEY_SAVED_MEMBER_AVATAR = "self_saved_member_avatar"
        private const val KEY_SAVED_MEMBER_ID = "self_saved_member_id"
        private const val KEY_SAVED_MEMBER_NAME = "self_saved_member_name"
        private const val KEY_SAVED_MEMBER_SHOP_ID = "self_saved_member_shop_id"
        private const val KEY_SAVED_MEMBER_VERIFIED = "self_saved_member_verified"
        private const val TAG = "SelfOrderActivity"
        private const val TAG_REFRESH_TRACE = "RefreshTrace"

        // Cart line id of a product ordered without options.
        private fun simpleCartLineId(productId: Long): String = "p:$productId|simple"

        /**
         * Keys used by onSaveInstanceState and restoreMemberState; the flag key marks that a
         * member was saved at all.
         */
        private const val STATE_SAVED_MEMBER = "self_saved_member_verified"
        private const val STATE_SAVED_MEMBER_SHOP_ID = "self_saved_member_shop_id"
        private const val STATE_SAVED_MEMBER_ID = "self_saved_member_id"
        private const val STATE_SAVED_MEMBER_NAME = "self_saved_member_name"
        private const val STATE_SAVED_MEMBER_AVATAR = "self_saved_member_avatar"
    }

    private val submittedOrderPendingPaymentHolder = mutableStateOf<SelfSubmittedOrderUiState?>(null)

    private val pendingApprovalResultHolder = mutableStateOf<SelfPayResultUiState?>(null)

    private val cartItemsHolder = mutableStateOf<List<SelfOrderCartItemUiState>>(emptyList())

    private val selectedCartLineIdsHolder = mutableStateOf<Set<String>>(emptySet())

    private val currentMemberHolder = mutableStateOf<SelfOrderMemberUiState?>(null)

    private val showMemberDialogHolder = mutableStateOf(false)

    private val showMemberRegisterDialogHolder = mutableStateOf(false)

    private val preparingConfirmationHolder = mutableStateOf(false)

    private val orderConfirmationHolder = mutableStateOf<SelfOrderConfirmUiState?>(null)

    private var submittingHolder = mutableStateOf(false)

    private var errorMessageHolder = mutableStateOf<String?>(null)

    /**
     * Reading this creates the option dialog controller on first use. Null means the dialog is
     * closed.
     */
    private val productOptionDialogState: SelfProductOptionDialogUiState?
        get() = productOptionDialogController.state

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored after super.onCreate, so the member is in place before the first composition
        // reads currentMember.
        restoreMemberState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved without a member or a current shop. The shop id is saved alongside so a
        // restore under a different shop is rejected.
        val member = currentMember ?: return
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return
        outState.putBoolean(STATE_SAVED_MEMBER, true)
        outState.putLong(STATE_SAVED_MEMBER_SHOP_ID, shopId)
        outState.putLong(STATE_SAVED_MEMBER_ID, member.memberId)
        outState.putString(STATE_SAVED_MEMBER_NAME, member.displayName)
        outState.putString(STATE_SAVED_MEMBER_AVATAR, member.avatarUrl)
    }

    override fun onResume() {
        super.onResume()
        // Listeners are registered on every resume and removed in onPause, so sync callbacks
        // arrive only while the screen is in the foreground.
        OrderSyncBridge.registerMasterDataImportedListener(masterDataImportedListener)
        OrderSyncBridge.registerInventoryChangedListener(masterDataImportedListener)
        OrderSyncBridge.registerSettlementConfigChangedListener(settlementConfigChangedListener)
        // Catches settlement changes that happened while paused and were therefore not delivered
        // to the listener.
        val currentSettlementConfigRevision = OrderSyncBridge.currentSettlementConfigRevision()
        if (currentSettlementConfigRevision != appliedSettlementConfigRevision) {
            refreshOrderConfirmationForSettlementConfig(currentSettlementConfigRevision)
        }
        // refreshShopInfo and refreshMenu start their own coroutines on lifecycleScope. Cancelling
        // this job therefore only stops the first-frame wait or calls not yet made; loads already
        // started run on and rely on their version checks.
        resumeRefreshJob?.cancel()
        resumeRefreshJob = lifecycleScope.launchIsolated {
            awaitActivityFirstFrame()
            refreshShopInfo(source = "on_resume")
            refreshMenu(source = "on_resume")
        }
    }

    override fun onPause() {
        // Jobs are cancelled before super.onPause, and listeners are removed in the reverse order
        // of registration.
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
        // The flag distinguishes "no member saved" from a zero id read from a missing key.
        if (!state.getBoolean(STATE_SAVED_MEMBER)) return
        val savedShopId = state.getLong(STATE_SAVED_MEMBER_SHOP_ID)
        val currentShopId = ShopDataScope.currentShopIdOrNull() ?: return
        if (savedShopId != currentShopId) {
            return
        }
        // getLong returns 0 for a missing key, so only positive ids are accepted.
        val memberId = state.getLong(STATE_SAVED_MEMBER_ID).takeIf { it > 0L } ?: return
        // A blank saved name is replaced with the member-id format string, e.g. id 1024 is shown
        // through that format.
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
        // The two capture predicates are mutually exclusive: one requires the member dialog open,
        // the other requires it closed. At most one path consumes the scanner keys; everything
        // else goes to normal dispatch.
        if (SelfMemberScanInputPolicy.shouldCaptureKeyEvent(event)) {
            if (shouldCaptureMemberDialogScan() && handleMemberDialogScanKeyEvent(event)) {
                return true
            }
            if (shouldCaptureRawScan() && handleRawScanKeyEvent(event)) {
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * 构建自助点餐界面。
     *
     * 有待审核的支付结果时只显示结果页；否则按是否有待确认订单显示确认页或主点餐页。
     * 会员弹窗和商品选项弹窗叠加在这两个页面之上，返回键按弹窗层级依次关闭。
     */
    @Composable
    override fun SelfScreenContent(){
        // The awaiting-approval result takes over the whole screen. Dismissing it empties the cart
        // and finishes the activity, since the order is already submitted.
        val screenUiState = pendingApprovalResult
        if (screenUiState != null){
            SelfPayResultScreen(uiState = screenUiState, onDismiss = {
                pendingApprovalResult = null
                updateCartItems(emptyList())
                finish()
            })
            return
        }

        val orderConfirmationUiState = orderConfirmation
        when(orderConfirmationUiState){
            null -> {
                val selfOrderScreenUiState = this.screenUiState
                SelfOrderScreen(
                    uiState = selfOrderScreenUiState,
                    onBackClick = { requestSelfFinish() },
                    onSubmitClick = ::openOrderConfirmation,
                    onMemberClick = ::openMemberDialog,
                    onCategoryClick = ::selectPrimaryCategory,
                    onSecondaryCategoryClick = ::selectSecondaryCategory,
                    onAddProduct = ::addProduct,
                    onRemoveProduct = ::removeProduct,
                    onIncrementCartItem = ::incrementCartItem,
                    onDecrementCartItem = ::decrementCartItem,
                    onToggleCartItemSelected = ::toggleCartItemSelected,
                    onToggleAllCartItemsSelected = ::toggleAllCartItemsSelected,
                    onDeleteSelectedCartItems = ::deleteSelectedCartItems,
                    flightState = cartFlightState
                )
            }
            else -> {
                // The confirmation from the repository does not track submitting or the latest
                // error. Copying the live values in keeps the pay button and message in step with
                // submitOrder.
                val selfOrderConfirmUiState = orderConfirmationUiState.copy(
                    submitting = submitting,
                    errorMessage = errorMessage
                )
                SelfOrderConfirmScreen(
                    uiState = selfOrderConfirmUiState,
                    onBackClick = ::closeOrderConfirmation,
                    onPayClick = ::submitOrder
                )
            }
        }

        if (showMemberDialog){
            val member = currentMember
            val verificationState = memberLoginVerificationState
            when {
                // Verification takes priority over the login and logout forms, so a found member
                // stays on the password/email form until it succeeds or closes.
                verificationState != null -> SelfMemberVerificationDialog(
                    state = verificationState,
                    onInputChange = ::updateMemberLoginVerificationInput,
                    onSendCode = memberEmailVerification::send,
                    onSwitchMode = memberEmailVerification::toggleMode,
                    onConfirm = ::verifyMemberLoginInput,
                    onDismiss = ::closeMemberLoginVerification
                )
                member == null -> SelfMemberLoginDialog(
                    uiState = memberLoginUiState,
                    onInputChange = ::onMemberInputChange,
                    onQueryMember = ::queryMember,
                    onRegisterMember = {
                        showMemberDialog = false
                        showMemberRegisterDialog = true
                    },
                    onDismiss = {
                        showMemberDialog = false
                    }
                )
                else -> SelfMemberLogoutDialog(
                    onLogout = {
                        logoutMember()
                        showMemberDialog = false
                    },
                    onSwitchMember = ::switchMember,
                    onDismiss = {
                        showMemberDialog = false
                    }
                )
            }
        }

        if (showMemberRegisterDialog){
            // Closing the registration QR dialog returns to a freshly reset member login dialog.
            SelfMemberRegisterQrDialog {
                showMemberRegisterDialog = false
                openMemberDialog()
            }
        }

        productOptionDialogState?.let { productOptionDialogUiState ->
            SelfProductOptionDialog(
                uiState = productOptionDialogUiState,
                onDismiss = productOptionDialogController::close,
                onConfirm = ::addConfiguredProduct
            )
        }

        // Back is intercepted only while a dialog or the confirmation is showing. Otherwise the
        // base activity's back handling applies.
        val showPopup = productOptionDialogState != null ||
            showMemberRegisterDialog ||
            showMemberDialog ||
            orderConfirmationUiState != null

        BackHandler(
            enabled = showPopup
        ) {
            when {
                productOptionDialogState != null -> {
                    productOptionDialogController.close()
                    return@BackHandler
                }
                // Back from registration returns to the member dialog rather than closing
                // everything.
                showMemberRegisterDialog -> {
                    showMemberRegisterDialog = false
                    openMemberDialog()
                    return@BackHandler
                }
                // openMemberDialog closes verification and resets the login input, so back from
                // verification lands on an empty login form.
                memberLoginVerificationState != null -> {
                    openMemberDialog()
                    return@BackHandler
                }
                showMemberDialog -> {
                    showMemberDialog = false
                    return@BackHandler
                }
                orderConfirmationUiState != null -> {
                    closeOrderConfirmation()
                    return@BackHandler
                }
            }
        }
    }

    /**
     * Unknown ids are ignored. The first secondary category under the root is selected, or the
     * root itself when it has none. For example, root 10 with secondaries 11 and 12 selects 11,
     * while root 20 with none selects 20.
     */
    fun selectPrimaryCategory(categoryId: Long) {
        if (categories.none { it.id == categoryId }) return
        selectedRootCategoryId = categoryId
        val nextSecondaryCategories = secondaryCategoriesByRootId[categoryId].orEmpty()
        selectedCategoryId = nextSecondaryCategories.firstOrNull()?.id ?: categoryId
        secondaryCategories = nextSecondaryCategories.map { it.copy(selected = it.id == selectedCategoryId) }
        persistMenuSelection()
    }

    fun selectSecondaryCategory(categoryId: Long) {
        if (secondaryCategories.none { it.id == categoryId }) return
        selectedCategoryId = categoryId
        secondaryCategories = secondaryCategories.map { it.copy(selected = it.id == categoryId) }
        persistMenuSelection()
    }

    /**
     * Writes the selection back into the runtime cache so the next screen for the same shop starts
     * on it. It does nothing without a current shop or a cached menu.
     */
    private fun persistMenuSelection() {
        val shopId = ShopDataScope.currentShopIdOrNull() ?: return
        val current = SelfOrderRuntimeCache.peekMenu(shopId) ?: return
        SelfOrderRuntimeCache.updateMenu(
            expectedShopId = shopId,
            menuData = current.copy(
                categories = current.categories.map { it.copy(selected = it.id == selectedRootCategoryId) },
                secondaryCategories = secondaryCategories,
                selectedCategoryId = selectedCategoryId,
                selectedRootCategoryId = selectedRootCategoryId
            )
        )
    }

    private fun refreshMenu(source: String = "manual") {
        // The version is taken inside the coroutine. If refresh 1 finishes after refresh 2 has
        // started, refresh 1's data is dropped, and its error too.
        lifecycleScope.launchIsolated {
            val refreshVersion = menuRefreshVersion + 1
            menuRefreshVersion = refreshVersion
            val refreshStartElapsedRealtime = SystemClock.elapsedRealtime()
            CoreLogger.perf(
                "RefreshTrace",
                "self_order_menu_refresh start source=$source version=$refreshVersion root=$selectedRootCategoryId category=$selectedCategoryId"
            )
            // Cancellation is rethrown; any other failure becomes a failed result.
            val nextState = try {
                // Sends the current selection and per-product cart counts, then loads stock for
                // the existing cart lines against the freshly loaded products.
                val loadedState = repository.loadCategoriesAndProducts(
                    rootCategoryId = selectedRootCategoryId,
                    preferredSecondaryCategoryId = selectedCategoryId,
                    selectedCountsByProduct = selectedCountsByProduct()
                )
                val cartInventorySnapshot = repository.loadCartInventorySnapshot(
                    cartItems = cartItems,
                    products = loadedState.products
                )
                Result.success(loadedState to cartInventorySnapshot)
            } catch (throwable: Throwable) {
                if (throwable is CancellationException) throw throwable
                Result.failure(throwable)
            }
            nextState.onFailure { throwable ->
                CoreLogger.e("SelfOrderActivity", "自助菜单刷新失败", throwable)
                CoreLogger.perf(
                    "RefreshTrace",
                    "self_order_menu_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - refreshStartElapsedRealtime}ms"
                )
                // Only the newest refresh reports an error. menuContentReady still becomes true,
                // so the screen stops waiting and shows the message.
                if (refreshVersion == menuRefreshVersion) {
                    menuErrorMessage = getString(R.string.self_product_configuration_failed_to_load_please_try_again_later)
                    menuContentReady = true
                }
            }.onSuccess { (loadedState, cartInventorySnapshot) ->
                if (refreshVersion != menuRefreshVersion) {
                    CoreLogger.perf(
                        "RefreshTrace",
                        "self_order_menu_refresh discard source=$source version=$refreshVersion latest=$menuRefreshVersion cost=${SystemClock.elapsedRealtime() - refreshStartElapsedRealtime}ms"
                    )
                    return@onSuccess
                }
                categories = loadedState.categories
                secondaryCategories = loadedState.secondaryCategories
                secondaryCategoriesByRootId = loadedState.secondaryCategoriesByRootId
                allProducts = loadedState.products
                selectedCategoryId = loadedState.selectedCategoryId
                selectedRootCategoryId = loadedState.selectedRootCategoryId
                // Refreshes stock on each cart line without changing its count. A line's stock is
                // taken from the snapshot when the snapshot has its line id, even with a null
                // value; otherwise the old value is kept.
                cartItems = cartItems.map { item ->
                    val stockCount = if (cartInventorySnapshot.lineStockCounts.containsKey(item.lineId)) {
                        cartInventorySnapshot.lineStockCounts[item.lineId]
                    } else {
                        item.stockCount
                    }
                    // Rebuilt only for ingredients the line actually uses. An ingredient whose
                    // refreshed or previous stock is null is left out of the map.
                    val refreshedIngredientStockMap = linkedMapOf<Long, Int>()
                    item.ingredientCountsById.keys.forEach { ingredientId ->
                        val refreshedQty = if (cartInventorySnapshot.ingredientStockCounts.containsKey(ingredientId)) {
                            cartInventorySnapshot.ingredientStockCounts[ingredientId]
                        } else {
                            item.ingredientStockCountsById[ingredientId]
                        }
                        refreshedQty?.let { refreshedIngredientStockMap[ingredientId] = it }
                    }
                    item.copy(
                        stockCount = stockCount,
                        ingredientStockCountsById = refreshedIngredientStockMap
                    )
                }
                // Lets an open option dialog re-check its product against the new product list.
                productOptionDialogController.refresh(loadedState.products)
                menuErrorMessage = null
                menuContentReady = true
                // The cache is updated only when a shop is current, and the success timing is
                // logged only in that case.
                ShopDataScope.currentShopIdOrNull()?.let { shopId ->
                    SelfOrderRuntimeCache.updateMenu(
                        expectedShopId = shopId,
                        menuData = loadedState.copy(
                            secondaryCategories = secondaryCategories,
                            secondaryCategoriesByRootId = secondaryCategoriesByRootId,
                            selectedCategoryId = selectedCategoryId,
                            selectedRootCategoryId = selectedRootCategoryId
                        )
                    )
                    CoreLogger.perf(
                        "RefreshTrace",
                        "self_order_menu_refresh finish source=$source result=success categories=${categories.size} secondary=${secondaryCategories.size} products=${allProducts.size} cost=${SystemClock.elapsedRealtime() - refreshStartElapsedRealtime}ms"
                    )
                }
            }
        }
    }

    private fun refreshShopInfo(source: String) {
        lifecycleScope.launchIsolated {
            // The prefix increment assigns the new version before any suspension, so the stale
            // check below compares against later refreshes.
            val refreshVersion = ++shopRefreshVersion
            val startedAt = SystemClock.elapsedRealtime()
            CoreLogger.perf("RefreshTrace", "self_order_shop_refresh start source=$source version=$refreshVersion")
            runCatching {
                withContext(Dispatchers.IO) { ShopInfoManager.loadShopInfo() }
            }.onFailure {
                // runCatching also catches cancellation; rethrowing it here stops a cancelled
                // refresh from falling through to success or error handling.
                if (it is CancellationException) throw it
            }.onSuccess { shop ->
                // A newer refresh has started; drop this stale result.
                if (refreshVersion != shopRefreshVersion) {
                    CoreLogger.perf(
                        "RefreshTrace",
                        "self_order_shop_refresh discard source=$source version=$refreshVersion latest=$shopRefreshVersion cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                    )
                    return@onSuccess
                }
                val currentShopId = ShopDataScope.currentShopIdOrNull()
                // Shop info for a different shop than the current one is treated as missing, which
                // falls back to the default name and an empty logo.
                val scopedShop = shop?.takeIf { info -> currentShopId != null && info.id == currentShopId }
                shopName = scopedShop?.name.orEmpty().ifBlank { "Lucky POS" }
                shopLogoUrl = scopedShop?.resolvedLogoUrl().orEmpty()
                CoreLogger.perf(
                    "RefreshTrace",
                    "self_order_shop_refresh finish source=$source result=success hasLogo=${shopLogoUrl.isNotBlank()} cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }.onFailure {
                CoreLogger.e("SelfOrderActivity", "自助点餐店铺信息刷新失败", it)
                CoreLogger.perf(
                    "RefreshTrace",
                    "self_order_shop_refresh finish source=$source result=error cost=${SystemClock.elapsedRealtime() - startedAt}ms"
                )
            }
        }
    }

    private fun buildUiState(): SelfOrderScreenUiState {
        // Selection counts are summed per product across all cart lines, so a product shows its
        // total in the menu however its lines differ.
        val selectedCounts = selectedCountsByProduct()
        val enhancedProducts = allProducts.map { product ->
            product.copy(selectedCount = selectedCounts[product.id] ?: 0)
        }
        val enhancedSecondaryCategories = secondaryCategories.map { category ->
            category.copy(selected = category.id == selectedCategoryId)
        }
        val enhancedPrimaryCategories = categories.map { category ->
            category.copy(selected = category.id == selectedRootCategoryId)
        }
        // A selected secondary category decides the product filter; without one, the selected root
        // category does.
        val selectedCategory = enhancedSecondaryCategories.firstOrNull { it.selected }
            ?: enhancedPrimaryCategories.firstOrNull { it.selected }
        val visibleProducts = enhancedProducts.filter {
            SelfMenuProductVisibilityPolicy.isVisible(
                selectedRootCategoryId = selectedRootCategoryId,
                productCategoryId = it.categoryId,
                effectiveCategoryIds = selectedCategory?.filterCategoryIds.orEmpty()
            )
        }
        val activeCartItems = cartItems.filter { it.count > 0 }
        // Stock is checked against the total across lines of the same product and specification.
        // Two lines of product 5, spec 2, with counts 2 and 3 give 5; against stock 4, both lines
        // are flagged.
        val targetCountsByGroup = activeCartItems
            .groupBy { it.productId to it.specId }
            .mapValues { (_, lines) -> lines.sumOf { it.count } }
        // Keeps the first non-null stock value seen for each ingredient across cart lines.
        val currentStockCountsById = activeCartItems
            .flatMap { item -> item.ingredientStockCountsById.entries }
            .fold(linkedMapOf<Long, Int?>()) { acc, (ingredientId, stockCount) ->
                if (acc[ingredientId] == null) acc[ingredientId] = stockCount
                acc
            }
        val selectedInventoryCountsById = selectedIngredientInventoryCounts(activeCartItems)
        // An ingredient is short when the total required across the cart exceeds its stock.
        // Ingredients with unknown stock are never short.
        val shortfallIngredientIds = selectedInventoryCountsById.keys.filter { ingredientId ->
            val stockCount = currentStockCountsById[ingredientId] ?: return@filter false
            selectedInventoryCountsById.getOrDefault(ingredientId, 0) > stockCount
        }.toSet()
        val enhancedCartItems = activeCartItems.map { item ->
            val targetCount = targetCountsByGroup[item.productId to item.specId] ?: item.count
            item.copy(
                stockInsufficient = (item.stockCount != null && targetCount > item.stockCount) ||
                    item.ingredientCountsById.keys.any { it in shortfallIngredientIds }
            )
        }
        // Sums unit price times count over active lines. For example, 12.50 × 2 plus 3.00 × 1
        // gives 28.00.
        val totalAmount = enhancedCartItems.fold(BigDecimal.valueOf(0L)) { acc, item ->
            acc + item.unitPrice.multiply(BigDecimal.valueOf(item.count.toLong()))
        }
        val totalCount = enhancedCartItems.sumOf { it.count }
        return SelfOrderScreenUiState(
            mode = mode,
            shopName = shopName,
            shopLogoUrl = shopLogoUrl,
            categories = enhancedPrimaryCategories,
            secondaryCategories = enhancedSecondaryCategories,
            products = visibleProducts,
            cartItems = enhancedCartItems,
            selectedCartLineIds = selectedCartLineIds,
            totalCount = totalCount,
            totalAmount = totalAmount,
            totalAmountText = totalAmount.toCurrencyText(),
            member = currentMember,
            preparingConfirmation = preparingConfirmation,
            submitting = submitting,
            menuErrorMessage = menuErrorMessage,
            contentReady = menuContentReady
        )
    }

    /**
     * Ignored while the cart is locked or the product is sold out. A package already in the cart
     * is incremented on its first line instead of being configured again. Products needing options
     * open the dialog; others are added as the simple line.
     */
    internal

    fun addProduct(product: SelfOrderProductUiState) {
        if (cartInteractionLocked() || product.soldOut) return
        // A package already in the cart is incremented instead of being configured again.
        if (product.isPackage && product.selectedCount > 0) {
            val existingItem = cartItems.firstOrNull { it.productId == product.id } ?: return
            val beforeCount = existingItem.count
            incrementCartItem(existingItem)
            val afterCount = cartItems.firstOrNull { it.lineId == existingItem.lineId }?.count ?: 0
            // The flight animation plays only if the increment actually raised the count, not when
            // a stock check refused it.
            if (afterCount > beforeCount) {
                cartFlightState.play(product.id)
            }
            return
        }
        if (product.requiresManualSelection) {
            openProductOptionDialog(product)
            return
        }
        errorMessage = null
        val productCount = selectedCountsByProduct()[product.id] ?: 0
        // The first add uses the minimum count and later adds use the increment, both at least 1.
        // With minCount 3 and incrementCount 2, taps give 3, then 5.
        val step = if (productCount > 0) product.incrementCount.coerceAtLeast(1) else product.minCount.coerceAtLeast(1)
        // Compares against the product's total across all its lines. With stock 4 and 3 already in
        // the cart, a step of 2 is refused and the toast reports 1 left.
        product.stockCount?.also { stockCount ->
            if (productCount + step > stockCount) {
                showInsufficientStock(stockCount, productCount)
                return
            }
        }
        mergeCartItem(product.toSimpleCartItem(step))
    }

    /**
     * Decrements the first cart line of the product using the product's increment and minimum.
     */
    internal

    fun removeProduct(product: SelfOrderProductUiState) {
        if (cartInteractionLocked()) return
        val item = cartItems.firstOrNull { it.productId == product.id } ?: return
        decrementCartItem(
            lineId = item.lineId,
            decrementCount = product.incrementCount.coerceAtLeast(1),
            minCount = product.minCount.coerceAtLeast(1)
        )
    }

    /**
     * Looks the line up again by id, because the caller may hold an older copy.
     */
    internal

    fun incrementCartItem(cartItem: SelfOrderCartItemUiState) {
        if (cartInteractionLocked()) return
        val item = cartItems.firstOrNull { it.lineId == cartItem.lineId } ?: return
        val product = allProducts.firstOrNull { it.id == item.productId }
        val productIncrement = product?.incrementCount?.coerceAtLeast(1) ?: 1
        val targetCount = item.count + productIncrement
        // The line's own stock wins over the product's. The reserved count covers every line with
        // the same product and specification.
        val stockCount = item.stockCount ?: product?.stockCount
        val reservedCount = selectedCountForStockTarget(item)
        // Checked first; when an ingredient is short it shows its own toast and the count stays
        // unchanged.
        if (!canUseIngredientInventory(item, productIncrement)) return
        if (stockCount != null && reservedCount + productIncrement > stockCount) {
            showInsufficientStock(stockCount, reservedCount)
            return
        }
        updateCartItems(
            cartItems.map {
                if (it.lineId == item.lineId) {
                    // The price texts are recomputed from the unit price. The original total is
                    // shown only when the original price exceeds the unit price: unit 8.00,
                    // original 10.00, count 3 gives 24.00 and 30.00.
                    val unitPrice = it.unitPrice.multiply(BigDecimal.valueOf(targetCount.toLong()))
                    val originalUnitPrice = it.originalUnitPrice
                        .takeIf { price -> price.compareTo(it.unitPrice) > 0 }
                        ?.multiply(BigDecimal.valueOf(targetCount.toLong()))
                    it.copy(
                        count = targetCount,
                        totalPriceText = unitPrice.toCurrencyText(),
                        originalTotalPriceText = originalUnitPrice?.toCurrencyText()
                    )
                } else {
                    it
                }
            }
        )
    }

    /**
     * Uses the product's increment and minimum when the product is still in the menu, and 1 for
     * both otherwise.
     */
    internal

    fun decrementCartItem(cartItem: SelfOrderCartItemUiState) {
        if (cartInteractionLocked()) return
        val product = allProducts.firstOrNull { it.id == cartItem.productId }
        decrementCartItem(
            lineId = cartItem.lineId,
            decrementCount = product?.incrementCount?.coerceAtLeast(1) ?: 1,
            minCount = product?.minCount?.coerceAtLeast(1) ?: 1
        )
    }

    internal

    /**
     * Ids not present in the cart are ignored, so the selection never names a missing line.
     */
    fun toggleCartItemSelected(lineId: String, selected: Boolean) {
        if (cartInteractionLocked()) return
        val item = cartItems.firstOrNull { it.lineId == lineId } ?: return
        selectedCartLineIds = if (selected) {
            selectedCartLineIds + item.lineId
        } else {
            selectedCartLineIds - item.lineId
        }
    }

    internal

    /**
     * Selecting all takes only lines with a positive count, in cart order.
     */
    fun toggleAllCartItemsSelected(selected: Boolean) {
        if (cartInteractionLocked()) return
        selectedCartLineIds = if (selected) {
            cartItems.filter { it.count > 0 }.mapTo(LinkedHashSet()) { it.lineId }
        } else {
            emptySet()
        }
    }

    internal

    fun deleteSelectedCartItems() {
        if (cartInteractionLocked()) return
        val selectedIds = selectedCartLineIds
        if (selectedIds.isEmpty()) return
        updateCartItems(cartItems.filterNot { it.lineId in selectedIds })
    }

    /**
     * The cart is frozen while a confirmation is being prepared, is open, is submitting, or has
     * turned into an order awaiting payment.
     */
    private fun cartInteractionLocked(): Boolean {
        return preparingConfirmation ||
                submitting ||
                orderConfirmation != null ||
                submittedOrderPendingPayment != null
    }

    // A line that would fall below its minimum count is removed from the cart.
    private fun decrementCartItem(
        lineId: String,
        decrementCount: Int,
        minCount: Int
    ) {
        updateCartItems(
            cartItems.mapNotNull { item ->
                if (item.lineId == lineId) {
                    val currentCount = item.count
                    // With min 2 and decrement 1, count 3 becomes 2 and count 2 removes the line.
                    // With min 1 and decrement 2, count 2 would reach 0, so the line is removed.
                    if (currentCount <= minCount || currentCount - decrementCount < minCount) {
                        null
                    } else {
                        item.copy(
                            count = currentCount - decrementCount,
                            totalPriceText = item.unitPrice
                                .multiply(BigDecimal.valueOf((currentCount - decrementCount).toLong()))
                                .toCurrencyText(),
                            originalTotalPriceText = item.originalUnitPrice
                                .takeIf { it.compareTo(item.unitPrice) > 0 }
                                ?.multiply(BigDecimal.valueOf((currentCount - decrementCount).toLong()))
                                ?.toCurrencyText()
                        )
                    }
                } else {
                    item
                }
            }
        )
    }

    private fun openProductOptionDialog(product: SelfOrderProductUiState) {
        errorMessage = null
        productOptionDialogController.open(product)
    }

    internal

    /**
     * The dialog stays open when the merge is refused, so the customer can change the choice.
     */
    fun addConfiguredProduct(item: SelfOrderCartItemUiState) {
        if (productOptionDialogState == null || cartInteractionLocked()) return
        errorMessage = null
        if (mergeCartItem(item)) {
            productOptionDialogController.close()
        }
    }

    private fun mergeCartItem(newItem: SelfOrderCartItemUiState): Boolean {
        // The new item's full count is checked against ingredient and product stock before the
        // cart changes. False means a toast was shown and nothing was added.
        if (!canUseIngredientInventory(newItem, newItem.count)) return false
        val stockCount = newItem.stockCount ?: allProducts.firstOrNull { it.id == newItem.productId }?.stockCount
        val selectedCount = selectedCountForStockTarget(newItem)
        if (stockCount != null && selectedCount + newItem.count > stockCount) {
            showInsufficientStock(stockCount, selectedCount)
            return false
        }

        val currentItems = cartItems
        val existingIndex = currentItems.indexOfFirst { it.lineId == newItem.lineId }
        val nextItems = if (existingIndex < 0) {
            // A new line goes to the front of the cart list.
            listOf(newItem) + currentItems
        } else {
            currentItems.mapIndexed { index, item ->
                if (index == existingIndex) {
                    // Adding to an existing line sums the counts, for example 2 + 1 = 3. The line
                    // then takes the new item's ingredient maps and the stock just resolved, and
                    // its price texts are rebuilt for the new total.
                    val totalCount = item.count + newItem.count
                    val mergedIngredientCounts = newItem.ingredientCountsById
                    val mergedIngredientStockCounts = newItem.ingredientStockCountsById
                    item.copy(
                        count = totalCount,
                        ingredientCountsById = mergedIngredientCounts,
                        ingredientStockCountsById = mergedIngredientStockCounts,
                        totalPriceText = item.unitPrice
                            .multiply(BigDecimal.valueOf(totalCount.toLong()))
                            .toCurrencyText(),
                        originalTotalPriceText = item.originalUnitPrice
                            .takeIf { it.compareTo(item.unitPrice) > 0 }
                            ?.multiply(BigDecimal.valueOf(totalCount.toLong()))
                            ?.toCurrencyText(),
                        stockCount = stockCount
                    )
                } else {
                    item
                }
            }
        }
        updateCartItems(nextItems)
        cartFlightState.play(newItem.productId)
        return true
    }

    /**
     * Drops lines with zero count and prunes the selection to the remaining line ids. Cart edits
     * and clears go through here.
     */
    private fun updateCartItems(nextItems: List<SelfOrderCartItemUiState>) {
        val cleanedItems = nextItems.filter { it.count > 0 }
        cartItems = cleanedItems
        val cleanedLineIds = cleanedItems.mapTo(LinkedHashSet()) { it.lineId }
        selectedCartLineIds = selectedCartLineIds
            .filterTo(LinkedHashSet()) { selectedId -> selectedId in cleanedLineIds }
    }

    private fun selectedCountsByProduct(): Map<Long, Int> = cartItems
        .groupBy { it.productId }
        .mapValues { (_, items) -> items.sumOf { it.count } }

    /**
     * Counts lines that share both product id and specification id; a null specification matches
     * only other null specifications.
     */
    private fun selectedCountForStockTarget(targetItem: SelfOrderCartItemUiState): Int = cartItems
        .asSequence()
        .filter { selectedItem ->
            selectedItem.productId == targetItem.productId &&
                selectedItem.specId == targetItem.specId
        }
        .sumOf { it.count }

    /**
     * Lines without a specification are skipped. The option dialog receives this through its count
     * callback.
     */
    fun selectedCountsBySpecification(productId: Long): Map<Long, Int> = cartItems
        .asSequence()
        .filter { it.productId == productId && it.specId != null }
        .groupBy { it.specId!! }
        .mapValues { (_, items) -> items.sumOf { it.count } }

    /**
     * Multiplies each line's per-item ingredient need by its count and sums per ingredient. Line A
     * uses ingredient 7 twice at count 3, and line B uses it once at count 4, for a total of 10.
     */
    internal fun selectedIngredientInventoryCounts(
        items: List<SelfOrderCartItemUiState> = cartItems,
    ): Map<Long, Int> {
        val counts = LinkedHashMap<Long, Int>()
        items.forEach { item ->
            item.ingredientCountsById.forEach { (ingredientId, requiredPerItem) ->
                val requiredCount = requiredPerItem * item.count
                if (requiredCount > 0) {
                    counts[ingredientId] = (counts[ingredientId] ?: 0) + requiredCount
                }
            }
        }
        return counts
    }

    private fun canUseIngredientInventory(
        item: SelfOrderCartItemUiState,
        additionalItemCount: Int,
    ): Boolean {
        // Items without ingredients, or with nothing to add, always pass.
        if (item.ingredientCountsById.isEmpty() || additionalItemCount <= 0) return true
        val currentIngredientCounts = selectedIngredientInventoryCounts()
        var hasStockShortage = false
        item.ingredientCountsById.forEach { (ingredientId, requiredPerItem) ->
            val stockCount = (sequenceOf(item) + cartItems.asSequence())
                .firstNotNullOfOrNull { it.ingredientStockCountsById[ingredientId] }
            if (stockCount != null) {
                val requiredAdditional = requiredPerItem * additionalItemCount
                val selectedCount = currentIngredientCounts[ingredientId] ?: 0
                // Stock 10, 6 already required, 2 per item and 3 more items: 6 + 6 = 12 > 10, so
                // the add is refused.
                if (selectedCount + requiredAdditional > stockCount) {
                    hasStockShortage = true
                }
            }
        }
        if (hasStockShortage) {
            Toaster.show(getString(R.string.self_insufficient_stock))
        }
        return !hasStockShortage
    }

    private fun showInsufficientStock(
        stockCount: Int,
        selectedCount: Int,
    ) {
        // Clamped at zero, so an over-reserved cart reports 0 left rather than a negative number.
        val remaining = (stockCount - selectedCount).coerceAtLeast(0)
        Toaster.show(getString(R.string.self_insufficient_stock_only_left_format, remaining))
    }

    /**
     * Simple products always share the line id simpleCartLineId, so repeated adds merge into one
     * line. The original total text appears only when the list price exceeds the discounted price.
     */
    private fun SelfOrderProductUiState.toSimpleCartItem(
        count: Int,
    ): SelfOrderCartItemUiState = SelfOrderCartItemUiState(
        lineId = simpleCartLineId(id),
        productId = id,
        name = name,
        count = count,
        unitPrice = discountedBaseUnitPrice(price),
        baseUnitPrice = price,
        coverUrl = coverUrl,
        targetId = targetId,
        stockCount = stockCount,
        totalPriceText = discountedBaseUnitPrice(price).multiply(BigDecimal.valueOf(count.toLong())).toCurrencyText(),
        originalUnitPrice = price,
        originalTotalPriceText = price
            .takeIf { it > discountedBaseUnitPrice(price) }
            ?.multiply(BigDecimal.valueOf(count.toLong()))
            ?.toCurrencyText(),
    )

    /**
     * Any positive cart line, a preparation, a submission or an unpaid submitted order counts as
     * unfinished work for the base activity.
     */
    override fun hasPendingSelfWork(): Boolean {
        return preparingConfirmation ||
            submitting ||
            submittedOrderPendingPayment != null ||
            cartItems.any { it.count > 0 }
    }

    fun requestOpenSettings() {
        openSelfSettings()
    }

    private fun openSelfSettings() {
        JumpCenter.jump(this, RouterConfig.selfOrderSettingActivityUri())
    }

    /**
     * Checks a fresh snapshot of the screen state: an empty cart or a stock shortage sets a
     * message instead of opening the confirmation. The snapshot's cart lines, with their stock
     * flags, are what gets priced.
     */
    fun openOrderConfirmation() {
        if (preparingConfirmation || submitting) return
        val state = buildUiState()
        if (!state.canSubmit) {
            errorMessage = getString(
                if (state.hasInsufficientStock) {
                    R.string.self_insufficient_stock
                } else {
                    R.string.self_please_select_a_dish_first
                },
            )
            return
        }
        preparingConfirmation = true
        errorMessage = null
        lifecycleScope.launchIsolated {
            // 先记录结算配置 revision;确认单生成后若 revision 已变化,再按最新 revision 刷新确认单。
            val configRevision = OrderSyncBridge.currentSettlementConfigRevision()
            runCatching {
                repository.buildOrderConfirmation(
                    mode = mode,
                    items = state.cartItems,
                    allProducts = allProducts,
                )
            }
                .onFailure { throwable ->
                    if (throwable is CancellationException) {
                        // The flag is cleared before rethrowing, so a cancelled build does not
                        // leave the cart locked.
                        preparingConfirmation = false
                        throw throwable
                    }
                    preparingConfirmation = false
                    val message = resolveOrderFailureMessage(throwable)
                    errorMessage = message
                    Toaster.show(message)
                }
                .onSuccess { confirmation ->
                    preparingConfirmation = false
                    orderConfirmation = confirmation
                    // If the settlement config changed while the build ran, the confirmation is
                    // rebuilt for the latest revision straight away.
                    appliedSettlementConfigRevision = configRevision
                    val latestConfigRevision = OrderSyncBridge.currentSettlementConfigRevision()
                    if (latestConfigRevision != configRevision) {
                        refreshOrderConfirmationForSettlementConfig(latestConfigRevision)
                    }
                }
        }
    }

    internal fun closeOrderConfirmation() {
        if (submitting) return
        // Once an order has been submitted, leaving the confirmation goes to payment instead of
        // back to an editable cart.
        val pendingOrder = submittedOrderPendingPayment
        if (pendingOrder != null) {
            openPayTypePage(pendingOrder)
            return
        }
        orderConfirmation = null
        errorMessage = null
    }

    internal fun refreshOrderConfirmationForSettlementConfig(expectedRevision: Long) {
        // With no confirmation open, nothing needs rebuilding; recording the revision is enough,
        // because the next build reads current config.
        if (orderConfirmation == null) {
            appliedSettlementConfigRevision = expectedRevision
            return
        }
        // A submitting or submitted order is not re-priced.
        if (submitting || submittedOrderPendingPayment != null) return
        // Only the newest rebuild is kept running.
        confirmationRefreshJob?.cancel()
        confirmationRefreshJob = lifecycleScope.launchIsolated {
            val currentState = buildUiState()
            // Cancellation is passed on; any other failure becomes a failed result.
            val result: Result<SelfOrderConfirmUiState> = try {
                Result.success(repository.buildOrderConfirmation(mode, currentState.cartItems, allProducts))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
            // The result applies only if the confirmation is still open and no submission has
            // started meanwhile.
            result.onSuccess { confirmation ->
                if (orderConfirmation != null && !submitting) {
                    orderConfirmation = confirmation
                    errorMessage = null
                    // On failure the applied revision stays old, so the next onResume sees the
                    // mismatch and tries again.
                    appliedSettlementConfigRevision = expectedRevision
                }
            }.onFailure { throwable ->
                CoreLogger.e(
                    "SelfOrderActivity",
                    "\u7ed3\u7b97\u914d\u7f6e\u53d8\u5316\u540e\u5237\u65b0\u81ea\u52a9\u8ba2\u5355\u786e\u8ba4\u9875\u5931\u8d25",
                    throwable
                )
            }
            confirmationRefreshJob = null
        }
    }

    /**
     * Opens the payment page again when an order is already awaiting payment. Otherwise it
     * validates, submits the cart, and routes to either the approval result or payment.
     */
    internal fun submitOrder() {
        if (submitting) return
        val pendingOrder = submittedOrderPendingPayment
        if (pendingOrder != null) {
            openPayTypePage(pendingOrder)
            return
        }
        val currentState = buildUiState()
        if (!currentState.canSubmit) {
            errorMessage = getString(
                if (currentState.hasInsufficientStock) R.string.self_insufficient_stock
                else R.string.self_please_select_a_dish_first
            )
            return
        }
        submitting = true
        errorMessage = null
        lifecycleScope.launchIsolated {
            val result: Result<SelfSubmittedOrderUiState> = try {
                // Cancellation is passed on; any other failure becomes a failed result.
                try {
                    Result.success(
                        repository.submitOrder(mode, currentState.member, currentState.cartItems, allProducts)
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            } finally {
                // Reset in finally so both cancellation and failure release the cart lock.
                submitting = false
            }
            val submittedOrder = result.getOrNull()
            if (submittedOrder == null) {
                CoreLogger.e(
                    "SelfOrderSubmit",
                    "\u81ea\u52a9\u4e0b\u5355\u5931\u8d25 mode=$mode cartItems=${currentState.cartItems}",
                    result.exceptionOrNull()
                )
                errorMessage = resolveOrderFailureMessage(result.exceptionOrNull())
                return@launchIsolated
            }
            // The order exists even with a sync issue, so the flow continues after a prominent
            // warning.
            val syncIssue = submittedOrder.syncIssue
            if (syncIssue != null) {
                CoreLogger.e(
                    "SelfOrderSubmit",
                    "\u8ba2\u5355\u5df2\u63d0\u4ea4\u4f46\u540e\u7eed\u901a\u77e5\u672a\u5b8c\u6210 orderId=" +
                        "${submittedOrder.orderId} issue=$syncIssue"
                )
                CoreProminentNoticeManager.showWarning(
                    getString(CoreR.string.core_order_submitted_notification_failed)
                )
            }
            // Orders awaiting approval skip payment: the confirmation and cart are cleared and the
            // result page is shown.
            if (submittedOrder.awaitingApproval) {
                orderConfirmation = null
                errorMessage = null
                updateCartItems(emptyList())
                pendingApprovalResult = SelfPayResultUiState(
                    getString(CoreR.string.core_common_submitted_awaiting_approval),
                    getString(R.string.self_contact_staff),
                    submittedOrder.takeNo,
                    SelfPayResultStatus.SUCCESS,
                    submittedOrder.totalAmountText,
                    CoreTimeManager.currentShopDateTime(),
                    submittedOrder.orderId.toString(),
                    getString(CoreR.string.core_common_submitted_awaiting_approval),
                    5,
                    getString(CoreR.string.core_ui_order_submitted)
                )
                return@launchIsolated
            }
            // Stored before opening payment, so a failed launch can be retried through pay or
            // back.
            submittedOrderPendingPayment = submittedOrder
            openPayTypePage(submittedOrder)
        }
    }

    /**
     * Known submission and snapshot errors map to specific messages. Anything else uses a request
     * failure text when one is available, and a generic retry message otherwise.
     */
    private fun resolveOrderFailureMessage(throwable: Throwable?): String {
        return when (throwable) {
            is OrderSubmissionSnapshotException -> throwable.toUserText().resolve(this)
            is SelfOrderSubmissionException.SoldOut -> {
                getString(R.string.self_selected_item_is_sold_out_please_choose_another_item)
            }

            is SelfOrderSubmissionException.ProductUnavailable -> {
                getString(R.string.self_a_selected_item_is_no_longer_available_return_to_the)
            }

            is SelfOrderSubmissionException.InsufficientStock -> {
                getString(R.string.self_insufficient_stock_only_left_format, throwable.availableCount)
            }

            else -> throwable.requestFailureTextOrNull()
                ?.resolve(this)
                ?: getString(R.string.self_order_submission_failed_please_try_again_later)
        }
    }

    /**
     * Logs only non-null failures and prefers a request failure text over the generic lookup
     * message.
     */
    internal fun memberLookupFailureMessage(failure: Throwable?): String {
        failure?.let { CoreLogger.e("SelfMember", "会员查询失败", it) }
        return failure.requestFailureTextOrNull()?.resolve(this)
            ?: getString(R.string.self_member_query_failed)
    }

    /**
     * Cancels any verification and clears partial scanner input. It resets the login form before
     * showing the dialog.
     */
    internal fun openMemberDialog() {
        closeMemberLoginVerification()
        rawScanBuffer.clear()
        memberLoginUiState = SelfMemberLoginUiState()
        showMemberDialog = true
    }

    /**
     * Main-screen scanning is active only when no dialog, confirmation, preparation or submission
     * is in the way.
     */
    private fun shouldCaptureRawScan(): Boolean {
        return !showMemberDialog &&
            !showMemberRegisterDialog &&
            productOptionDialogState == null &&
            orderConfirmation == null &&
            !preparingConfirmation &&
            !submitting
    }

    /**
     * Dialog scanning needs the login form itself: the dialog open, no member logged in, and
     * nothing else on top.
     */
    private fun shouldCaptureMemberDialogScan(): Boolean {
        return showMemberDialog &&
            currentMember == null &&
            !showMemberRegisterDialog &&
            productOptionDialogState == null &&
            orderConfirmation == null &&
            !submitting
    }

    /**
     * Scans typed into the member dialog fall back to account or phone lookup when the dynamic
     * code matches nothing.
     */
    private fun handleMemberDialogScanKeyEvent(event: KeyEvent): Boolean {
        return rawScanBuffer.dispatch(event) { input ->
            queryScannedMember(input, fallbackToKeyword = true)
        }
    }

    private fun handleRawScanKeyEvent(event: KeyEvent): Boolean {
        return rawScanBuffer.dispatch(event) { input ->
            handleRawMemberScan(input)
        }
    }

    /**
     * Main-screen scans try only the dynamic member code, with no keyword fallback, and log the
     * member in directly on a match.
     */
    internal fun handleRawMemberScan(raw: String) {
        if (currentMember != null) {
            Toaster.show(getString(R.string.self_already_logged_in_as_a_member_please_switch_or_log))
            return
        }
        if (rawScanQuerying) return

        dynamicQrAuthorizedMemberId = null
        rawScanQuerying = true
        val revision = memberLoginVerificationRevision
        lifecycleScope.launchIsolated {
            try {
                // Any exception, cancellation included, becomes null here. The isActive check
                // below then stops a cancelled coroutine from applying anything.
                val member = runCatching {
                    memberRepository.queryMemberByDynamicCode(raw)
                }.getOrNull()

                // A verification closed or completed during the query bumps the revision, which
                // voids this result.
                if (!isActive || revision != memberLoginVerificationRevision) return@launchIsolated

                if (member != null) {
                    currentMember = member
                    dynamicQrAuthorizedMemberId = member.memberId
                } else {
                    Toaster.show(getString(R.string.self_member_not_found_please_confirm_member_number_or_mobile_phone))
                }
            } finally {
                rawScanQuerying = false
            }
        }
    }

    /**
     * Scanner input ending in a line break is treated as a finished scan. Every edit clears the
     * dynamic-code authorization.
     */
    internal fun onMemberInputChange(input: String) {
        dynamicQrAuthorizedMemberId = null
        if (input.endsWith("\n") || input.endsWith("\r")) {
            queryScannedMember(input, fallbackToKeyword = true)
        } else {
            memberLoginUiState = memberLoginUiState.copy(
                inputText = input,
                errorMessage = null
            )
        }
    }

    internal fun queryMember() {
        queryScannedMember(memberLoginUiState.inputText, fallbackToKeyword = true)
    }

    /**
     * Blank input or a lookup already loading is ignored. Each result applies only while
     * memberLoginUiState is still the exact loading instance, so any later change to the form
     * voids it.
     */
    private fun queryScannedMember(
        raw: String,
        fallbackToKeyword: Boolean = false
    ) {
        val normalizedCode = raw.trim()
        if (normalizedCode.isBlank() || memberLoginUiState.loading) return

        closeMemberLoginVerification()
        dynamicQrAuthorizedMemberId = null

        val loadingState = memberLoginUiState.copy(
            inputText = SelfMemberScanInputPolicy.visibleInputAfterScan(),
            loading = true,
            errorMessage = null
        )
        memberLoginUiState = loadingState

        lifecycleScope.launchIsolated {
            try {
                // Cancellation is rethrown; any other failure is kept as a failed result
                val dynamicMemberResult = try {
                    Result.success(memberRepository.queryMemberByDynamicCode(normalizedCode))
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    Result.failure(e)
                }
                if (!isActive || !showMemberDialog || memberLoginUiState !== loadingState) {
                    return@launchIsolated
                }

                val dynamicMember = dynamicMemberResult.getOrNull()
                // A failed or empty dynamic lookup falls back to keyword lookup. Loading is
                // cleared first, because the keyword lookup refuses to start while loading.
                if (dynamicMember == null && fallbackToKeyword) {
                    memberLoginUiState = memberLoginUiState.copy(loading = false)
                    queryMemberByKeyword(normalizedCode, visibleInput = normalizedCode)
                    return@launchIsolated
                }
                dynamicMemberResult.exceptionOrNull()?.let { failure ->
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        errorMessage = memberLookupFailureMessage(failure)
                    )
                    return@launchIsolated
                }

                if (dynamicMember == null) {
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        errorMessage = getString(R.string.self_member_not_found_please_confirm_member_number_or_mobile_phone)
                    )
                    return@launchIsolated
                }

                currentMember = dynamicMember
                dynamicQrAuthorizedMemberId = dynamicMember.memberId
                memberLoginUiState = memberLoginUiState.copy(loading = false, errorMessage = null)
                showMemberDialog = false
            } finally {
                // Clears loading only if nothing else replaced the state, so a newer lookup's
                // state is not overwritten.
                if (memberLoginUiState === loadingState) {
                    memberLoginUiState = loadingState.copy(loading = false)
                }
            }
        }
    }

    /** 输入账号/手机号查询会员，命中后进入密码验证 */
    private fun queryMemberByKeyword(keyword: String, visibleInput: String) {
        val normalizedKeyword = keyword.trim()
        if (normalizedKeyword.isBlank() || memberLoginUiState.loading) return
        dynamicQrAuthorizedMemberId = null
        val loadingState = memberLoginUiState.copy(
            inputText = visibleInput,
            loading = true,
            errorMessage = null
        )
        memberLoginUiState = loadingState
        lifecycleScope.launchIsolated {
            try {
                var shopToken: ShopDataScopeToken? = null
                val result = try {
                    // The token is captured before the query, and a shop switch during the query
                    // turns the result into a failure.
                    val capturedToken = ShopDataScope.captureToken()
                    shopToken = capturedToken
                    val member = memberRepository.queryMember(normalizedKeyword)
                    // 查询期间店铺发生切换时按失败处理
                    ShopDataScope.requireUnchanged(capturedToken)
                    Result.success(member)
                } catch (failure: Throwable) {
                    if (failure is CancellationException) throw failure
                    Result.failure(failure)
                }
                if (!isActive || !showMemberDialog || memberLoginUiState !== loadingState) return@launchIsolated
                val member = result.getOrNull()
                if (result.isFailure) {
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        errorMessage = memberLookupFailureMessage(result.exceptionOrNull())
                    )
                    return@launchIsolated
                }
                if (member == null) {
                    memberLoginUiState = memberLoginUiState.copy(
                        loading = false,
                        errorMessage = getString(R.string.self_member_not_found_please_confirm_member_number_or_mobile_phone)
                    )
                    return@launchIsolated
                }
                // A found member must still verify. Setting the verification state swaps the
                // dialog to the password form, and the held token ties the verification to this
                // shop.
                pendingMemberForLogin = member
                memberLoginShopToken = requireNotNull(shopToken)
                memberLoginVerificationState = SelfMemberVerificationUiState(
                    memberId = member.memberId,
                    memberName = member.displayName,
                    memberEmail = member.email,
                    mode = "password"
                )
                memberLoginUiState = memberLoginUiState.copy(loading = false, errorMessage = null)
            } finally {
                if (memberLoginUiState === loadingState) {
                    memberLoginUiState = loadingState.copy(loading = false)
                }
            }
        }
    }

    /** 更新密码或邮箱验证码输入 */
    internal fun updateMemberLoginVerificationInput(input: String) {
        val current = memberLoginVerificationState ?: return
        // Input is frozen while a verification request runs.
        if (current.verifying) return
        memberLoginVerificationState = current.copy(inputText = input, errorMessage = null)
    }

    /** 校验会员密码/邮箱验证码；成功后授权已提交待支付订单 */
    internal fun verifyMemberLoginInput() {
        // Needs the verification form, the pending member and the shop token, all for the same
        // member id.
        val current = memberLoginVerificationState ?: return
        val member = pendingMemberForLogin ?: return
        val capturedShopToken = memberLoginShopToken ?: return
        if (!current.canVerify || current.memberId != member.memberId) return
        val capturedRevision = memberLoginVerificationRevision
        val verificationFailedText = getString(R.string.self_member_verification_failed)
        val verifyingState = current.copy(verifying = true, errorMessage = null)
        memberLoginVerificationState = verifyingState
        memberLoginVerificationJob = lifecycleScope.launchIsolated {
            val result = runCatching {
                if (ShopDataScope.isCurrentToken(capturedShopToken)) {
                    // A shop switch before the request starts fails it with the generic
                    // verification message.
                    verifySelfMemberIdentity(current, verificationFailedText)
                } else {
                    error(verificationFailedText)
                }
            }
            val currentVerification = memberLoginVerificationState
            // The result is dropped if the revision moved, the dialog closed, the activity is
            // finishing, the shop changed, or the form state was replaced. In those cases only the
            // verifying flag is cleared on the same instance.
            val verificationStillCurrent = capturedRevision == memberLoginVerificationRevision &&
                isActive &&
                showMemberDialog && !isFinishing && !isDestroyed &&
                ShopDataScope.isCurrentToken(capturedShopToken) &&
                currentVerification === verifyingState
            if (!verificationStillCurrent) {
                if (currentVerification === verifyingState) {
                    memberLoginVerificationState = verifyingState.copy(verifying = false)
                }
                return@launchIsolated
            }
            result.fold(
                onSuccess = {
                    if (!ShopDataScope.isCurrentToken(capturedShopToken)) {
                        if (memberLoginVerificationState === verifyingState) {
                            memberLoginVerificationState = verifyingState.copy(verifying = false)
                        }
                        return@fold
                    }
                    currentMember = member
                    dynamicQrAuthorizedMemberId = member.memberId
                    submittedOrderPendingPayment?.let { order ->
                        SelfMemberPaymentAuthorizationStore.authorize(
                            shopId = ShopDataScope.currentShopIdOrNull(),
                            orderId = order.orderId,
                            memberId = member.memberId
                        )
                        submittedOrderPendingPayment = order.copy(actualPaymentRequired = true)
                    }
                    pendingMemberForLogin = null
                    memberLoginShopToken = null
                    memberLoginVerificationRevision += 1
                    memberEmailVerification.reset()
                    memberLoginVerificationJob = null
                    memberLoginVerificationState = null
                    memberLoginUiState = SelfMemberLoginUiState()
                },
                onFailure = { failure ->
                    memberLoginVerificationState = verifyingState.copy(
                        verifying = false,
                        errorMessage = failure.message ?: verificationFailedText
                    )
                }
            )
        }
    }

    /** 关闭验证弹窗时使旧请求结果失效，不改变当前是否需要支付的授权状态。 */
    internal fun closeMemberLoginVerification() {
        // The logged-in member and any stored payment authorization are left as they are.
        memberLoginVerificationRevision += 1
        memberEmailVerification.reset()
        memberLoginVerificationJob?.cancel()
        memberLoginVerificationJob = null
        memberLoginVerificationState = null
        pendingMemberForLogin = null
        memberLoginShopToken = null
    }

    private fun logoutMember() {
        closeMemberLoginVerification()
        currentMember = null
        dynamicQrAuthorizedMemberId = null
        memberLoginUiState = SelfMemberLoginUiState()
    }

    /**
     * Same reset as logout, but the caller keeps the dialog open, so the empty login form appears
     * right away.
     */
    internal fun switchMember() {
        closeMemberLoginVerification()
        currentMember = null
        dynamicQrAuthorizedMemberId = null
        memberLoginUiState = SelfMemberLoginUiState()
    }

    /** 按当前会员的验证结果授权或清除订单支付授权，然后打开支付方式页 */
    private fun openPayTypePage(order: SelfSubmittedOrderUiState) {
        if (isFinishing || isDestroyed) return
        // The policy receives both the logged-in member and the dynamic-code authorization.
        // Without a match, any stored authorization for this order is cleared before payment
        // opens.
        val authorizedMemberId = SelfMemberPaymentAuthorizationPolicy.matchingAuthorizedMemberId(
            currentMember?.memberId,
            dynamicQrAuthorizedMemberId
        )
        if (authorizedMemberId == null) {
            SelfMemberPaymentAuthorizationStore.clear(order.orderId)
        } else {
            SelfMemberPaymentAuthorizationStore.authorize(
                ShopDataScope.currentShopIdOrNull(),
                order.orderId,
                authorizedMemberId
            )
        }
        val intent = Intent(this, SelfPayTypeActivity::class.java)
        intent.putExtra("orderId", order.orderId.toString())
        intent.putExtra("takeNo", order.takeNo)
        intent.putExtra("totalAmount", order.totalAmountText)
        // A failed launch keeps the cart and the pending order so the customer can retry. A
        // successful launch clears them and finishes this screen.
        val result = try {
            startActivity(intent)
            Result.success(Unit)
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            Result.failure(failure)
        }
        result.onSuccess {
            updateCartItems(emptyList())
            submittedOrderPendingPayment = null
            finish()
        }
        result.onFailure { failure ->
            val failureText = getString(com.selvero.xyxpos.core.R.string.core_common_failed_to_load_payment_methods)
            errorMessage = failureText
            Toaster.show(failureText)
            CoreLogger.e(
                "SelfOrderActivity",
                "自助订单已提交但支付页启动失败 orderId=" + order.orderId,
                failure
            )
        }
    }
}
