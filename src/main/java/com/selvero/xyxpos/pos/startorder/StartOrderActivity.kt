/*
 * Hosts the ordering flow screen and decides which page body it shows. onCreate chooses the
 * open-desk info from one of three sources and writes it back into the intent. It then builds the
 * top-bar controller and decides whether this is a function root page, all before the base class
 * starts. PageContent shows one of three bodies: a load panel while a scanned order is fetched and
 * checked against the area receiving rules, the store order list, or the order module host. The
 * host's callbacks write the table name, order id, stage and open-desk fields back into the
 * intent, so route checks and later rebuilds read current values. onSaveInstanceState keeps the
 * root flag, the open-desk info and whether that info is authoritative.
 */
package com.selvero.xyxpos.pos.startorder

import android.os.Bundle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.core.base.BasePosActivity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.data.order.OrderLifecycleStatus
import com.selvero.xyxpos.core.data.order.OrderReceiveAreaPolicy
import com.selvero.xyxpos.core.data.order.OrderRecoveryCommands
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.core.ui.topbar.PosTopBarAction
import com.selvero.xyxpos.core.ui.topbar.PosTopBarBackButton
import com.selvero.xyxpos.core.ui.topbar.PosTopBarHomeButton
import com.selvero.xyxpos.core.ui.topbar.PosTopBarState
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.pos.bean.orderlist.StoreOrderStatus
import com.selvero.xyxpos.pos.bean.startorder.StartOrderDiningType
import com.selvero.xyxpos.pos.bean.startorder.StartOrderOpenDeskInfoUiState
import com.selvero.xyxpos.pos.order.ConfirmedOpenDeskPageSnapshot
import com.selvero.xyxpos.pos.order.OrderDetailLoadPanel
import com.selvero.xyxpos.pos.order.OrderModuleHostScreen
import com.selvero.xyxpos.pos.order.OrderPageModule
import com.selvero.xyxpos.pos.order.OrderPageRouteState
import com.selvero.xyxpos.pos.order.OrderTopBarController
import com.selvero.xyxpos.pos.order.OrderTopBarDiningTypeSelector
import com.selvero.xyxpos.pos.order.OrderTopBarGuestButton
import com.selvero.xyxpos.pos.order.OrderWorkflowStage
import com.selvero.xyxpos.pos.order.ScannedOrderDestination
import com.selvero.xyxpos.pos.order.resolveScannedOrderDestination
import com.selvero.xyxpos.pos.orderlist.StoreOrderListScreen
import com.selvero.xyxpos.pos.orderlist.isWithinRecentStoreOrderRange
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG_ORDER_WORKFLOW_TRACE = "OrderWorkflowTrace"

/**
 * 点菜页面容器。
 *
 * 容器层负责：
 * 1. 解析深链和 Intent 参数；
 * 2. 管理顶部栏数据；
 * 3. 扫码目标单的加载与落地；
 * 4. 把页面交给订单列表或订单模块宿主。
 */
class StartOrderActivity : BasePosActivity() {
    companion object {
        /** 页面唯一标识：桌台 id */
        const val EXTRA_DESK_ID = "extra_desk_id"

        /** 页面唯一标识：桌台开台记录 id */
        const val EXTRA_DESK_RECORD_ID = "extra_desk_record_id"

        /** 人数文本 */
        const val EXTRA_GUEST_COUNT_TEXT = "extra_guest_count_text"

        /** 会员 id，用于开台回显 */
        const val EXTRA_MEMBER_ID = "extra_member_id"

        /** 会员文本，用于开台回显 */
        const val EXTRA_MEMBER_TEXT = "extra_member_text"

        /** 开台备注文本，用于承接路由参数或系统恢复 */
        const val EXTRA_OPEN_DESK_REMARK_TEXT = "extra_open_desk_remark_text"

        /** 服务员 id，用于开台回显 */
        const val EXTRA_SERVICE_STAFF_ID = "extra_service_staff_id"

        /** 服务员文本，用于开台回显 */
        const val EXTRA_SERVICE_STAFF_TEXT = "extra_service_staff_text"

        /** 当前点菜页表名称 */
        const val EXTRA_TABLE_NAME = "extra_table_name"

        /** 保存开台快照是否为权威数据的状态键。 */
        private const val STATE_OPEN_DESK_SNAPSHOT_AUTHORITATIVE = "state_open_desk_snapshot_authoritative"
    }

