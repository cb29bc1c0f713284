package com.selvero.xyxpos.pos.order

import android.app.Activity
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.paymentRequestAmountMode
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.pos.MenuActivity
import com.selvero.xyxpos.pos.startorder.StartOrderActivity
import com.selvero.xyxpos.pos.table.TableOrderActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.ComposeScreen.capture
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.nodes
import com.selvero.xyxpos.testing.ComposeScreen.openPinPad
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.ComposeScreen.typePin
import com.selvero.xyxpos.testing.PosCounter
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.R as PosR

/**
 * Jobs 36, 38, 39 and 40 on a POS that is its shop's master, behind the licence, from the start as
 * GoodsManageJobsTest starts: the shop's role permissions downloaded as the host does while the backend is
 * reachable, the cashier logs in, the order under test is prepared through OrderUtil as the order page writes it,
 * and each job goes through the screens the app reaches it by (menu → table floor or order list → order).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class OrderDetailJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app

    /**
     * Job 36: the order detail reached from the table floor (an occupied A1): the order remark, the move to A2, one
     * dish of two returned (OrderRefundDishDialog → OrderUtil.cancelDish; a reason is required) and the order split
     * (SplitOrderDialog → saveSplitOrders; the first order must keep a dish).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job36"])
    fun job36_orderDetailRemarkMoveReturnSplit() = withLoggedInCashier { menu, _ ->
        val orderId = prepareOrder("A1", "Chicken Noodle Soup" to 2, "Beef Fried Noodles" to 1)
        click(menu, app.getString(PosR.string.pos_menu_table_order))
        val floor = followTo(menu, TableOrderActivity::class.java, Uri.parse("pos://table_order:8686/table_order"))
        assertTrue(screen(floor), awaitText(floor, "A1", millis = 15_000))
        capture("job36-floor")
        click(floor, "A1")
        val detail = followTo(floor, StartOrderActivity::class.java, null)
        assertTrue(screen(detail), awaitText(detail, "Beef Fried Noodles", millis = 15_000))
        idle(10)
        capture("job36-detail")
        val db = CoreDatabaseManager.getDatabase()
        val shopId = ShopDataScope.requireCurrentShopId()

        // the order remark
        click(detail, app.getString(PosR.string.pos_remark))
        idle(5)
        capture("job36-remark")
        typeInto(detail, "No chilli, please")
        click(detail, app.getString(CoreR.string.core_common_confirm))
        awaitRow("order remark") { order(orderId)?.remark == "No chilli, please" }
        awaitRow("remark dialog closed", { screen(detail) }) { app.getString(PosR.string.pos_custom_notes) !in texts(detail) }

        // moved from A1 to A2: the order's desk record is A2's
        click(detail, app.getString(PosR.string.pos_move))
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_select_target_table)))
        capture("job36-move")
        click(detail, "A2")
        idle(3)
        click(detail, app.getString(PosR.string.pos_move))
        awaitRow("move dialog closed", { screen(detail) }) {
            app.getString(PosR.string.pos_select_target_table) !in texts(detail)
        }
        val a2 = ActivatedDevice.drive(5_000) { db.deskInfoDao().getAll(shopId) }.first { it.name == "A2" }
        awaitRow("desk record on A2") {
            ActivatedDevice.drive(5_000) { db.deskRecordDao().getByOrderId(orderId, shopId) }?.deskId == a2.id
        }
        assertTrue(screen(detail), awaitText(detail, "A2"))
        capture("job36-moved")

        // one Chicken Noodle Soup of two returned; the return needs a reason (Confirm without one does nothing)
        click(detail, "Chicken Noodle Soup")
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_return)))
        click(detail, app.getString(PosR.string.pos_return))
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_return_qty)))
        capture("job36-return")
        assertFalse(enabled(detail, app.getString(CoreR.string.core_common_confirm)))
        typeInto(detail, "Wrong dish")
        assertTrue(enabled(detail, app.getString(CoreR.string.core_common_confirm)))
        click(detail, app.getString(CoreR.string.core_common_confirm))
        val soup = { items(orderId).first { it.name == "Chicken Noodle Soup" } }
        awaitRow("one soup returned", { screen(detail) }) { soup().refundCount?.toInt() == 1 }
        assertEquals(1, soup().quantity?.toInt())
        assertEquals(0, items(orderId).first { it.name == "Beef Fried Noodles" }.refundCount?.toInt() ?: 0)
        awaitRow("returned soup off the bill", { screen(detail) }) { "Rp 77000" in texts(detail) }
        capture("job36-returned")

        // split: Beef Fried Noodles to a new order of the table; taking every dish from the first order is refused
        click(detail, app.getString(PosR.string.pos_split))
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_order_format, 1), millis = 15_000))
        click(detail, "Chicken Noodle Soup")
        click(detail, "Beef Fried Noodles")
        clickAddCard(detail)
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_split_order_keep_original_item)))
        click(detail, "Beef Fried Noodles")
        clickAddCard(detail)
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_order_format, 2)))
        capture("job36-split")
        click(detail, app.getString(CoreR.string.core_common_confirm))
        awaitRow("split saved", { screen(detail) }) { items(orderId).none { it.name == "Beef Fried Noodles" } }
        val group = ActivatedDevice.drive(10_000) { OrderUtil.loadRelatedOrders(orderId) }
        assertEquals(2, group.size)
        val beef = group.mapNotNull { it.id }.flatMap(::items).single { it.name == "Beef Fried Noodles" }
        assertTrue("$group", beef.orderId != orderId && beef.orderId in group.map { it.id })
        awaitRow("split dialog closed", { screen(detail) }) { app.getString(PosR.string.pos_move_here) !in texts(detail) }
        // the first order keeps the soup alone
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_still_need_to_pay_format, "Rp35000")))
        assertFalse(screen(detail), "Beef Fried Noodles" in texts(detail))
        capture("job36-splitted")
        // the table's orders as tabs: Order 2 holds the noodles
        click(detail, app.getString(PosR.string.pos_order_format, 2))
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_still_need_to_pay_format, "Rp42000")))
        assertTrue(screen(detail), "Beef Fried Noodles" in texts(detail) && "Chicken Noodle Soup" !in texts(detail))
        capture("job36-order2")
    }

    /** Taps the split dialog's add card (a plus icon alone): the last tappable node of the dialog that holds no text. */
    private fun clickAddCard(activity: Activity) {
        fun SemanticsNode.hasText(): Boolean = config.contains(SemanticsProperties.Text) || children.any { it.hasText() }
        val card = nodes(activity, topmostOnly = true).last { it.config.contains(SemanticsActions.OnClick) && !it.hasText() }
        assertTrue(card.config[SemanticsActions.OnClick].action?.invoke() == true)
        idle(3)
    }

    /** Whether the control that holds [text] in the topmost window takes taps. */
    private fun enabled(activity: Activity, text: String): Boolean {
        val node = nodes(activity, topmostOnly = true).last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == text }
        val clickable = generateSequence(node) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
        return !clickable.config.contains(SemanticsProperties.Disabled)
    }

    private fun items(orderId: Long) =
        ActivatedDevice.drive(5_000) { CoreDatabaseManager.getDatabase().orderGoodsItemDao().getByOrderId(orderId, ShopDataScope.requireCurrentShopId()) }

    /**
     * Job 32: a cash-settled order leaves A1 waiting to be cleared; on the table floor A1's clear dialog
     * (clearDeskTable → OrderUtil.requireDeskCleaningAllowed/completeDeskCleaning) frees it: its row is EMPTY and the
     * Available filter shows it.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job32"])
    fun job32_clearTableAfterSettlement() = withLoggedInCashier { menu, _ ->
        payCashAndSettle(prepareOrder("A1", "Iced Tea" to 1))
        assertEquals("TO_BE_CLEANED", deskStatus("A1"))
        click(menu, app.getString(PosR.string.pos_menu_table_order))
        val floor = followTo(menu, TableOrderActivity::class.java, Uri.parse("pos://table_order:8686/table_order"))
        assertTrue(screen(floor), awaitText(floor, "A1", millis = 15_000))
        click(floor, "A1")
        assertTrue(screen(floor), awaitText(floor, app.getString(PosR.string.pos_clear_table)))
        capture("job32-clear")
        click(floor, app.getString(PosR.string.pos_clear_table))
        awaitRow("A1 cleared", { screen(floor) }) { deskStatus("A1") == "EMPTY" }
        click(floor, app.getString(CoreR.string.core_common_available))
        idle(3)
        assertTrue(screen(floor), "A1" in texts(floor))
        capture("job32-cleared")
    }

    private fun deskStatus(name: String) = ActivatedDevice.drive(5_000) {
        CoreDatabaseManager.getDatabase().deskInfoDao().getAll(ShopDataScope.requireCurrentShopId())
    }.first { it.name == name }.useStatus

    private fun order(orderId: Long) =
        ActivatedDevice.drive(5_000) { CoreDatabaseManager.getDatabase().orderInfoDao().getByIdForShop(orderId, ShopDataScope.requireCurrentShopId()) }

    /** Keeps the app going until [written] holds (at most 20 s). */
    private fun awaitRow(what: String, state: () -> String = { "" }, written: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!written()) {
            check(System.currentTimeMillis() < deadline) { "$what: not written ${state()}" }
            idle(3)
        }
    }

    /**
     * Job 39: the store order list (pos://order with no desk or order) from the menu's Orders entry, with its status
     * filter: an unpaid order on A1 and a cash-settled one on A3; Settled shows the settled one alone.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job39"])
    fun job39_storeOrderListWithStatusFilter() = withLoggedInCashier { menu, _ ->
        val unpaid = prepareOrder("A1", "Chicken Noodle Soup" to 1)
        val settled = prepareOrder("A3", "Iced Tea" to 2)
        payCashAndSettle(settled)
        click(menu, app.getString(PosR.string.pos_menu_orders))
        val list = followTo(menu, StartOrderActivity::class.java, Uri.parse("pos://order:8686/order"))
        assertTrue(screen(list), awaitText(list, statusTab(CoreR.string.core_common_all, 2), millis = 15_000))
        assertTrue(screen(list), statusTab(PosR.string.pos_ui_unpaid, 1) in texts(list))
        assertTrue("orders $unpaid and $settled\n${screen(list)}", "A1" in texts(list) && "A3" in texts(list))
        capture("job39-list")

        // the Settled filter: A3 alone
        click(list, statusTab(CoreR.string.core_common_settled, 1))
        idle(10)
        assertTrue(screen(list), "A3" in texts(list))
        assertFalse(screen(list), "A1" in texts(list))
        capture("job39-settled")
    }

    /**
     * Job 39, a returned dish in the store order list's detail: one Chicken Noodle Soup of three returned on the open
     * A1 order (OrderUtil.cancelDish, as the return dialog submits it); the soup shows x2 still ordered and x1 returned.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job39returned"])
    fun job39_returnedDishInStoreOrderDetail() = withLoggedInCashier { menu, _ ->
        val orderId = prepareOrder("A1", "Chicken Noodle Soup" to 3)
        val soupId = items(orderId).single { it.name == "Chicken Noodle Soup" }.id!!
        assertTrue(ActivatedDevice.drive(30_000) { OrderUtil.cancelDish(itemId = soupId, quantity = 1, reason = "Wrong dish") })
        click(menu, app.getString(PosR.string.pos_menu_orders))
        val list = followTo(menu, StartOrderActivity::class.java, Uri.parse("pos://order:8686/order"))
        assertTrue(screen(list), awaitText(list, "A1", millis = 15_000))
        click(list, "A1")
        val returned = app.getString(PosR.string.pos_order_dish_refunded)
        assertTrue(screen(list), awaitText(list, returned))
        capture("job39-returned")
        assertTrue(screen(list), listOf("Chicken Noodle Soup", "x2") in texts(list).windowed(2))
        assertTrue(screen(list), listOf(returned, "Chicken Noodle Soup", "x1") in texts(list).windowed(3))
    }

    /**
     * Job 38: a settled order (A3, cash) refunded from the store order list's Refund: the cashier lacks the refund
     * permission, so manager Dewi approves; the refund needs a reason (Refund without one does nothing).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job38"])
    fun job38_refundSettledOrderFromOrderList() = withLoggedInCashier { menu, _ ->
        val orderId = prepareOrder("A3", "Iced Tea" to 2)
        payCashAndSettle(orderId)
        click(menu, app.getString(PosR.string.pos_menu_orders))
        val list = followTo(menu, StartOrderActivity::class.java, Uri.parse("pos://order:8686/order"))
        assertTrue(screen(list), awaitText(list, "A3", millis = 15_000))
        click(list, "A3")
        idle(10)
        click(list, app.getString(PosR.string.pos_refund_3))
        approveAsManager(list)
        val refund = app.getString(PosR.string.pos_refund)
        assertTrue(screen(list), awaitText(list, app.getString(PosR.string.pos_refund_amount)))
        capture("job38-refund")
        click(list, refund)
        idle(3)
        assertTrue(screen(list), app.getString(PosR.string.pos_refund_amount) in texts(list))
        typeInto(list, "Customer changed mind")
        click(list, refund)
        approveAsManager(list)
        awaitRow("order refunded", { screen(list) }) { order(orderId)?.orderStatus == "RETURN" }
        val payment = ActivatedDevice.drive(5_000) {
            CoreDatabaseManager.getDatabase().orderPaymentDao().getByOrderId(orderId, ShopDataScope.requireCurrentShopId())
        }.single()
        assertEquals("REFUND", payment.payStatus)
        assertEquals(BigDecimal("24000"), payment.refundedAmount)
        assertTrue(screen(list), awaitText(list, app.getString(CoreR.string.core_common_refunded)))
        capture("job38-refunded")
    }

    /**
     * Job 38, revoke one payment: a 10000 cash payment on the open A3 order revoked from the order detail's received
     * payments (OrderPaymentRevokeDialog, reason required → Refund cash completed → OrderUtil.revokeCompletedPayment).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job38revoke"])
    fun job38_revokeOnePayment() = withLoggedInCashier { menu, _ ->
        val orderId = prepareOrder("A3", "Iced Tea" to 2)
        payCashAndSettle(orderId, BigDecimal("10000"))
        click(menu, app.getString(PosR.string.pos_menu_table_order))
        val floor = followTo(menu, TableOrderActivity::class.java, Uri.parse("pos://table_order:8686/table_order"))
        assertTrue(screen(floor), awaitText(floor, "A3", millis = 15_000))
        click(floor, "A3")
        val detail = followTo(floor, StartOrderActivity::class.java, null)
        val revoke = app.getString(CoreR.string.core_common_revoke)
        assertTrue(screen(detail), awaitText(detail, revoke, millis = 15_000))
        click(detail, revoke)
        idle(5)
        typeInto(detail, "Wrong amount")
        click(detail, app.getString(CoreR.string.core_common_continue))
        // a cash payment goes back by hand: the cashier confirms the cash was handed back
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_refund_cash_completed)))
        capture("job38-revoke-confirm")
        click(detail, app.getString(PosR.string.pos_refund_cash_completed))
        if (awaitText(detail, app.getString(CoreR.string.core_authorization_ui_select_approver), millis = 3_000)) approveAsManager(detail)
        awaitRow("payment revoked", { screen(detail) }) { payments(orderId).single().payStatus == "REFUND" }
        assertEquals(BigDecimal("10000"), payments(orderId).single().refundedAmount)
        assertTrue(ActivatedDevice.drive(10_000) { OrderUtil.loadCompletedPaymentLines(orderId) }.isEmpty())
        assertFalse(order(orderId)?.orderStatus == "PAY")
        assertTrue(screen(detail), awaitText(detail, app.getString(PosR.string.pos_still_need_to_pay_format, "Rp24000")))
        assertFalse(screen(detail), revoke in texts(detail))
        capture("job38-revoked")
    }

    /**
     * Job 40: two QR table (H5) orders waiting at the backend for the shop's approval (inProgressOrder, each read by
     * orderInfo/{id}) reach the host when the network comes back; the top bar's Pending review opens the list
     * (OrderApproveListDialog → OrderApproveFlowDialog): the first is approved, the second rejected with a reason
     * (OrderApprovalRejectDialog), each sent to the backend as detailAudit.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job40"])
    fun job40_approveAndRejectH5Orders() = withLoggedInCashier { menu, backend ->
        val db = CoreDatabaseManager.getDatabase()
        val shopId = ShopDataScope.requireCurrentShopId()
        val status = { id: Long -> ActivatedDevice.drive(5_000) { db.orderInfoDetailDao().getById(id, shopId) }?.approveStatus }
        backend.setReachable(true)
        TestDevice.reconnectNetwork(app)
        awaitRow("held orders", { backend.requests().toString() }) { status(7101) == "INIT" && status(7102) == "INIT" }

        val bell = app.getString(CoreR.string.core_top_bar_pending_review)
        val node = nodes(menu).last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(bell) == true }
        generateSequence(node) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        assertTrue(screen(menu), awaitText(menu, app.getString(PosR.string.pos_pending_review_list)))
        assertTrue(screen(menu), awaitText(menu, "A2", millis = 15_000) && awaitText(menu, "A3", millis = 15_000))
        capture("job40-list")

        // A2's order approved
        click(menu, "A2")
        assertTrue(screen(menu), awaitText(menu, app.getString(PosR.string.pos_pass)))
        capture("job40-detail")
        click(menu, app.getString(PosR.string.pos_pass))
        awaitRow("A2 approved", { screen(menu) + backend.requests() }) { status(7101) == "PASS" }
        assertEquals("""[{"pass":true,"id":7101}]""", backend.data().getJSONArray("detailAudits").toJSONString())

        // A3's order rejected: no reason, no Confirm
        idle(10)
        if ("A3" in texts(menu) && app.getString(PosR.string.pos_reject) !in texts(menu)) click(menu, "A3")
        assertTrue(screen(menu), awaitText(menu, app.getString(PosR.string.pos_reject)))
        click(menu, app.getString(PosR.string.pos_reject))
        val confirm = app.getString(CoreR.string.core_common_confirm)
        assertTrue(screen(menu), awaitText(menu, confirm))
        capture("job40-reject")
        assertFalse(screen(menu), enabled(menu, confirm))
        typeInto(menu, "Table already left")
        assertTrue(screen(menu), enabled(menu, confirm))
        click(menu, confirm)
        awaitRow("A3 rejected", { screen(menu) + backend.requests() }) { status(7102) == "REFUSE" }
        assertEquals("Table already left", order(7002)?.reason)
        assertEquals("REFUSE", order(7002)?.orderStatus)
        val audits = backend.data().getJSONArray("detailAudits")
        assertEquals("""{"reason":"Table already left","pass":false,"id":7102}""", audits.getJSONObject(1).toJSONString())
        // the backend's orders now hold the verdicts, and the host's re-read keeps them
        val verdicts = backend.data().getJSONArray("h5Orders").map { (it as JSONObject).getJSONArray("details").getJSONObject(0).getString("approveStatus") }
        assertEquals(listOf("PASS", "REFUSE"), verdicts)
        idle(20)
        assertEquals("PASS", status(7101))
        assertEquals("REFUSE", status(7102))
        capture("job40-done")
    }

    /** Chooses manager Dewi in the approver dialog and enters her PIN. */
    private fun approveAsManager(activity: Activity) {
        assertTrue(screen(activity), awaitText(activity, app.getString(CoreR.string.core_authorization_ui_select_approver)))
        click(activity, "Dewi Manager")
        assertTrue(screen(activity), awaitText(activity, app.getString(CoreR.string.core_authorization_ui_enter_pin_to_approve)))
        typePin(activity, "333333")
    }

    private fun statusTab(label: Int, count: Int) =
        app.getString(CoreR.string.core_common_text_0174_format, app.getString(label), count)

    private fun payments(orderId: Long) = ActivatedDevice.drive(5_000) {
        CoreDatabaseManager.getDatabase().orderPaymentDao().getByOrderId(orderId, ShopDataScope.requireCurrentShopId())
    }

    /** Pays [part] (else the whole) of [orderId] in cash and settles it when paid, as the order page's offline cash path does. */
    private fun payCashAndSettle(orderId: Long, part: BigDecimal? = null) {
        val db = CoreDatabaseManager.getDatabase()
        val token = ShopDataScope.captureToken()
        val shopId = token.shopId
        val order = ActivatedDevice.drive(5_000) { db.orderInfoDao().getByIdForShop(orderId, shopId) }!!
        val record = ActivatedDevice.drive(5_000) { db.deskRecordDao().getByOrderId(orderId, shopId) }
        val summary = {
            val current = ActivatedDevice.drive(5_000) { db.orderInfoDao().getByIdForShop(orderId, shopId) }!!
            ActivatedDevice.drive(30_000) {
                OrderUtil.buildSettlementSummary(
                    order = current,
                    dinerCount = record?.dinerNumber ?: 1,
                    discount = OrderUtil.loadOrderDiscount(orderId),
                    receivedPayments = OrderUtil.loadCompletedPaymentLines(orderId),
                    config = null,
                    selectedEraseConfigId = null,
                    manualAdditionalFeeAmounts = null,
                )
            }
        }
        val due = part ?: summary().remainingAmount
        val cash = ActivatedDevice.drive(5_000) { db.shopPayChannelDao().getAll(shopId) }.first { it.name == "Cash" }
        val channels = ActivatedDevice.drive(5_000) { db.payChannelDao().getAll() }.associateBy { it.id }
        ActivatedDevice.drive(60_000) {
            OrderUtil.markPaymentProcessing(orderId = orderId, requestedAmount = due, amountMode = cash.paymentRequestAmountMode(channels[cash.channelId]))
            OrderUtil.completeOrderPayment(
                orderId = orderId,
                deskId = order.deskId!!,
                paymentMethod = cash,
                payChannelMap = channels,
                amount = due,
                changeAmount = BigDecimal.ZERO,
                paymentSource = PaymentRequestSource.POS,
            )
        }
        val paid = ActivatedDevice.drive(5_000) { db.orderInfoDao().getByIdForShop(orderId, shopId) }!!
        if (part == null && paid.orderStatus != "SETTLE") {
            val settlement = summary()
            assertTrue(ActivatedDevice.drive(60_000) {
                OrderUtil.completeOrderSettlement(
                    paymentDatabase = db,
                    orderId = orderId,
                    requireTableClear = true,
                    settlementSummary = settlement,
                    settlementDiscount = OrderUtil.loadOrderDiscount(orderId),
                    manualAdditionalFeeAmounts = emptyMap(),
                    enteredChangeAmount = null,
                    selectedEraseConfigId = null,
                    expectedShopToken = token,
                )
            })
        }
    }

    /** Types [text] into the last text field of the topmost window, as the keyboard would. */
    private fun typeInto(activity: Activity, text: String) {
        val field = nodes(activity, topmostOnly = true).lastOrNull { it.config.contains(SemanticsActions.SetText) }
            ?: error("no text field on ${activity.javaClass.simpleName}\n${screen(activity)}")
        assertTrue(field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text)) == true)
        idle(3)
    }

    // ---------------------------------------------------------------------------------------------------------

    /** Opens [deskName] and orders [lines] (goods name to count) through OrderUtil, as the order page submits. */
    private fun prepareOrder(deskName: String, vararg lines: Pair<String, Int>): Long {
        val db = CoreDatabaseManager.getDatabase()
        val shopId = ShopDataScope.requireCurrentShopId()
        val desk = ActivatedDevice.drive(10_000) { db.deskInfoDao().getAll(shopId) }.first { it.name == deskName }
        val goods = ActivatedDevice.drive(10_000) { db.goodsInfoDao().getAll(shopId) }.associateBy { it.name }
        ActivatedDevice.drive(30_000) { OrderUtil.openDesk(deskId = desk.id, dinerNumber = 2) }
        val orderId = GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
        val created = ActivatedDevice.drive(60_000) {
            OrderUtil.createOrUpdateOrder(
                deskId = desk.id,
                tableName = desk.name,
                items = lines.map { (name, count) -> PosCounter.orderLine(goods.getValue(name), count) },
                orderId = orderId,
                orderSource = "CASHIER",
                remark = "",
            )
        }
        assertTrue("$created", created is OrderCreateResult.Saved)
        return orderId
    }

    /**
     * The shop's role permissions as the host downloads them while the backend is reachable (the role list and each
     * role's menu), so the cashier's own permissions decide the order actions.
     */
    private fun downloadRolePermissions(backend: BackendStandIn) {
        backend.setReachable(true)
        PosRolePermissionRepository.start()
        PosRolePermissionRepository.requestRefresh()
        val deadline = System.currentTimeMillis() + 30_000
        while (!PosRolePermissionRepository.peek().rolesConfirmed || PosRolePermissionRepository.peek().refreshing) {
            check(System.currentTimeMillis() < deadline) { "role permissions not downloaded: ${PosRolePermissionRepository.peek()}" }
            idle()
        }
        backend.setReachable(false)
    }

    /** The device activated as a POS, started from its launcher; Ana Putri logs in and reaches the menu. */
    private fun withLoggedInCashier(block: (Activity, BackendStandIn) -> Unit) {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, backendReachable = false)
            downloadRolePermissions(backend)
            val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(login), LoginActivity::class.java, login.javaClass)
            openPinPad(login, "Ana Putri")
            typePin(login, "123456")
            val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))
            val cashTitle = app.getString(PosR.string.pos_cash_float_title)
            if (awaitText(menu, cashTitle, millis = 15_000)) {
                "10000".forEach { click(menu, it.toString()) }
                click(menu, app.getString(PosR.string.pos_cash_float_confirm))
                val deadline = System.currentTimeMillis() + 8_000
                while (cashTitle in texts(menu) && System.currentTimeMillis() < deadline) idle()
                assertFalse(screen(menu), cashTitle in texts(menu))
            }
            block(menu, backend)
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }
}
