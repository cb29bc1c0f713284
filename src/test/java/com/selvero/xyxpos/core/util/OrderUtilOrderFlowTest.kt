/*
 * Drives one dine-in order through OrderUtil on an activated POS and checks each step through the
 * DAOs. Every call runs inside ActivatedDevice.drive with a time limit, and every read is scoped
 * to the shopId of the captured ShopDataScope token. The steps run in the order 1, 2, 5, 3, 4. The
 * stale add-dish (5) needs order1.revision to already be behind the order, so it must come after
 * the tea is added and before later changes. Settlement is called only if payment has not already
 * settled the order.
 */
package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderAddDishResult
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.order.OrderMutationRejectedException
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSettlementSummary
import com.selvero.xyxpos.core.data.payment.PaymentChannelIdentity
import com.selvero.xyxpos.core.data.payment.PaymentRequestSource
import com.selvero.xyxpos.core.data.payment.paymentRequestAmountMode
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.PosCounter
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn
import java.math.BigDecimal

/**
 * A dine-in order through OrderUtil, called as the screens call it, on a POS that is its shop's host: the desk
 * opened (pos/table), the order created with two dishes (pos/order CreateResult, order source CASHIER as resolveLocalOrderSource gives on a cashier POS), a dish added
 * (OrderPageAddDishCommand), one line cancelled (cancelDishReturn), the bill paid in cash (OrderPaymentSubmission's
 * offline path) and settled (SettlementCompletion), each read back from the DAOs; and an add-dish on a revision the
 * order has left behind, refused.
 *
 * The shop is the backend stand-in's (ActivatedDevice: binding, device purpose, master data downloaded by the
 * app), the cashier Ana Putri is logged in. One test per class: the app's singletons live as long as the sandbox.
 */