    /** 页面顶部：搜索关键字 */
    private var topBarSearchKeyword by mutableStateOf("")

    /** 当前页面表名称 */
    private var currentTableName by mutableStateOf("")
    /** 确认开台页的快照，仅在首次创建时从 Intent 读取。 */
    private var confirmedOpenDeskPage: ConfirmedOpenDeskPageSnapshot? = null

    /**
     * 当前是否处于“订单功能首页”。
     *
     * 首页展示“首页”按钮，其余页面展示“返回上一页”按钮。
     */
    private var isFunctionRootRoute = false
    /**
     * scannedOrderLoadFailed switches the load panel to its failure view. scannedOrderRetry is a
     * counter used as a key by both the effect and the remember below, so increasing it reruns the
     * load and clears the recovery mark.
     */
    private var scannedOrderLoadFailed by mutableStateOf(false)
    private var scannedOrderRetry by mutableStateOf(0)
    /**
     * Becomes true once the order host reports an edit through onOpenDeskInfoChanged, or on
     * rebuild when the saved state holds both the info and a true flag. It is passed to the host
     * unchanged.
     */
    private var openDeskSnapshotAuthoritative = false

    /**
     * orderTopBarController is lateinit, so it and the other fields the top bar and page read are
     * filled in before super.onCreate runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val restoredFunctionRootRoute = OrderPageRouteState.restore(savedInstanceState, intent)
        // The confirmed-page bundle is read only on first creation. After a rebuild this stays
        // null and the saved open-desk info is used instead. A desk or order id that is missing or
        // not positive is passed as null.
        confirmedOpenDeskPage = if (savedInstanceState == null) {
            val pageCandidate = intent?.getBundleExtra("extra_confirmed_open_desk_page")
            val deskId = intent?.getLongExtra(EXTRA_DESK_ID, -1L)?.takeIf { it > 0L }
            val orderId = intent?.getLongExtra("extra_order_id", -1L)?.takeIf { it > 0L }
            ConfirmedOpenDeskPageSnapshot.fromBundle(pageCandidate, deskId, orderId)
        } else {
            null
        }
        // writeOpenDeskInfo always stores the remark key, so any bundle this activity saved yields
        // restored info; a bundle without that key falls through to the next source.
        val restoredOpenDeskInfo = savedInstanceState
            ?.takeIf { it.containsKey(EXTRA_OPEN_DESK_REMARK_TEXT) }
            ?.let(::readOpenDeskInfo)
        // On first creation savedInstanceState is null, so the snapshot always starts out
        // non-authoritative there.
        openDeskSnapshotAuthoritative =
            restoredOpenDeskInfo != null && savedInstanceState?.getBoolean(
                STATE_OPEN_DESK_SNAPSHOT_AUTHORITATIVE,
                false,
            ) == true
        // Priority: saved state first, then the confirmed open-desk page, then the loose intent
        // extras.
        val initialOpenDeskInfo = restoredOpenDeskInfo
            ?: confirmedOpenDeskPage?.info
            ?: buildOpenDeskInfo()
        latestOpenDeskInfo = initialOpenDeskInfo
        // Writing the chosen info into the intent keeps later buildOpenDeskInfo calls consistent
        // with what is on screen.
        syncOpenDeskRouteExtras(initialOpenDeskInfo)
        currentTableName = intent?.getStringExtra(EXTRA_TABLE_NAME).orEmpty()
        // The guest count comes from the chosen info. The dining type comes from extra_order_type
        // and falls back to DINE_IN when it does not map.
        orderTopBarController = OrderTopBarController(
            initialGuestCountText = latestOpenDeskInfo.guestCountText,
            initialDiningType = resolveInitialDiningType() ?: StartOrderDiningType.DINE_IN,
        )
        // 配置变更/进程恢复时优先沿用已经保存的首页标记。
        isFunctionRootRoute = restoredFunctionRootRoute ?: resolveFunctionRootRoute()
        super.onCreate(savedInstanceState)

        // 记录路由落地参数。
        val routeUri = intent?.data
        // These values are for the trace log only; a missing desk or order id logs as -1, or null
        // when there is no intent.
        val routeHost = routeUri?.host.orEmpty()
        val routeTableName = intent?.getStringExtra(EXTRA_TABLE_NAME).orEmpty()
        val routeDeskId = intent?.getLongExtra(EXTRA_DESK_ID, -1L)
        val routeOrderId = intent?.getLongExtra("extra_order_id", -1L)
        // Logs only how many related orders there are; it is 0 when the array extra is absent.
        val relatedOrderCount = intent?.getLongArrayExtra("extra_related_order_ids")?.size ?: 0
        val pageModuleRaw = intent?.getStringExtra("extra_page_module").orEmpty()
        val workflowStageRaw = intent?.getStringExtra("extra_workflow_stage").orEmpty()
        CoreLogger.perf(
            "OrderWorkflowTrace",
            "order_route_received uri=$routeUri host=$routeHost table=$routeTableName " +
                "deskId=$routeDeskId orderId=$routeOrderId relatedOrders=$relatedOrderCount " +
                "module=$pageModuleRaw workflowExtra=$workflowStageRaw",
        )
    }

    /**
     * The route flag, the latest open-desk info and the authoritative flag are saved here;
     * onCreate restores them in the same shapes.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        OrderPageRouteState.save(outState, intent, isFunctionRootRoute)
        writeOpenDeskInfo(outState, latestOpenDeskInfo)
        outState.putBoolean(STATE_OPEN_DESK_SNAPSHOT_AUTHORITATIVE, openDeskSnapshotAuthoritative)
        super.onSaveInstanceState(outState)
    }

    /**
     * This is true for every route, but provideTopBarState hides search again on the order list
     * route.
     */
    override val topBarSearchVisible: Boolean = true

