package com.selvero.xyxpos.pos.table

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.pos.MenuActivity
import com.selvero.xyxpos.pos.startorder.StartOrderActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.ComposeScreen.capture
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.pendingStart
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.nodes
import com.selvero.xyxpos.testing.ComposeScreen.openPinPad
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.ComposeScreen.typePin
import com.selvero.xyxpos.testing.ReceiptPrinter
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn
import standin.printer.EscPosPrinterStandIn
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.R as PosR

/**
 * Jobs 29, 30, 33, 34 and 35 on the shop's master POS, behind the licence, from the start as StaffLoginJobsTest
 * starts, with the desks and goods of the backend stand-in's data file.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class TableOrderJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"
        /** Goods of the stand-in's data file: 201, 203 and 204 (spec "Large", practice "Extra spicy"). */
        private const val NOODLE_SOUP = "Chicken Noodle Soup"
        private const val ICED_TEA = "Iced Tea"
        private const val SPICY_BEEF = "Spicy Beef Noodle Soup"
        private const val BEEF_NOODLES = "Beef Fried Noodles"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app
    private lateinit var printer: EscPosPrinterStandIn

    /**
     * Job 29, the table floor (OrderUtil.loadTableSnapshot): the desks of the stand-in's data file, filtered by status
     * (all available) and by area (all in the hall).
     * Job 30, open a table: A1's open-table dialog takes 0 guests as 1 (the harmless mistake it checks), then 3
     * guests, Budi as waiter and a remark; its confirm opens the table and the order page (pos://start_order).
     * Job 33, order on that page: two noodle soups, an iced tea and goods 204 with its spec "Large" and its practice
     * "Extra spicy" from the option dialog; the cart holds them at their prices.
     * Job 34, send the order to the kitchen: Send creates the order (the backend's order sync answers it), its rows
     * land in Room, the order reaches the backend's order sync and the kitchen ticket the printer stand-in (saved as
     * the shop's printer with the kitchen scene on).
     * Job 35, add dishes: Add on the sent order, Beef Fried Noodles, Send: the added line lands in Room.
     * Job 37, settle in cash: Checkout, Cash, 200000 tendered (the order is paid), the change confirmed: the order is
     * settled, the checkout ticket (178000) reaches the printer and table A1 waits to be cleared.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job29"])
    fun job29_30_33_floorOpenTableAndOrder() = withPosAtTables { tables, backend ->
        val desks = backend.data().getJSONObject("desks").getJSONArray("deskInfos")
        val names = (0 until desks.size).map { desks.getJSONObject(it).getString("name") }
        names.forEach { assertTrue("$it missing\n${screen(tables)}", awaitText(tables, it)) }
        capture("job29-floor")
        click(tables, app.getString(CoreR.string.core_common_available))
        idle(3)
        names.forEach { assertTrue("$it not available\n${screen(tables)}", it in texts(tables)) }
        click(tables, "Hall")
        idle(3)
        names.forEach { assertTrue("$it not in the hall\n${screen(tables)}", it in texts(tables)) }

        click(tables, names.first())
        val openTable = app.getString(PosR.string.pos_open_table)
        assertTrue(screen(tables), awaitText(tables, openTable))
        click(tables, "0")
        assertEquals(screen(tables), "1", guestCount(tables))
        click(tables, app.getString(PosR.string.pos_clear))
        click(tables, "3")
        assertEquals(screen(tables), "3", guestCount(tables))
        click(tables, app.getString(CoreR.string.core_common_server))
        idle(2)
        click(tables, "Budi Santoso")
        idle(2)
        click(tables, app.getString(PosR.string.pos_table_remarks))
        idle(2)
        typeText(tables, "Window seat")
        idle(2)
        assertTrue(screen(tables), "Budi Santoso" in texts(tables))
        capture("job30-open-desk")
        click(tables, openTable)
        val started = pendingStart(30_000) ?: error("the table did not open\n${screen(tables)}")
        assertEquals(Uri.parse("pos://start_order:8686/start_order"), started.data)
        val order = AppDriver.launch(started, millis = 4_000)
        assertEquals(screen(order), StartOrderActivity::class.java, order.javaClass)
        assertEquals("START_ORDER", order.intent.getStringExtra("extra_page_module"))

        assertTrue(screen(order), awaitText(order, SPICY_BEEF, millis = 15_000))
        assertTrue(screen(order), "Budi Santoso" in texts(order))
        click(order, NOODLE_SOUP)
        idle(2)
        click(order, NOODLE_SOUP)
        idle(2)
        click(order, ICED_TEA)
        idle(2)
        click(order, SPICY_BEEF)
        assertTrue(screen(order), awaitText(order, "Large"))
        click(order, "Large")
        idle(2)
        click(order, "Extra spicy")
        idle(2)
        capture("job33-options")
        click(order, app.getString(CoreR.string.core_common_confirm))
        idle(5)
        capture("job33-cart")
        // 2 x 35000 + 12000 + the large soup 52000 with extra spice 2000
        assertTrue(screen(order), "Rp136000" in texts(order))

        click(order, app.getString(CoreR.string.core_common_send))
        val database = CoreDatabaseManager.database
        val deadline = System.currentTimeMillis() + 30_000
        while (goodsRows(database).isEmpty() && System.currentTimeMillis() < deadline) idle()
        capture("job34-sent")
        assertEquals(screen(order), setOf(NOODLE_SOUP, ICED_TEA, SPICY_BEEF), goodsRows(database).toSet())
        assertTrue(backend.requests().toString(), backend.requests().any { it.startsWith("POST /business/rest/app/order/sync") })
        runQueuedPrintJobs(PrinterDocumentType.KITCHEN)
        val kitchenTicket = ReceiptPrinter.text(printer).substringAfter(app.getString(CoreR.string.core_common_kitchen_ticket))
        assertTrue(kitchenTicket, Regex("Chicken Noodle Soup +x2").containsMatchIn(kitchenTicket) && "Table: A1" in kitchenTicket)

        // job 35: a dish added to the open order and sent
        click(order, app.getString(CoreR.string.core_common_add))
        idle(5)
        click(order, BEEF_NOODLES)
        idle(3)
        click(order, app.getString(CoreR.string.core_common_send))
        val addDeadline = System.currentTimeMillis() + 30_000
        while (BEEF_NOODLES !in goodsRows(database) && System.currentTimeMillis() < addDeadline) idle()
        assertEquals(screen(order), listOf(SPICY_BEEF, ICED_TEA, NOODLE_SOUP, BEEF_NOODLES), goodsRows(database))
        capture("job35-added")

        // job 37: settle in cash, 200000 tendered for the amount receivable
        val settle = checkoutWith(order, "Cash")
        assertTrue(screen(settle), awaitText(settle, app.getString(PosR.string.pos_collection)))
        click(settle, app.getString(PosR.string.pos_cash_float_clear))
        listOf("2", "00", "000").forEach { click(settle, it) }
        capture("job37-cash")
        click(settle, app.getString(PosR.string.pos_collection))
        val paidDeadline = System.currentTimeMillis() + 30_000
        while (paymentRows(database).isEmpty() && System.currentTimeMillis() < paidDeadline) idle()
        assertEquals(screen(settle), listOf("200000/PAID"), paymentRows(database))
        assertEquals("CASH", orderColumn(database, "pay_type"))
        // the change shown once the order is paid settles it
        assertTrue(screen(settle), awaitText(settle, "Change Rp22000", millis = 15_000))
        capture("job37-paid")
        click(settle, "Change Rp22000")
        assertTrue(screen(settle), awaitText(settle, app.getString(PosR.string.pos_change_and_complete_checkout)))
        click(settle, app.getString(PosR.string.pos_change_and_complete_checkout))
        val settleDeadline = System.currentTimeMillis() + 30_000
        while (orderColumn(database, "settle_time") == null && System.currentTimeMillis() < settleDeadline) idle()
        capture("job37-settled")
        assertTrue(screen(settle) + orderRows(database), orderColumn(database, "settle_time") != null)
        // the checkout ticket (a BILL document, on by default in the order page and the front-desk printer scene)
        runQueuedPrintJobs(PrinterDocumentType.BILL)
        val receipt = ReceiptPrinter.text(printer)
        assertTrue(receipt, Regex("178[.,]?000").containsMatchIn(receipt))
        // a settled desk order leaves its table to be cleared (requireTableClear; clearing is job 32)
        val cleanDeadline = System.currentTimeMillis() + 30_000
        while (deskStatus(database) != "TO_BE_CLEANED" && System.currentTimeMillis() < cleanDeadline) idle()
        assertEquals(orderRows(database).toString(), "TO_BE_CLEANED", deskStatus(database))
    }

    /**
     * Job 37, settle by QRIS: A1 opened for 2, a noodle soup sent, Checkout, QRIS: the payment is created through the
     * backend stand-in (createPayRecord), its QR shows and it stays unpaid there (WAIT, the order unsettled); once
     * the test marks it paid in the stand-in, "I've paid" (or the polling) checks its status and the order settles: the payment
     * row is paid by QRIS, the order settled, the checkout ticket printed and table A1 waits to be cleared.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job37"])
    fun job37_qrisPaymentSettlesTheOrder() = withPosAtTables { tables, backend ->
        assertTrue(screen(tables), awaitText(tables, "A1"))
        click(tables, "A1")
        val openTable = app.getString(PosR.string.pos_open_table)
        assertTrue(screen(tables), awaitText(tables, openTable))
        click(tables, "2")
        click(tables, openTable)
        val order = AppDriver.launch(pendingStart(30_000) ?: error("the table did not open\n${screen(tables)}"), millis = 4_000)
        assertTrue(screen(order), awaitText(order, NOODLE_SOUP, millis = 15_000))
        click(order, NOODLE_SOUP)
        idle(2)
        click(order, app.getString(CoreR.string.core_common_send))
        val database = CoreDatabaseManager.database
        val sentDeadline = System.currentTimeMillis() + 30_000
        while (goodsRows(database).isEmpty() && System.currentTimeMillis() < sentDeadline) idle()
        assertEquals(screen(order), listOf(NOODLE_SOUP), goodsRows(database))

        val settle = checkoutWith(order, "QRIS")
        assertTrue(screen(settle), awaitText(settle, app.getString(CoreR.string.core_common_pay)))
        click(settle, app.getString(CoreR.string.core_common_pay))
        assertTrue(screen(settle), awaitText(settle, app.getString(CoreR.string.core_common_i_ve_paid), millis = 30_000))
        val loading = app.getString(PosR.string.pos_loading_qris_code)
        val qrDeadline = System.currentTimeMillis() + 30_000
        while ((backend.data().getJSONArray("payRecords") == null || loading in texts(settle)) && System.currentTimeMillis() < qrDeadline) idle()
        capture("job37-qris")
        assertTrue(screen(settle), app.getString(CoreR.string.core_common_use_a_qris_app_to_scan_and_pay) in texts(settle))
        val record = backend.data().getJSONArray("payRecords")?.getJSONObject(0) ?: error(screen(settle) + backend.requests())
        // unpaid in the stand-in: the app's own status checks have not settled the order
        idle(5)
        assertEquals("WAIT", backend.data().getJSONArray("payRecords").getJSONObject(0).getString("payState"))
        assertEquals(orderRows(database).toString(), null, orderColumn(database, "settle_time"))

        backend.update("payRecords", "transactionId", record.getString("transactionId"), "payState", "PAY")
        // the cashier taps "I've paid" (unless the app's polling has confirmed it first): the status check answers PAY
        val ivePaid = app.getString(CoreR.string.core_common_i_ve_paid)
        if (ivePaid in texts(settle)) click(settle, ivePaid)
        // the paid payment leaves the order nothing to pay: its completion settles it
        val complete = app.getString(PosR.string.pos_settlement_completed)
        assertTrue(screen(settle) + paymentRows(database) + orderRows(database), awaitText(settle, complete, millis = 60_000))
        capture("job37-qris-paid")
        click(settle, complete)
        val settleDeadline = System.currentTimeMillis() + 60_000
        while (orderColumn(database, "settle_time") == null && System.currentTimeMillis() < settleDeadline) idle()
        capture("job37-qris-settled")
        assertTrue(screen(settle) + orderRows(database), orderColumn(database, "settle_time") != null)
        assertTrue(backend.requests().toString(), backend.requests().any { it.startsWith("GET /pay/rest/app/pay/checkPayStatus/QRIS_V1/") })
        assertEquals(listOf("35000/PAID"), paymentRows(database))
        assertEquals("QRIS_V1", orderColumn(database, "pay_type"))
        runQueuedPrintJobs(PrinterDocumentType.BILL)
        val receipt = ReceiptPrinter.text(printer)
        assertTrue(receipt, Regex("35[.,]?000").containsMatchIn(receipt))
        val cleanDeadline = System.currentTimeMillis() + 30_000
        while (deskStatus(database) != "TO_BE_CLEANED" && System.currentTimeMillis() < cleanDeadline) idle()
        assertEquals(orderRows(database).toString(), "TO_BE_CLEANED", deskStatus(database))
    }

    private fun orderColumn(database: androidx.room.RoomDatabase, column: String): String? =
        database.openHelper.readableDatabase.query("SELECT $column FROM order_info").use { c -> if (c.moveToNext()) c.getString(0) else null }

    private fun deskStatus(database: androidx.room.RoomDatabase): String? =
        database.openHelper.readableDatabase.query("SELECT useStatus FROM desk_info WHERE name = 'A1'").use { c -> if (c.moveToNext()) c.getString(0) else null }

    private fun paymentRows(database: androidx.room.RoomDatabase): List<String> =
        database.openHelper.readableDatabase.query("SELECT total_amount, pay_status FROM order_payment").use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)}/${c.getString(1)}" else null }.toList()
        }

    private fun orderRows(database: androidx.room.RoomDatabase): List<String> =
        database.openHelper.readableDatabase.query("SELECT * FROM order_info").use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString { "${c.getColumnName(it)}=${c.getString(it)}" } else null }.toList()
        }

    /**
     * Android runs the job the app scheduled for its print queue (CorePrintBackgroundService through JobScheduler);
     * Robolectric's JobScheduler only keeps it, so the test plays the system as SettingJobsTest does.
     */
    private fun runQueuedPrintJobs(awaited: PrinterDocumentType) {
        val deadline = System.currentTimeMillis() + 20_000
        while (PrintQueueTaskStore.loadAll().none { it.request.documentType == awaited }) {
            check(System.currentTimeMillis() < deadline) { "no $awaited print task: ${PrintQueueTaskStore.loadAll()}" }
            idle()
        }
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        assertTrue(scheduler.allPendingJobs.any { it.service.className == CorePrintBackgroundService::class.java.name })
        val handleWork = CorePrintBackgroundService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }
        PrintQueueTaskStore.loadAll().forEach { task ->
            val work = Intent(app, CorePrintBackgroundService::class.java).putExtra("print_queue_id", task.queueId)
            val service = Robolectric.buildService(CorePrintBackgroundService::class.java, work).create().get()
            ActivatedDevice.drive(30_000) { handleWork.invoke(service, work) }
        }
    }

    // ---------------------------------------------------------------------------------------------------------

    /** Names of the order's goods lines in Room, in the order they were written. */
    /** Checkout on the order page, then [channel] on the payment page it opens (or shows in place). */
    private fun checkoutWith(order: Activity, channel: String): Activity {
        assertTrue(screen(order), awaitText(order, app.getString(CoreR.string.core_common_checkout), millis = 15_000))
        click(order, app.getString(CoreR.string.core_common_checkout))
        val settle = pendingStart(3_000)?.let { AppDriver.launch(it, millis = 4_000) } ?: order
        assertTrue(screen(settle), awaitText(settle, channel, millis = 15_000))
        click(settle, channel)
        return settle
    }

    private fun goodsRows(database: androidx.room.RoomDatabase): List<String> =
        database.openHelper.readableDatabase.query("SELECT name FROM order_goods_item ORDER BY rowid").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    /** Types [text] into the text field of the topmost window, as the keyboard would. */
    private fun typeText(activity: Activity, text: String) {
        val field = nodes(activity, topmostOnly = true).lastOrNull { it.config.contains(SemanticsActions.SetText) }
            ?: error("no text field\n${screen(activity)}")
        assertTrue(field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text)))
        idle()
    }

    /** The guest count the open-table dialog shows (the text after the required mark of its field). */
    private fun guestCount(activity: Activity): String = texts(activity).let { it[it.indexOf("*") + 1] }

    /**
     * The device activated as the shop's master POS, the app started from its launcher behind the licence, the
     * cashier logged in (opening cash counted) and the table floor opened from the home menu, once the app has loaded
     * the shop's role permissions from the backend (reachable again after the start's licence re-check).
     */
    private fun withPosAtTables(block: (Activity, BackendStandIn) -> Unit) {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, backendReachable = false)
            printer = ReceiptPrinter.start(app).first
            val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(login), LoginActivity::class.java, login.javaClass)
            // the licence re-check of the start is over: the shop backend is reachable again
            backend.setReachable(true)
            openPinPad(login, "Ana Putri")
            typePin(login, "123456")
            val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))
            val cashTitle = app.getString(PosR.string.pos_cash_float_title)
            if (awaitText(menu, cashTitle, millis = 15_000)) {
                "10000".forEach { click(menu, it.toString()) }
                click(menu, app.getString(PosR.string.pos_cash_float_confirm))
                val deadline = System.currentTimeMillis() + 8_000
                while (cashTitle in texts(menu) && System.currentTimeMillis() < deadline) idle()
                assertFalse("the opening cash dialog stays\n${screen(menu)}", cashTitle in texts(menu))
            }
            // the shop's role permissions, which the app loads from the backend once it is reachable
            val rolesDeadline = System.currentTimeMillis() + 30_000
            while (!PosRolePermissionRepository.peek().rolesConfirmed && System.currentTimeMillis() < rolesDeadline) idle()
            assertTrue("role permissions not loaded", PosRolePermissionRepository.peek().rolesConfirmed)
            click(menu, app.getString(PosR.string.pos_menu_table_order))
            val tables = followTo(menu, TableOrderActivity::class.java, Uri.parse("pos://table_order:8686/table_order"))
            block(tables, backend)
        } finally {
            if (::printer.isInitialized) printer.stop()
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }
}