@RunWith(RobolectricTestRunner::class)
class OrderUtilOrderFlowTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    @Test
    fun dineInOrderFromDeskToCashSettlement() {
        // Started on the configured backend port and stopped in finally, so a failure does not
        // leave the port bound.
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            val app = AppDriver.app
            TestDevice.prepare(app)
            val activation = ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, backendReachable = false)
            val token = ShopDataScope.captureToken()
            assertEquals(activation.shopId, token.shopId)
            // The test expects local authority for this token before it runs the flow.
            assertEquals(OrderMutationAuthorityMode.LOCAL_AUTHORITY, OrderSyncTaskService.resolveOrderMutationAuthority(token))
            val db = CoreDatabaseManager.getDatabase()
            val shopId = token.shopId
            val staff = ActivatedDevice.drive(30_000) { PosCounter.logIn(app, "Ana Putri") }

            // The desk and the three goods are found by name in the downloaded data; first and
            // getValue throw if a name is missing.
            val desk = ActivatedDevice.drive(10_000) { db.deskInfoDao().getAll(shopId) }.first { it.name == "A1" }
            val goods = ActivatedDevice.drive(10_000) { db.goodsInfoDao().getAll(shopId) }.associateBy { it.name }
            val soup = goods.getValue("Chicken Noodle Soup")
            val noodles = goods.getValue("Beef Fried Noodles")
            val tea = goods.getValue("Iced Tea")

            // (1) the desk opened for two guests, then the order with two lines (2 soups, 1 fried noodles)
            val record = ActivatedDevice.drive(30_000) { OrderUtil.openDesk(deskId = desk.id, dinerNumber = 2) }
            // The id is generated from the cached device serial before creating the order, and the
            // same id is used for every later call and read.
            val orderId = GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
            val created = ActivatedDevice.drive(60_000) {
                OrderUtil.createOrUpdateOrder(
                    deskId = desk.id,
                    tableName = desk.name,
                    items = listOf(PosCounter.orderLine(soup, 2), PosCounter.orderLine(noodles, 1)),
                    orderId = orderId,
                    orderSource = "CASHIER",
                    remark = "",
                )
            }
            // The result is used as the message, so a non-Saved outcome is printed.
            assertTrue("$created", created is OrderCreateResult.Saved)
            val order1 = readOrder(orderId, shopId)
            // A new order is INIT and linked to the opened record. Its lines map goodsId to
            // quantity as {soup: 2, noodles: 1}.
            assertEquals("INIT", order1.orderStatus)
            assertEquals(record.id, order1.deskRecordId)
            assertEquals(
                mapOf(soup.id to 2, noodles.id to 1),
                readLines(orderId, shopId).associate { it.goodsId!! to it.quantity!!.toInt() }
            )
            // Opening the order also writes its id into the desk record.
            assertEquals(orderId, ActivatedDevice.drive(5_000) { db.deskRecordDao().getById(record.id!!, shopId) }?.orderId)

            // (2) an iced tea added on the order's current revision
            val added = ActivatedDevice.drive(60_000) {
                OrderUtil.addDishes(
                    deskId = desk.id,
                    tableName = desk.name,
                    orderId = orderId,
                    baseOrderRevision = order1.revision ?: 0,
                    items = listOf(PosCounter.orderLine(tea, 1)),
                    orderSource = "CASHIER",
                    expectedShopToken = token,
                )
            }
            assertTrue("$added", added is OrderAddDishResult.Saved)
            val order2 = readOrder(orderId, shopId)
            // A null revision counts as 0 on both sides; the revision must strictly grow with the
            // added dish.
            assertTrue("revision ${order2.revision} after ${order1.revision}", (order2.revision ?: 0) > (order1.revision ?: 0))
            // Compared sorted because line order is not asserted; three lines, one per goods item.
            assertEquals(listOf(noodles.id, soup.id, tea.id).sorted(), readLines(orderId, shopId).map { it.goodsId!! }.sorted())

            // (5) another add-dish made on the revision before (a page that had not seen the tea) is refused, and
            // nothing changes; the very same add-dish again would be a retry of the committed command
            try {
                // The base is still order1.revision, now behind order2. The expected refusal
                // throws OrderMutationRejectedException. If the call returns instead, fail's
                // AssertionError is not caught by the catch below and fails the test.
                val stale = ActivatedDevice.drive(60_000) {
                    OrderUtil.addDishes(
                        deskId = desk.id,
                        tableName = desk.name,
                        orderId = orderId,
                        baseOrderRevision = order1.revision ?: 0,
                        items = listOf(PosCounter.orderLine(soup, 1)),
                        orderSource = "CASHIER",
                        expectedShopToken = token,
                    )
                }
                fail("an add-dish on revision ${order1.revision} of an order at ${order2.revision} was taken: $stale")
            } catch (refused: OrderMutationRejectedException) {
                println("stale revision refused: ${refused.errorCode} ${refused.message}")
            }
            // The refusal left the order untouched: same revision and still three lines.
            assertEquals(order2.revision, readOrder(orderId, shopId).revision)
            assertEquals(3, readLines(orderId, shopId).size)

            // (3) the fried noodles cancelled
            val noodleLine = readLines(orderId, shopId).first { it.goodsId == noodles.id }
            val cancelled = ActivatedDevice.drive(60_000) {
                OrderUtil.cancelDish(
                    itemId = noodleLine.id!!,
                    quantity = 1,
                    reason = "guest changed mind",
                    returnInventory = true,
                    damagedQuantity = 0,
                    printKitchenTicket = false,
                )
            }
            assertTrue(cancelled)
            val lines3 = readLines(orderId, shopId).associateBy { it.goodsId }
            // The line is kept with refundCount 1. A null refundCount counts as 0, so the
            // assertion fails instead of throwing.
            assertEquals(0, BigDecimal.ONE.compareTo(lines3[noodles.id]?.refundCount ?: BigDecimal.ZERO))
            val order3 = readOrder(orderId, shopId)
            assertTrue((order3.revision ?: 0) > (order2.revision ?: 0))

            // (4) paid in cash, the whole amount due, then settled; the desk record is closed
            val due = summary(order3).remainingAmount
            // 2 soups and 1 tea, before the shop's tax
            assertTrue("due $due", due >= BigDecimal("82000"))
            // The shop channel named Cash is looked up, and the channel map by id is used both to
            // check it is a cash channel and to derive the amount mode.
            val cash = ActivatedDevice.drive(5_000) { db.shopPayChannelDao().getAll(shopId) }.first { it.name == "Cash" }
            val channels = ActivatedDevice.drive(5_000) { db.payChannelDao().getAll() }.associateBy { it.id }
            assertTrue(PaymentChannelIdentity.isCash(channels[cash.channelId]?.code))
            val amountMode = cash.paymentRequestAmountMode(channels[cash.channelId])
            // markPaymentProcessing precedes completeOrderPayment in the same block, with the
            // requested amount equal to the amount paid and no change given.
            ActivatedDevice.drive(60_000) {
                OrderUtil.markPaymentProcessing(orderId = orderId, requestedAmount = due, amountMode = amountMode)
                OrderUtil.completeOrderPayment(
                    orderId = orderId,
                    deskId = desk.id,
                    paymentMethod = cash,
                    payChannelMap = channels,
                    amount = due,
                    changeAmount = BigDecimal.ZERO,
                    paymentSource = PaymentRequestSource.POS,
                )
            }
            val payments = ActivatedDevice.drive(5_000) { db.orderPaymentDao().getByOrderId(orderId, shopId) }
            // Exactly one payment row, for the whole amount due, and nothing remains on the bill.
            assertEquals(payments.toString(), 1, payments.size)
            assertEquals(0, due.compareTo(payments.single().totalAmount))
            val paidOrder = readOrder(orderId, shopId)
            val settlement = summary(paidOrder)
            assertEquals(0, BigDecimal.ZERO.compareTo(settlement.remainingAmount))
            // Payment may already have settled the order. Only otherwise is
            // completeOrderSettlement called with the same token and summary.
            if (paidOrder.orderStatus != "SETTLE") {
                val settled = ActivatedDevice.drive(60_000) {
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
                }
                assertTrue(settled)
            }
            val settledOrder = readOrder(orderId, shopId)
            // Either path ends with status SETTLE and payAmount equal to the amount due.
            assertEquals("SETTLE", settledOrder.orderStatus)
            assertEquals(0, due.compareTo(settledOrder.payAmount ?: BigDecimal.ZERO))
            // getIncludingDeleted finds the record whether or not it is marked deleted; getById
            // returns null for a marked record.
            val closed = ActivatedDevice.drive(5_000) { db.deskRecordDao().getIncludingDeleted(record.id!!, shopId) }
            assertNotNull(closed)
            assertEquals("SETTLE", closed!!.orderFlowStatus)
            assertFalse("closeTime of $closed", closed.closeTime.isNullOrBlank())
            // The desk's useStatus follows the closed record's deskFlowStatus.
            assertEquals(closed.deskFlowStatus, ActivatedDevice.drive(5_000) { db.deskInfoDao().getById(desk.id, shopId) }?.useStatus)
        } finally {
            backend.stop()
        }
    }

    /**
     * A missing order throws IllegalStateException with the order id, instead of a null flowing
     * into later assertions.
     */
    private fun readOrder(orderId: Long, shopId: Long): OrderInfoEntity =
        ActivatedDevice.drive(5_000) { CoreDatabaseManager.getDatabase().orderInfoDao().getByIdForShop(orderId, shopId) }
            ?: error("order $orderId not stored")

    private fun readLines(orderId: Long, shopId: Long) =
        ActivatedDevice.drive(5_000) { CoreDatabaseManager.getDatabase().orderGoodsItemDao().getByOrderId(orderId, shopId) }

    /** The bill as the order page computes it before it offers the payment and the settlement. */
    private fun summary(order: OrderInfoEntity): OrderSettlementSummary = ActivatedDevice.drive(30_000) {
        // The diner count comes from the order's desk record, or 1 if it has none. Discount and
        // completed payments are loaded fresh for each call, so a summary after payment reflects
        // it.
        val orderId = order.id!!
        OrderUtil.buildSettlementSummary(
            order = order,
            dinerCount = CoreDatabaseManager.getDatabase().deskRecordDao()
                .getByOrderId(orderId, order.deptId!!)?.dinerNumber ?: 1,
            discount = OrderUtil.loadOrderDiscount(orderId),
            receivedPayments = OrderUtil.loadCompletedPaymentLines(orderId),
            config = null,
            selectedEraseConfigId = null,
            manualAdditionalFeeAmounts = null,
        )
    }
}
