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
import kotlinx.coroutines.Job

class SelfOrderActivity : SelfBaseActivity() {

    /**
     * Lazy without synchronization, so it must first be touched from a single thread.
     */
    private val repository by lazy(LazyThreadSafetyMode.NONE) {
        SelfOrderRepository(this)
    }
    private val memberRepository by lazy(LazyThreadSafetyMode.NONE) {
        SelfMemberRepository()
    }
    /**
     * Kept in a field so the same instance can be passed when registering and unregistering.
     */
    private val masterDataImportedListener: () -> Unit = { refreshMenu("master_data") }

    private var confirmationRefreshJob: Job? = null
    private var resumeRefreshJob: Job? = null
    private var menuRefreshVersion = 0
    private var shopRefreshVersion = 0

    override val selfIdleTimeoutEnabled: Boolean = true
    override val selfConfirmNavigationEnabled: Boolean = true

    private val mode: SelfOrderMode by lazy(LazyThreadSafetyMode.NONE) {
        // A missing intent or extra gives a null string, which toSelfOrderModeOrDefault maps to
        // its default mode.
        intent?.getStringExtra(EXTRA_ORDER_MODE).toSelfOrderModeOrDefault()
    }
    /**
     * Captured once when the activity is constructed, so later shop switches don't change it.
     * Cached shop info and menu below are matched against this id.
     */
    private val initialShopId = ShopDataScope.currentShopIdOrNull()
    /**
     * Cached shop info is used only when its id matches the current shop. Info left over from
     * another shop, or any info when no shop is selected, is ignored.
     */
    private val initialShopInfo: ShopInfoEntity? = ShopInfoManager.peekShopInfo()
        ?.takeIf { info -> initialShopId != null && info.id == initialShopId }
    /**
     * Menu cache lookup keyed by the initial shop id. When it returns null, the menu fields below
     * start empty and the screen starts as not ready.
     */
    private val initialMenuData: SelfOrderMenuData? = SelfOrderRuntimeCache.peekMenu(initialShopId)
    /**
     * 0L is used when no cached menu is available.
     */
    private var selectedCategoryId by mutableLongStateOf(initialMenuData?.selectedCategoryId ?: 0L)
    private var selectedRootCategoryId by mutableLongStateOf(initialMenuData?.selectedRootCategoryId ?: 0L)

    /**
     * A missing or blank shop name falls back to the fixed display name.
     */
    private var shopName by mutableStateOf(initialShopInfo?.name?.takeIf { it.isNotBlank() } ?: "Lucky POS")
    /**
     * An empty string, not null, when no shop info is available.
     */
    private var shopLogoUrl by mutableStateOf(initialShopInfo?.let { resolvedLogoUrl(it) }.orEmpty())
    private var categories by mutableStateOf<List<SelfOrderCategoryUiState>>(initialMenuData?.categories ?: emptyList())
    private var secondaryCategories by mutableStateOf<List<SelfOrderCategoryUiState>>(initialMenuData?.secondaryCategories ?: emptyList())
    private var secondaryCategoriesByRootId by mutableStateOf<Map<Long, List<SelfOrderCategoryUiState>>>(initialMenuData?.secondaryCategoriesByRootId ?: emptyMap())
    private var allProducts by mutableStateOf<List<SelfOrderProductUiState>>(initialMenuData?.products ?: emptyList())
    // Whether the menu content is ready. When a cached menu exists, treat it as ready to avoid loading.
    private var menuContentReady by mutableStateOf(initialMenuData != null)
    private var menuErrorMessage by mutableStateOf<String?>(null)
    private var submittedOrderPendingPayment by mutableStateOf<com.selvero.xyxpos.selforder.bean.SelfSubmittedOrderUiState?>(null)
    private var pendingApprovalResult by mutableStateOf<com.selvero.xyxpos.selforder.bean.SelfPendingApprovalUiState?>(null)
    private var cartItems by mutableStateOf(emptyList<com.selvero.xyxpos.selforder.bean.SelfOrderCartItemUiState>())
    private val cartFlightState = SelfCartFlightState()
    private var selectedCartLineIds by mutableStateOf<Set<String>>(emptySet())
    // Currently logged-in member.
    private var currentMember by mutableStateOf<SelfOrderMemberUiState?>(null)
    private var pendingMemberForLogin: SelfOrderMemberUiState? = null
    private var dynamicQrAuthorizedMemberId: Long? = null
    private var rawScanQuerying = false
    private var memberLoginShopToken: ShopDataScopeToken? = null
    private var memberLoginVerificationRevision = 0L
    private var memberLoginVerificationJob: Job? = null

    private var memberLoginVerificationState by mutableStateOf<SelfMemberVerificationUiState?>(null)

    /**
     * requireShopUnchanged throws if memberLoginShopToken is still null, so the token must be set
     * before the controller runs that check.
     */
    private val memberEmailVerification by lazy(LazyThreadSafetyMode.NONE) {
        SelfMemberEmailVerificationController(
            context = this,
            scope = lifecycleScope,
            getState = { memberLoginVerificationState },
            setState = { memberLoginVerificationState = it },
            unknownErrorMessage = { getString(com.selvero.xyxpos.core.R.string.core_common_failed_to_send_code) },
            requireShopUnchanged = {
                ShopDataScope.requireUnchanged(requireNotNull(memberLoginShopToken))
            },
            redactedShopId = { "shopId=${memberLoginShopToken?.shopId}" },
        )
    }
    private var showMemberDialog by mutableStateOf(false)
    private var showMemberRegisterDialog by mutableStateOf(false)
    private val productOptionDialogController by lazy(LazyThreadSafetyMode.NONE) {
        SelfProductOptionDialogController(
            scope = lifecycleScope,
            optionLoader = ::productOptionDialogLoader,
            optionSelectionHandler = ::productOptionSelectionHandler,
            optionDismissHandler = ::productOptionDismissHandler,
            loadErrorMessage = { getString(R.string.self_product_configuration_failed_to_load_please_try_again_later) },
            missingOptionsMessage = { getString(R.string.self_a_selected_item_is_no_longer_available_return_to_the) },
        )
    }
    private var memberLoginUiState by mutableStateOf(SelfMemberLoginUiState())

    private var preparingConfirmation by mutableStateOf(false)
    private var orderConfirmation by mutableStateOf<com.selvero.xyxpos.core.order.OrderConfirmation?>(null)

    private var submitting by mutableStateOf(false)
    private var errorMessage by mutableStateOf<String?>(null)
    private val rawScanBuffer = CoreScannerKeyInput()

    // Settlement config revision the screen state was last built from.
    private var appliedSettlementConfigRevision = OrderSyncBridge.currentSettlementConfigRevision()
    /**
     * The revision is read when the notification arrives, before launching, so the handler gets
     * that value rather than whatever is current when the coroutine runs.
     */
    private val settlementConfigChangedListener: () -> Unit = {
        val revision = OrderSyncBridge.currentSettlementConfigRevision()
        lifecycleScope.launchIsolated {
            settlementConfigRevisionHandler(revision)
        }
    }

    /**
     * Recomputed whenever any snapshot state read inside buildUiState changes, and cached between
     * those changes.
     */
    private val screenUiState by derivedStateOf { buildUiState() }

    companion object {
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
    }
}