    /** 打开点菜页或订单列表时顾客屏切到空闲态。 */
    override val customerDisplayShowsIdleOnStart: Boolean = true

    /** 订单列表路由不恢复已停止的顾客屏内容。 */
    override val customerDisplayRestoresStoppedContentOnStart: Boolean
        get() = !isStoreOrderListRoute()

    /** 订单列表路由不打断顾客屏的结果保持。 */
    override val customerDisplayInterruptsResultHoldOnStart: Boolean
        get() = !isStoreOrderListRoute()

    /**
     * On the order list route this is always false, whatever the base class would answer for the
     * id.
     */
    override fun isCurrentOrderRoute(orderId: Long): Boolean {
        return !isStoreOrderListRoute() && super.isCurrentOrderRoute(orderId)
    }

    override val topBarSearchHint: String
        get() = getString(CoreR.string.core_common_search)
    override val topBarLeadingBackToMenuEnabled: Boolean = false

    /**
     * 顶部栏左侧：订单列表展示首页按钮与标题；
     * 其余页面展示首页/返回按钮、标题、人数按钮，快速点菜时再加就餐方式选择。
     */
    @Composable
    override fun TopBarLeadingContent() {
        // The order list route gets only a home button and the in-store orders title, with no
        // guest or dining type controls.
        if (isStoreOrderListRoute()) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(22.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PosTopBarHomeButton({ finishToPreviousPage("store_order_home") })
                Text(
                    text = stringResource(R.string.pos_in_store_orders),
                    color = Color.White,
                    fontSize = 42.ssp(),
                    fontWeight = FontWeight.Bold,
                )
            }
            return
        }
        // The quick order title box is 353 wide instead of 575, leaving space for the dining type
        // selector added after the guest button.
        val quickOrderRoute = isQuickOrderRoute()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                modifier = Modifier.width(if (quickOrderRoute) 353.sdp() else 575.sdp()),
                horizontalArrangement = Arrangement.spacedBy(22.sdp()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The root flag saved in onCreate chooses between a home button and a back button;
                // both close through finishToPreviousPage with different reason tags.
                if (isFunctionRootRoute) {
                    PosTopBarHomeButton({ finishToPreviousPage("quick_order_home") })
                } else {
                    PosTopBarBackButton({ finishToPreviousPage("order_detail_back") })
                }
                // On quick order the title is the selected dining type's label. Otherwise it is
                // the current table name, or the start order string when that name is blank.
                val title = if (quickOrderRoute) {
                    stringResource(orderTopBarController.selectedDiningType.labelResId)
                } else {
                    currentTableName.ifBlank { stringResource(R.string.pos_ui_start_order) }
                }
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 34.ssp(),
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // The guest button reads its text and enabled state from the controller, and taps go
            // to requestGuestDialog.
            OrderTopBarGuestButton(
                orderTopBarController.guestCountText,
                orderTopBarController::requestGuestDialog,
                enabled = orderTopBarController.guestEditingEnabled,
            )
            if (quickOrderRoute) {
                Spacer(modifier = Modifier.width(12.sdp()))
                OrderTopBarDiningTypeSelector(
                    orderTopBarController.selectedDiningType,
                    orderTopBarController::requestDiningType,
                )
            }
        }
    }

    /**
     * 订单列表路由关闭顶部栏搜索。
     */
    @Composable
    override fun provideTopBarState(): PosTopBarState {
        // Only searchVisible is overridden for the list route; every other top bar field comes
        // from the base class.
        val baseState = super.provideTopBarState()
        return if (isStoreOrderListRoute()) {
            baseState.copy(searchVisible = false)
        } else {
            baseState
        }
    }

    /**
     * 页面主体只负责模块切换。
     *
     * 扫码目标单加载期间展示加载面板；订单列表路由展示列表；其余交给订单模块宿主。
     */
    @Composable
    override fun PageContent() {
        // A scanned target exists only when extra_scanned_order is true and the order id is
        // positive; otherwise the loading branch is skipped.
        val scannedOrderId = intent?.takeIf { it.getBooleanExtra("extra_scanned_order", false) }
            ?.getLongExtra("extra_order_id", -1L)
            ?.takeIf { it > 0L }
        // The screen stays on the load panel until scannedOrderDestination is set. Because it is
        // Compose state, setting it recomposes this function past the branch.
        if (scannedOrderId != null && scannedOrderDestination == null) {
            // The order revision is a key of the effect, so a sync update reruns the load. For
            // example, once a recovery request brings the missing order in, the next run finds it.
            val orderRevision by OrderSyncBridge.orderRevisionState.collectAsStateWithLifecycle()
            // 目标单或重试次数变化时重置恢复请求标记。
            var recoveryRequested by remember(scannedOrderId, scannedOrderRetry) { mutableStateOf(false) }
            // The effect restarts when the order id, the order revision or the retry count
            // changes.
            CoreLaunchedEffect(scannedOrderId, orderRevision, scannedOrderRetry) {
                // 等待一帧后再读取目标单。
                withFrameNanos { Unit }
                // 已触发恢复请求时保留失败状态。
                if (!recoveryRequested) scannedOrderLoadFailed = false
                try {
                    // The shop token is taken before the read. If requireUnchanged throws after
                    // the read, the generic catch below shows a failure notice instead of routing
                    // into another shop's data.
                    val requestToken = ShopDataScope.captureToken()
                    val info = OrderUtil.loadOrderInfoById(scannedOrderId)
                    // 读取返回后确认店铺数据范围没有切换。
                    ShopDataScope.requireUnchanged(requestToken)
                    // A missing order marks failure and asks for recovery only once per order and
                    // retry pair. If that request returns false, a not-found error is shown.
                    // Returning leaves the panel up until a revision change or a retry runs the
                    // effect again.
                    if (info == null) {
                        scannedOrderLoadFailed = true
                        if (!recoveryRequested) {
                            recoveryRequested = true
                            if (!OrderRecoveryCommands.request(scannedOrderId)) {
                                CoreProminentNoticeManager.showError(getString(CoreR.string.core_ui_order_not_found))
                            }
                        }
                        return@CoreLaunchedEffect
                    }
                    // The settings store is read on the IO dispatcher. The token is checked again
                    // because the shop may have changed while this call was suspended.
                    val areaSettings: TableDisplayAreaSettings = withContext(Dispatchers.IO) {
                        TableDisplayAreaSettingsStore.read(this@StartOrderActivity)
                    }
                    ShopDataScope.requireUnchanged(requestToken)
                    // 扫码目标单也必须遵守区域收单开关。
                    if (!OrderReceiveAreaPolicy.isVisible(
                            settings = areaSettings,
                            source = info.orderSource,
                            orderType = info.orderType,
                            areaId = info.deskAreaId,
                        )
                    ) {
                        CoreProminentNoticeManager.showWarning(
                            getString(CoreR.string.core_pos_order_area_not_supported),
                        )
                        // 区域不可见时结束当前扫码路由。
                        finish()
                        return@CoreLaunchedEffect
                    }
                    // The destination depends on the lifecycle status and on whether the order
                    // falls in the recent list range. A non-null listStatus makes
                    // isStoreOrderListRoute return true, so the list opens on that status and
                    // order.
                    scannedOrderDestination = resolveScannedOrderDestination(
                        orderId = scannedOrderId,
                        lifecycleStatus = OrderLifecycleStatus.fromStorageValue(info.orderStatus),
                        withinListRange = isWithinRecentStoreOrderRange(info),
                    )
                    CoreLogger.i(
                        "OrderScanRoute",
                        "扫码查单 orderId=$scannedOrderId shopId=${requestToken.shopId} status=${info.orderStatus} listStatus=${scannedOrderDestination?.listStatus}",
                    )
                } catch (cause: CancellationException) {
                    // 保留取消语义，不把正常取消报给用户。
                    throw cause
                } catch (error: Throwable) {
                    // Any other failure marks the panel failed and shows the request's own failure
                    // text when it has one, or the generic scan failure string.
                    scannedOrderLoadFailed = true
                    CoreLogger.e("OrderScanRoute", "扫码目标读取失败 orderId=$scannedOrderId", error)
                    val failure = requestFailureTextOrNull(error)?.resolve(this@StartOrderActivity)
                        ?: getString(CoreBaseR.string.core_action_scan_order_failed)
                    CoreProminentNoticeManager.showError(failure)
                }
            }
            // Retry increases the counter. That resets recoveryRequested through its remember keys
            // and restarts the effect.
            OrderDetailLoadPanel(
                loadFailed = scannedOrderLoadFailed,
                onRetry = { scannedOrderRetry += 1 },
            )
            return
        }
        // A scanned destination's status and order id take priority. Otherwise the initial filter
        // comes from the statusFilter query and no order is preselected.
        if (isStoreOrderListRoute()) {
            StoreOrderListScreen(
                status = scannedOrderDestination?.listStatus ?: resolveOrderListInitialStatus(),
                orderId = scannedOrderDestination?.orderId,
            )
            return
        }
        // 深链入口可能直接落到订单历史页或具体桌台页，容器层要先解析本轮模块与 stage。
        val host = remember { intent?.data?.host }
        val tableName = remember {
            // A missing table name is passed on as empty text.
            intent?.getStringExtra(EXTRA_TABLE_NAME).orEmpty()
        }
        // A desk or order id that is missing or not positive reaches the host as null.
        val deskId = remember { intent?.getLongExtra(EXTRA_DESK_ID, -1L)?.takeIf { it > 0L } }
        val orderId = remember { intent?.getLongExtra("extra_order_id", -1L)?.takeIf { it > 0L } }
        val relatedOrderIds = remember {
            intent?.getLongArrayExtra("extra_related_order_ids")?.toList().orEmpty()
        }
        val openDeskInfo = remember { latestOpenDeskInfo }
        val openDeskSnapshotAuthoritativeValue = remember { openDeskSnapshotAuthoritative }
        val initialDiningType = remember { resolveInitialDiningType() }
        val initialWorkflowStage = remember { resolveInitialWorkflowStage() }
        // An explicit extra_page_module wins. Without it, an "order" deep link opens ORDER_DETAIL
        // and any other entry opens START_ORDER.
        val pageModule = remember {
            OrderPageModule.fromRouteValue(
                intent?.getStringExtra("extra_page_module") ?: if (host == "order") {
                    "ORDER_DETAIL"
                } else {
                    "START_ORDER"
                },
            )
        }
        OrderModuleHostScreen(
            tableName = tableName,
            deskId = deskId,
            orderId = orderId,
            relatedOrderIds = relatedOrderIds,
            openDeskInfo = openDeskInfo,
            openDeskSnapshotAuthoritative = openDeskSnapshotAuthoritativeValue,
            confirmedOpenDeskPage = confirmedOpenDeskPage,
            initialDiningType = initialDiningType,
            topBarSearchKeyword = topBarSearchKeyword,
            initialWorkflowStage = initialWorkflowStage,
            pageModule = pageModule,
            topBarController = orderTopBarController,
            onTableNameChanged = { changedDeskId, changedTableName ->
                currentTableName = changedTableName
                intent?.putExtra(EXTRA_TABLE_NAME, changedTableName)
                intent?.putExtra(EXTRA_DESK_ID, changedDeskId)
            },
            onOrderTitleChanged = { changedOrderId, changedTitle, changedWorkflowStage ->
                currentTableName = changedTitle
                intent?.putExtra(EXTRA_TABLE_NAME, changedTitle)
                intent?.putExtra("extra_order_id", changedOrderId)
                intent?.putExtra("extra_workflow_stage", changedWorkflowStage.name)
            },
            onOpenDeskInfoChanged = { changedOpenDeskInfo ->
                openDeskSnapshotAuthoritative = true
                latestOpenDeskInfo = changedOpenDeskInfo
                syncOpenDeskRouteExtras(changedOpenDeskInfo)
            },
            onOpenDeskInfoSnapshotChanged = { changedOpenDeskInfo ->
                latestOpenDeskInfo = changedOpenDeskInfo
                syncOpenDeskRouteExtras(changedOpenDeskInfo)
            },
            onExitCurrentRoute = { finish() },
        )
    }

    /**
     * 容器层只处理顶部栏搜索输入，其它动作交给父类。
     */
    override fun onTopBarAction(action: PosTopBarAction) {
        // Only search text is kept here, in Compose state passed to the host as
        // topBarSearchKeyword; every other action goes to the base class.
        when (action) {
            is PosTopBarAction.SearchTextChange -> topBarSearchKeyword = action.keyword
            else -> super.onTopBarAction(action)
        }
    }

    /** 扫码目标落在列表状态，或 `order` 深链未携带桌台/订单 id 时，为订单列表路由。 */
    private fun isStoreOrderListRoute(): Boolean {
        // A scanned list destination forces the list route. Otherwise an "order" host with no
        // positive ids is the list: host "order" with no ids gives the list, and the same host
        // with orderId 42 does not.
        if (scannedOrderDestination?.listStatus != null) return true
        val host = intent?.data?.host
        val deskId = intent?.getLongExtra(EXTRA_DESK_ID, -1L) ?: -1L
        val orderId = intent?.getLongExtra("extra_order_id", -1L) ?: -1L
        return host == "order" && deskId <= 0L && orderId <= 0L
    }

    /**
     * 从 Intent 恢复初始 stage，名称不匹配时返回 null。
     */
    private fun resolveInitialWorkflowStage(): OrderWorkflowStage? {
        // A missing extra becomes empty text; any name that matches no enum constant gives null.
        val raw = intent?.getStringExtra("extra_workflow_stage").orEmpty()
        return OrderWorkflowStage.values().firstOrNull { it.name == raw }
    }

    /**
     * 订单列表初始筛选：`statusFilter=unsettled` 时为未结算，否则为全部。
     */
    private fun resolveOrderListInitialStatus(): StoreOrderStatus {
        // Only the exact value "unsettled" selects UNSETTLED; a missing or different value gives
        // ALL.
        val statusFilter = intent?.data?.getQueryParameter("statusFilter").orEmpty()
        return when (statusFilter) {
            "unsettled" -> StoreOrderStatus.UNSETTLED
            else -> StoreOrderStatus.ALL
        }
    }

    /**
     * 从最新 Intent 中还原开台填写结果，缺失的字段为空。
     */
    private fun buildOpenDeskInfo(): StartOrderOpenDeskInfoUiState {
        // Ids that are missing or not positive become null, and missing text becomes empty. This
        // matches the shape that syncOpenDeskRouteExtras writes.
        val memberId = intent?.getLongExtra(EXTRA_MEMBER_ID, -1L)?.takeIf { it > 0L }
        val memberText = intent?.getStringExtra(EXTRA_MEMBER_TEXT).orEmpty()
        val serviceStaffId = intent?.getLongExtra(EXTRA_SERVICE_STAFF_ID, -1L)?.takeIf { it > 0L }
        val serviceStaffText = intent?.getStringExtra(EXTRA_SERVICE_STAFF_TEXT).orEmpty()
        val guestCountText = intent?.getStringExtra(EXTRA_GUEST_COUNT_TEXT).orEmpty()
        val remarkText = intent?.getStringExtra(EXTRA_OPEN_DESK_REMARK_TEXT).orEmpty()
        val deskRecordId = intent?.getLongExtra(EXTRA_DESK_RECORD_ID, -1L)?.takeIf { it > 0L }
        return StartOrderOpenDeskInfoUiState(
            memberId = memberId,
            memberText = memberText,
            serviceStaffId = serviceStaffId,
            serviceStaffText = serviceStaffText,
            guestCountText = guestCountText,
            remarkText = remarkText,
            quickOrderDeskRecordId = deskRecordId,
        )
    }

    /**
     * 页面层维护的展示字段也要同步回 Intent，
     * 这样 Activity 重建后 `buildOpenDeskInfo()` 仍然能从最新 Intent 中拿到开台信息。
     */
    private fun syncOpenDeskRouteExtras(openDeskInfo: StartOrderOpenDeskInfoUiState) {
        // A null id removes its extra so an old value cannot come back through buildOpenDeskInfo;
        // text fields are always written, possibly as empty strings.
        val currentIntent = intent ?: return
        openDeskInfo.memberId?.let { currentIntent.putExtra(EXTRA_MEMBER_ID, it) } ?: currentIntent.removeExtra(EXTRA_MEMBER_ID)
        openDeskInfo.serviceStaffId?.let { currentIntent.putExtra(EXTRA_SERVICE_STAFF_ID, it) } ?: currentIntent.removeExtra(EXTRA_SERVICE_STAFF_ID)
        currentIntent.putExtra(EXTRA_MEMBER_TEXT, openDeskInfo.memberText)
        currentIntent.putExtra(EXTRA_SERVICE_STAFF_TEXT, openDeskInfo.serviceStaffText)
        currentIntent.putExtra(EXTRA_GUEST_COUNT_TEXT, openDeskInfo.guestCountText)
        currentIntent.putExtra(EXTRA_OPEN_DESK_REMARK_TEXT, openDeskInfo.remarkText)
        openDeskInfo.quickOrderDeskRecordId?.let { currentIntent.putExtra(EXTRA_DESK_RECORD_ID, it) }
            ?: currentIntent.removeExtra(EXTRA_DESK_RECORD_ID)
        // The same intent object is set back after it has been changed in place.
        setIntent(currentIntent)
    }

    /**
     * 把开台补充字段写入 Bundle，供系统恢复时读取。
     */
    private fun writeOpenDeskInfo(outState: Bundle, openDeskInfo: StartOrderOpenDeskInfoUiState) {
        // Null ids are simply not stored, and readOpenDeskInfo turns their absence (-1) back into
        // null. The remark is always stored, which is the key onCreate checks.
        openDeskInfo.memberId?.let { outState.putLong(EXTRA_MEMBER_ID, it) }
        openDeskInfo.serviceStaffId?.let { outState.putLong(EXTRA_SERVICE_STAFF_ID, it) }
        outState.putString(EXTRA_MEMBER_TEXT, openDeskInfo.memberText)
        outState.putString(EXTRA_SERVICE_STAFF_TEXT, openDeskInfo.serviceStaffText)
        outState.putString(EXTRA_GUEST_COUNT_TEXT, openDeskInfo.guestCountText)
        outState.putString(EXTRA_OPEN_DESK_REMARK_TEXT, openDeskInfo.remarkText)
        openDeskInfo.quickOrderDeskRecordId?.let { outState.putLong(EXTRA_DESK_RECORD_ID, it) }
    }

    /**
     * 从系统恢复 Bundle 中回填开台补充字段。
     */
    private fun readOpenDeskInfo(savedInstanceState: Bundle): StartOrderOpenDeskInfoUiState {
        // This mirrors writeOpenDeskInfo: absent or non-positive ids become null and absent text
        // becomes empty.
        val memberId = savedInstanceState.getLong(EXTRA_MEMBER_ID, -1L).takeIf { it > 0L }
        val memberText = savedInstanceState.getString(EXTRA_MEMBER_TEXT).orEmpty()
        val serviceStaffId = savedInstanceState.getLong(EXTRA_SERVICE_STAFF_ID, -1L).takeIf { it > 0L }
        val serviceStaffText = savedInstanceState.getString(EXTRA_SERVICE_STAFF_TEXT).orEmpty()
        val guestCountText = savedInstanceState.getString(EXTRA_GUEST_COUNT_TEXT).orEmpty()
        val remarkText = savedInstanceState.getString(EXTRA_OPEN_DESK_REMARK_TEXT).orEmpty()
        val deskRecordId = savedInstanceState.getLong(EXTRA_DESK_RECORD_ID, -1L).takeIf { it > 0L }
        return StartOrderOpenDeskInfoUiState(
            memberId = memberId,
            memberText = memberText,
            serviceStaffId = serviceStaffId,
            serviceStaffText = serviceStaffText,
            guestCountText = guestCountText,
            remarkText = remarkText,
            quickOrderDeskRecordId = deskRecordId,
        )
    }

    /** 当前入口是否为顶层“快速点菜”页。 */
    private fun isQuickOrderRoute(): Boolean {
        // Only the desk id matters here: a start_order link with an order id but no desk still
        // counts as quick order, although resolveFunctionRootRoute would not count it as root.
        val host = intent?.data?.host
        val deskId = intent?.getLongExtra(EXTRA_DESK_ID, -1L) ?: -1L
        return host == "start_order" && deskId <= 0L
    }

    /**
     * 订单列表路由，或未携带桌台/订单 id 的 `start_order` 深链，才视为功能首页。
     */
    private fun resolveFunctionRootRoute(): Boolean {
        // The root is either the list route or a start_order link with neither a positive desk id
        // nor a positive order id.
        if (isStoreOrderListRoute()) return true
        val host = intent?.data?.host
        val deskId = intent?.getLongExtra(EXTRA_DESK_ID, -1L) ?: -1L
        val orderId = intent?.getLongExtra("extra_order_id", -1L) ?: -1L
        return host == "start_order" && deskId <= 0L && orderId <= 0L
    }

    /** 从 Intent 的订单类型解析初始就餐方式。 */
    private fun resolveInitialDiningType(): StartOrderDiningType? {
        // The result is whatever fromOrderType returns for the parsed extra; onCreate replaces a
        // null with DINE_IN, and the host receives it as it is.
        return StartOrderDiningType.fromOrderType(OrderType.fromValue(intent?.getStringExtra("extra_order_type")))
    }

    /** 扫码目标单解析出的落地页面。 */
    private var scannedOrderDestination: ScannedOrderDestination? by mutableStateOf(null)
    /** 当前 Activity 内持有的最新开台展示快照。 */
    private var latestOpenDeskInfo = StartOrderOpenDeskInfoUiState()
    /** 顶部栏状态控制器，在 Activity 生命周期内复用。 */
    private lateinit var orderTopBarController: OrderTopBarController
}
