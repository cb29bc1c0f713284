package com.selvero.xyxpos.setting

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsTimeoutSettingsStore
import com.selvero.xyxpos.core.kds.KdsWorkResponsibility
import com.selvero.xyxpos.testing.HostInstance
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayContentMode
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplayManager
import com.selvero.xyxpos.core.customerdisplay.CustomerDisplaySettingsStore
import com.selvero.xyxpos.pos.startorder.StartOrderActivity
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.ui.font.AppFontScaleLevel
import com.selvero.xyxpos.core.ui.font.AppFontScaleStore
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.persistence.PendingPrintTaskStore
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import com.selvero.xyxpos.core.update.CoreAppUpdatePhase
import com.selvero.xyxpos.core.update.CoreAppUpdateProgress
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.pos.MenuActivity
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
import com.selvero.xyxpos.testing.ComposeScreen.pendingStart
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.ComposeScreen.typePin
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.PosJobStart.logInToMenu
import com.selvero.xyxpos.testing.PosJobStart.withActivatedDevice
import com.selvero.xyxpos.testing.TestDevice
import com.selvero.xyxpos.testing.ReceiptPrinter
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.handover.ShiftCashStore
import com.selvero.xyxpos.core.data.staff.PosShiftSession
import java.math.BigDecimal
import com.selvero.xyxpos.core.data.order.OrderReceiveSource
import com.selvero.xyxpos.core.data.order.OrderReceiveSourcePreferenceStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopOrderFlowSettingsStore
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.core.util.InstalledAppVersion
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.testing.PosCounter
import com.selvero.xyxpos.core.data.order.resolveAutoTableClearSettlementDecision
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn
import standin.printer.EscPosPrinterStandIn
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.R as PosR

/**
 * Jobs 51–57: the settings page (SettingActivity), reached from the POS home menu as the cashier does.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"
        private const val PRINTER_NAME = "Front counter"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app

    /**
     * Job 55: the home menu's Printer entry opens the settings (pos://setting?section=printer; the page may
     * show the general settings first, then the cashier picks Printer in its navigation); Add printer (receipt) opens PrinterConfigDialog, where the cashier chooses
     * the Ethernet connection and names the printer; a test print without an IP is refused with its message; with
     * the IP of the ESC/POS printer stand-in the test page is saved as the shop's printer and reaches the printer.
     * The dialog has no port field (a network printer is saved on the raw-printing port 9100), so the stand-in
     * listens there, on 127.0.0.1.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job55"])
    fun job55_addTcpPrinterAndPrintTestPage() = withActivatedDevice(SyncDeviceType.POS) { login, _ ->
        val printer = EscPosPrinterStandIn(EscPosPrinterStandIn.DEFAULT_PORT, File("target/job55-printer.bin")).apply { start() }
        try {
            val menu = logInToMenu(login)
            click(menu, app.getString(PosR.string.pos_menu_printer))
            val setting = followTo(menu, SettingActivity::class.java, Uri.parse("pos://setting:8686/setting?section=printer"))
            awaitLoaded(setting)
            val addPrinter = app.getString(R.string.setting_add_printer)
            // the page may open on the general settings first: the cashier picks Printer in its navigation
            if (!awaitText(setting, addPrinter, millis = 3_000)) {
                println("OPENED ON\n" + screen(setting))
                click(setting, app.getString(CoreR.string.core_common_printer))
            }
            assertTrue(screen(setting), awaitText(setting, addPrinter))
            println("PRINTER SECTION\n" + screen(setting))
            capture("job55-printer-section")

            clickFirst(setting, addPrinter)
            assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_ui_add_printer_title)))
            click(setting, app.getString(R.string.setting_ui_ethernet_port))
            idle(3)
            println("ADD PRINTER\n" + screen(setting))
            setTexts(setting, PRINTER_NAME)
            capture("job55-add-printer")

            // the mistake: no IP yet
            click(setting, app.getString(R.string.setting_ui_print_test_receipt))
            idle(3)
            assertEquals(app.getString(R.string.setting_ui_enter_a_valid_printer_ip), ShadowToast.getTextOfLatestToast())
            assertEquals(0, printer.receivedBytes().size)

            setTexts(setting, PRINTER_NAME, "127.0.0.1")
            click(setting, app.getString(R.string.setting_ui_print_test_receipt))
            assertTrue(screen(setting), awaitText(setting, PRINTER_NAME))
            val queued = app.getString(CoreR.string.core_common_test_print_queued)
            val toastDeadline = System.currentTimeMillis() + 10_000
            while (ShadowToast.getTextOfLatestToast() != queued && System.currentTimeMillis() < toastDeadline) idle()
            assertEquals(queued, ShadowToast.getTextOfLatestToast())
            ReceiptPrinter.runScheduledPrintJobs(app)
            val deadline = System.currentTimeMillis() + 20_000
            while (printer.receivedBytes().isEmpty() && System.currentTimeMillis() < deadline) idle()
            idle(10)
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
            println("AFTER TEST PRINT\n" + screen(setting))
            capture("job55-test-print")
            val bytes = printer.receivedBytes()
            println("printer received ${bytes.size} bytes:\n" + String(bytes, Charsets.UTF_8))
            assertTrue("the printer stand-in received nothing", bytes.isNotEmpty())
            // the test page names the printer it was sent to
            assertTrue(String(bytes, Charsets.UTF_8).contains("Device: $PRINTER_NAME"))
            // and the printer cuts it off (GS V 66 0)
            assertEquals(listOf<Byte>(0x1D, 0x56, 0x42, 0x00), bytes.toList().takeLast(4))
            val saved = CorePrintCoordinatorStore.get().getDevices().single { it.name == PRINTER_NAME }
            assertEquals(PrinterConnectionConfig.Tcp("127.0.0.1", EscPosPrinterStandIn.DEFAULT_PORT), saved.connection)

            // a test page the switched-off printer missed waits among the pending prints; its retry prints it
            printer.stop()
            val coordinator = CorePrintCoordinatorStore.get()
            assertTrue(runBlocking(Dispatchers.IO) { coordinator.printTestPage(saved.id) })
            ReceiptPrinter.runScheduledPrintJobs(app)
            val missed = PendingPrintTaskStore.loadAll().single { it.deviceId == saved.id }
            val again = EscPosPrinterStandIn(EscPosPrinterStandIn.DEFAULT_PORT, File("target/job55-retry.bin")).apply { start() }
            try {
                assertTrue(runBlocking(Dispatchers.IO) { coordinator.retryPendingPrintTask(missed.taskId) })
                ReceiptPrinter.runScheduledPrintJobs(app)
                val retried = System.currentTimeMillis() + 10_000
                while (again.receivedBytes().isEmpty() && System.currentTimeMillis() < retried) idle()
                assertTrue(String(again.receivedBytes(), Charsets.UTF_8).contains("Device: $PRINTER_NAME"))
                assertTrue(PendingPrintTaskStore.loadAll().toString(), PendingPrintTaskStore.loadAll().isEmpty())
            } finally {
                again.stop()
            }

            // Next: the printer's purposes; the cashier card labels its documents line as the kitchen card does
            click(setting, app.getString(R.string.setting_ui_next))
            assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_ui_choose_printer_purpose)))
            capture("job55-purposes")
            val cashierArea = app.getString(R.string.setting_ui_print_area_format, app.getString(R.string.setting_ui_all))
            val documents = app.getString(R.string.setting_ui_print_documents_format, "")
            assertTrue(screen(setting), texts(setting).windowed(2).any { it[0] == cashierArea && it[1].startsWith(documents) })
        } finally {
            printer.stop()
        }
    }

    /**
     * Job 51: the home menu's Settings entry (pos://setting) opens the general settings; a bigger font size is saved
     * and is the level the app's theme reads (AppFontScaleStore); a language chosen in the language dialog is
     * stored and applied to the app's resources (LanguageManager).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job51"])
    fun job51_fontSizeAndLanguageSaveAndTakeEffect() = withActivatedDevice(SyncDeviceType.POS) { login, _ ->
        val menu = logInToMenu(login)
        click(menu, app.getString(PosR.string.pos_menu_settings))
        val setting = followTo(menu, SettingActivity::class.java, Uri.parse("pos://setting:8686/setting"))
        awaitLoaded(setting)
        assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_font_size)))

        click(setting, app.getString(R.string.setting_big))
        idle(3)
        assertEquals(AppFontScaleLevel.LARGE, AppFontScaleStore.level.value)
        assertEquals("LARGE", app.getSharedPreferences("app_font_scale", 0).getString("level", null))
        capture("job51-font-size")

        click(setting, app.getString(CoreR.string.core_common_language))
        val indonesian = app.getString(CoreR.string.core_language_indonesian)
        assertTrue(screen(setting), awaitText(setting, indonesian))
        capture("job51-language-dialog")
        // the language is stored and applied, then the page is recreated; Robolectric's ActivityController can't
        // give the recreated window focus (NullPointerException in windowFocusChanged), which this test leaves be
        try {
            click(setting, indonesian)
            idle(10)
        } catch (e: NullPointerException) {
            assertTrue(e.stackTrace.any { it.className.endsWith("ActivityController") && it.methodName == "recreate" })
        }
        assertEquals(AppLanguage.INDONESIAN, LanguageManager.getCurrentLanguage(app))
        assertEquals(AppLanguage.INDONESIAN.locale, app.resources.configuration.locales[0])
    }

    /**
     * Job 57: Settings → About shows this device's SN and the app's version; "Check for updates" reads the update
     * manifest on the backend's file host: while the backend can't be reached the check fails, once it can, the
     * manifest names the installed version and the app says it is the latest.
     * Recovery tasks: an order cancelled on A1 while the backend can't be reached waits to be reported; the settings'
     * Recovery row (RecoveryTasksDialog) lists it and one cancelled on A2; Delete discards A2's task, a retry while
     * unreachable keeps A1's with its error (the mistake); once reachable, a retry reports A1 (POST order/sync after its
     * queued cancel) and its task leaves the list; A2 is never sent.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job57"])
    fun job57_aboutVersionAndUpdateCheck() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        click(menu, app.getString(PosR.string.pos_menu_settings))
        val setting = followTo(menu, SettingActivity::class.java, Uri.parse("pos://setting:8686/setting"))
        awaitLoaded(setting)
        val orderId = cancelledOrder("A1", "Iced Tea")
        val discardedId = cancelledOrder("A2", "Iced Tea")
        scrollToItem(setting, "general_action_OPEN_RECOVERY_TASKS_" + app.getString(R.string.setting_recovery))
        click(setting, app.getString(R.string.setting_recovery))
        val row = app.getString(R.string.setting_order_format, orderId)
        val discardedRow = app.getString(R.string.setting_order_format, discardedId)
        assertTrue(screen(setting), awaitText(setting, row) && awaitText(setting, discardedRow))
        capture("job57-recovery")
        // Delete on A2's row discards its task
        clickInRow(setting, discardedRow, app.getString(R.string.setting_delete))
        assertTrue(screen(setting), awaitGone(setting, discardedRow) && row in texts(setting))
        val retry = app.getString(R.string.setting_retry)
        clickInRow(setting, row, retry)
        idle(10)
        // the retry ends (its button says Retry again) and the order still waits
        assertTrue(screen(setting), awaitText(setting, retry, millis = 30_000) && awaitText(setting, row))
        backend.setReachable(true)
        clickInRow(setting, row, retry)
        // reported: A1's task leaves the list, the backend's last order sync is A1's cancelled order; A2 never sent
        assertTrue(screen(setting), awaitGone(setting, row))
        val synced = backend.data().getJSONArray("orderSyncs").map { (it as JSONObject).getJSONObject("orderInfo") }
        assertTrue(synced.toString(), synced.last().getLong("id") == orderId && synced.last().getString("orderStatus") == "CANCEL")
        assertFalse("$discardedId" in backend.data().toString())
        backend.setReachable(false)
        // the dialog's scrim (the outermost clickable around its title) closes it
        val title = nodes(setting).last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == app.getString(R.string.setting_recovery) }
        assertTrue(generateSequence(title) { it.parent }.last { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!.invoke())
        idle(3)
        click(setting, app.getString(CoreR.string.core_common_about))
        assertTrue(screen(setting), awaitText(setting, "XYXROBO0001"))
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionName!!
        assertTrue(screen(setting), texts(setting).any { version in it })

        val check = app.getString(CoreR.string.core_common_check_updates)
        click(setting, check)
        awaitUpdatePhase(CoreAppUpdatePhase.FAILED)
        backend.setReachable(true)
        click(setting, check)
        awaitUpdatePhase(CoreAppUpdatePhase.LATEST)
        assertEquals(app.getString(CoreR.string.core_common_update_latest), ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requests().toString(), backend.requests().any { it.startsWith("GET /app-update/PROD/OUV/manifest.json") })
        capture("job57-about")
    }

    /**
     * Job 13 on a secondary: a waiter (XYXROBO0005) whose installed build (0.9.0) is older than the POS host's follows
     * the host's update as CoreAppUpdateMonitor does on a device that is not the host: CoreAppUpdateManager.check
     * holds the start behind the 30-second countdown (CoreAppUpdateStartGate), then reads the update offer through the
     * host (DeviceAppUpdateRelay: APP_UPDATE_META, the host's installed package) and downloads the host's package in
     * chunks over the LAN (APP_UPDATE_CHUNK) into files/app-update/<host version>/. The package's trust check comes
     * next (CoreApkTrustVerifier), where Robolectric's package manager reads no archive.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job13"])
    fun job13_waiterFollowsTheHostsUpdate() {
        // the host runs the build under test; this waiter an older one
        val hostVersion = InstalledAppVersion.resolve(app)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9.0"
        HostInstance.follow("XYXROBO0005", SyncDeviceType.WAITER) { _, _ ->
            var page = AppDriver.launch(AppDriver.launcherIntent(), millis = 3_000)
            val phases = mutableListOf<CoreAppUpdateProgress.State>()
            val deadline = System.currentTimeMillis() + 120_000
            while (CoreAppUpdateProgress.state.value.phase.let { it != CoreAppUpdatePhase.FAILED && it != CoreAppUpdatePhase.INSTALLING }) {
                assertTrue("the update did not end: $phases", System.currentTimeMillis() < deadline)
                CoreAppUpdateProgress.state.value.let { if (phases.lastOrNull() != it) phases += it }
                page = AppDriver.follow(page, millis = 500)
            }
            phases += CoreAppUpdateProgress.state.value
            println("UPDATE PHASES $phases")
            ShadowLog.getLogsForTag("CoreAppUpdate").forEach { println("UPDATE ${it.msg} ${it.throwable ?: ""}") }
            assertTrue(phases.toString(), phases.any { it.phase == CoreAppUpdatePhase.WAITING_START && it.countdownSeconds in 1..30 })
            // the host serves its installed package (the same file as this sandbox's own)
            val downloaded = File(app.filesDir, "app-update/$hostVersion/base.apk")
            assertTrue(downloaded.path, downloaded.isFile)
            assertTrue(File(app.applicationInfo.sourceDir).readBytes().contentEquals(downloaded.readBytes()))
        }
    }

    /**
     * Job 52 on the shop's POS host: Settings → Business: picking Pad, then Self-service, among the order sources (all
     * sources before) stores those two for the shop (OrderReceiveSourcePreferenceStore, what the order approve queue
     * reads). The automatic table clear (shown on the host, further down the list) is switched on; its delay starts at
     * 0 minutes, where "−" is disabled (the mistake: nothing to take away), "+" twice gives 2 minutes; the shop's
     * order-flow settings (ShopOrderFlowSettingsStore) hold both, and the settlement's rule
     * (resolveAutoTableClearSettlementDecision) reads from them that a settled table is cleared after 2 minutes.
     * Job 54 on the host: Settings → Devices lists the shop's devices the backend knows (getDeviceListByShopId), also
     * those never seen on the LAN, offline.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job52"])
    fun job52_54_businessSettingsAndBackendDevices() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        val rolesDeadline = System.currentTimeMillis() + 30_000
        while (!PosRolePermissionRepository.peek().rolesConfirmed && System.currentTimeMillis() < rolesDeadline) idle()
        val hostDeadline = System.currentTimeMillis() + 30_000
        while (OrderSyncBridge.localHostState.value != true && System.currentTimeMillis() < hostDeadline) idle()
        val setting = openSection(menu, app.getString(R.string.setting_business))
        println("BUSINESS\n" + screen(setting))
        click(setting, app.getString(R.string.setting_pad))
        idle(3)
        click(setting, app.getString(R.string.setting_device_type_self_service))
        idle(5)
        val sources = OrderReceiveSourcePreferenceStore.read(app, ShopDataScope.requireCurrentShopId()).sources
        assertEquals(setOf(OrderReceiveSource.PAD, OrderReceiveSource.KIOSK), sources.toSet())

        scrollToItem(setting, "table_clear_settings")
        val autoClear = app.getString(R.string.table_auto_clear_section_title)
        assertTrue(screen(setting), awaitText(setting, autoClear))
        click(setting, autoClear)
        val delay = app.getString(R.string.table_auto_clear_delay_minutes)
        assertTrue(screen(setting), awaitText(setting, delay, millis = 15_000))
        println("AUTO CLEAR\n" + screen(setting))
        assertTrue(orderFlowSettings().autoTableClearEnabled)
        fun minusAndPlus() = nodes(setting).dropWhile { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } != delay }
            .filter { it.config.contains(SemanticsActions.OnClick) }.take(2)
        assertTrue("− at 0 minutes", minusAndPlus()[0].config.contains(SemanticsProperties.Disabled))
        for (minutes in 1..2) {
            // the "+" of the screen as it stands now: its click sets the value it shows plus one. A tap while the page
            // reloads the settings after the last save is not taken, so it is tapped again, as a user would
            val saved = System.currentTimeMillis() + 15_000
            while (orderFlowSettings().autoTableClearDelayMinutes != minutes && System.currentTimeMillis() < saved) {
                assertTrue(minusAndPlus()[1].config[SemanticsActions.OnClick].action!!.invoke())
                idle(10)
            }
            assertTrue(screen(setting), awaitText(setting, "$minutes"))
        }
        assertTrue(screen(setting), awaitText(setting, "2"))
        capture("job52-auto-table-clear")
        val settings = orderFlowSettings()
        assertTrue(settings.autoTableClearEnabled)
        assertEquals(2, settings.autoTableClearDelayMinutes)
        assertEquals(2, resolveAutoTableClearSettlementDecision(hasDesk = true, settings = settings).delayMinutes)

        backend.setReachable(true)
        click(setting, app.getString(R.string.setting_equipment))
        awaitLoaded(setting)
        assertTrue(screen(setting) + backend.requests(), awaitText(setting, "Window Signage", millis = 20_000))
        println("DEVICES\n" + screen(setting))
        capture("job54-backend-devices")
        val shown = texts(setting)
        listOf("Counter POS", "Kitchen KDS", "Entrance Kiosk", "Floor Waiter", "Queue Ticket Terminal")
            .forEach { assertTrue(screen(setting), it in shown) }
        assertTrue(backend.requests().any { it.startsWith("GET /admin/rest/app/device/getDeviceListByShopId") })
    }

    /**
     * Job 56: Settings → Cash drawer: the current shift's opening cash is edited in its dialog (an amount that does
     * not parse leaves Confirm without effect) and stored for the shift (ShiftCashStore, read back on the row);
     * Open drawer sends the drawer kick to the shop's receipt printer (the ESC/POS stand-in).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job56"])
    fun job56_openingCashAndOpenDrawer() = withActivatedDevice(SyncDeviceType.POS) { login, _ ->
        val (printer, _) = ReceiptPrinter.start(app)
        try {
            val menu = logInToMenu(login)
            val rolesDeadline = System.currentTimeMillis() + 30_000
            while (!PosRolePermissionRepository.peek().rolesConfirmed && System.currentTimeMillis() < rolesDeadline) idle()
            val setting = openSection(menu, app.getString(CoreR.string.core_common_cash_drawer))
            println("CASH DRAWER\n" + screen(setting))
            click(setting, app.getString(R.string.setting_current_shift_cash_initial_amount))
            idle(5)
            println("OPENING CASH DIALOG\n" + screen(setting))
            capture("job56-opening-cash")
            val confirm = app.getString(com.selvero.xyxpos.corebase.R.string.core_action_confirm)
            setTexts(setting, "")
            click(setting, confirm)
            idle(3)
            assertTrue(screen(setting), awaitText(setting, confirm, millis = 1_000))
            setTexts(setting, "150000")
            click(setting, confirm)
            assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_cash_initial_amount_saved)) ||
                ShadowToast.getTextOfLatestToast() == app.getString(R.string.setting_cash_initial_amount_saved))
            val reserve = runBlocking(Dispatchers.IO) { ShiftCashStore.loadCashReserve(PosShiftSession.loadCurrentShift()!!.shiftId) }
            assertEquals(0, BigDecimal("150000").compareTo(reserve))
            println("AFTER SAVE\n" + screen(setting))

            click(setting, app.getString(CoreR.string.core_common_open_drawer))
            val deadline = System.currentTimeMillis() + 15_000
            while (printer.receivedBytes().isEmpty() && System.currentTimeMillis() < deadline) idle()
            println("AFTER OPEN DRAWER\n" + screen(setting))
            capture("job56-open-drawer")
            val bytes = printer.receivedBytes()
            assertTrue("the printer got no drawer kick", (0 until bytes.size - 1).any { bytes[it] == 0x1B.toByte() && bytes[it + 1] == 'p'.code.toByte() })
        } finally {
            printer.stop()
        }
    }

    /**
     * Jobs 53 and 54 on the shop's kitchen display (KDS, SUB_DEVICE, XYXROBO0002), which follows the shop's POS host
     * (HostInstance; without a host the KDS's sync engine is never ready). The board's settings button opens the
     * settings; in the KDS section the timeout (refused while it is not above "about to time out"), the work mode and
     * merge same dish are saved where the board reads them (KdsTimeoutSettingsStore, KdsStationSettingsStore); the
     * station name is the device's name: an empty one is refused, "Hot Kitchen" is saved. The Devices section lists
     * the shop's devices on the LAN (the host's directory): the renamed KDS and the host. Job 54: Business → Type
     * switches the KDS to a waiter device (Confirm stays disabled on its current type): the host takes the change and
     * holds it to report to the backend (DeviceTypeUploadStore), and the KDS starts its activation again.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job53"])
    fun job53_54_kdsSettingsAndDevices() {
        HostInstance.follow("XYXROBO0002", SyncDeviceType.SUB_DEVICE) { host, _ ->
            val board = AppDriver.launch(AppDriver.launcherIntent(), millis = 10_000)
            println("BOARD ${board.javaClass.name}\n" + screen(board))
            val all = nodes(board)
            val search = all.indexOfFirst { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(app.getString(CoreR.string.core_common_search)) == true }
            all.drop(search + 1).first { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!.invoke()
            val setting = followTo(board, SettingActivity::class.java, Uri.parse("pos://setting:8686/setting"))
            awaitLoaded(setting)
            click(setting, "KDS")
            awaitLoaded(setting)
            println("KDS\n" + screen(setting))
            capture("job53-kds")

            // timeout: "about to time out" above it is refused, 25 min is saved
            click(setting, app.getString(CoreR.string.core_common_overdue))
            assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_kds_timeout_setting)))
            println("TIMEOUT DIALOG\n" + screen(setting))
            val before = KdsTimeoutSettingsStore.read(app)
            setSlider(setting, 1, 1f)
            assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_please_ensure_that_the_upcoming_timeout_is_less_than_the)))
            click(setting, app.getString(CoreR.string.core_common_save))
            idle(3)
            assertEquals(before, KdsTimeoutSettingsStore.read(app))
            setSlider(setting, 1, 25f)
            click(setting, app.getString(CoreR.string.core_common_save))
            val saved = System.currentTimeMillis() + 15_000
            while (app.getString(R.string.setting_kds_timeout_setting) in texts(setting) && System.currentTimeMillis() < saved) idle()
            assertEquals(25, KdsTimeoutSettingsStore.read(app).timeoutMinutes)

            // work mode and merge same dish
            val roles = KdsStationSettingsStore.read(app).workResponsibilities
            click(setting, app.getString(R.string.setting_kds_local_working_status))
            assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_kds_work_role_configuration)))
            println("WORK MODE\n" + screen(setting))
            click(setting, app.getString(CoreR.string.core_pass_the_dishes))
            click(setting, app.getString(CoreR.string.core_common_save))
            idle(5)
            val expected = if (KdsWorkResponsibility.PASS in roles) roles - KdsWorkResponsibility.PASS else roles + KdsWorkResponsibility.PASS
            assertEquals(expected.toSet(), KdsStationSettingsStore.read(app).workResponsibilities.toSet())
            val merge = KdsStationSettingsStore.read(app).mergeSameDishEnabled
            click(setting, app.getString(R.string.setting_merge_same_dishes))
            idle(5)
            assertEquals(!merge, KdsStationSettingsStore.read(app).mergeSameDishEnabled)

            // station name: the device's name, never empty
            click(setting, app.getString(R.string.setting_kitchen_station))
            idle(3)
            println("STATION NAME\n" + screen(setting))
            val confirm = app.getString(com.selvero.xyxpos.corebase.R.string.core_action_confirm)
            setTexts(setting, " ")
            click(setting, confirm)
            idle(3)
            assertTrue(screen(setting), confirm in texts(setting))
            setTexts(setting, "Hot Kitchen")
            click(setting, confirm)
            assertTrue(screen(setting), awaitText(setting, app.getString(R.string.setting_device_name_saved)) ||
                ShadowToast.getTextOfLatestToast() == app.getString(R.string.setting_device_name_saved))
            assertTrue(screen(setting), awaitText(setting, "Hot Kitchen"))
            capture("job53-kds-saved")

            // job 54: the shop's devices, as the host's directory names them
            click(setting, app.getString(R.string.setting_equipment))
            awaitLoaded(setting)
            assertTrue(screen(setting), awaitText(setting, "Counter POS", millis = 20_000))
            println("DEVICES\n" + screen(setting))
            capture("job54-devices")
            assertTrue(screen(setting), "Hot Kitchen" in texts(setting))

            // job 54: the KDS becomes a waiter device (Business → Type) through the host, which holds the change to
            // report it to the backend
            click(setting, app.getString(R.string.setting_business))
            awaitLoaded(setting)
            click(setting, app.getString(R.string.setting_type))
            val waiter = app.getString(CoreR.string.device_purpose_waiter)
            assertTrue(screen(setting), awaitText(setting, waiter))
            println("SWITCH TYPE\n" + screen(setting))
            capture("job54-switch-type")
            // the mistake: the current type (KDS) is not a switch, Confirm stays disabled
            val confirmPurpose = app.getString(CoreR.string.device_purpose_confirm)
            val confirmNode = nodes(setting, topmostOnly = true).last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == confirmPurpose }
            assertTrue(generateSequence(confirmNode) { it.parent }.any { it.config.contains(SemanticsProperties.Disabled) })
            click(setting, waiter)
            click(setting, confirmPurpose)
            idle(5)
            println("AFTER CONFIRM\n" + screen(setting))
            capture("job54-switch-confirm")
            val restarted = pendingStart(60_000)
            println("toast: ${ShadowToast.getTextOfLatestToast()} started: $restarted")
            assertEquals(app.getString(R.string.setting_device_type_switched, waiter), ShadowToast.getTextOfLatestToast())
            assertEquals("activation", restarted?.data?.host)
            assertEquals(listOf("typechange XYXROBO0002 SERVER"), host.command("typechanges"))
        }
    }

    /** Moves the [index]th slider of the topmost window to [value]. */
    private fun setSlider(activity: Activity, index: Int, value: Float) {
        val sliders = nodes(activity, topmostOnly = true).filter { it.config.contains(SemanticsActions.SetProgress) }
        assertTrue(sliders[index].config[SemanticsActions.SetProgress].action!!.invoke(value))
        idle(2)
    }

    /**
     * Job 56: with a second display (a customer display), Settings → Customer display saves "order only"; the
     * quick order's cart (two noodle soups and a tea) is what the customer display shows, with its total.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job56display"])
    fun job56_customerDisplay() = withActivatedDevice(SyncDeviceType.POS) { login, _ ->
        val displayId = org.robolectric.shadows.ShadowDisplayManager.addDisplay("w1024dp-h600dp", android.view.Display.TYPE_EXTERNAL)
        val display = app.getSystemService(android.hardware.display.DisplayManager::class.java)!!.getDisplay(displayId)
        org.robolectric.Shadows.shadowOf(display).setFlags(android.view.Display.FLAG_PRESENTATION)
        val menu = logInToMenu(login)
        val setting = openSection(menu, app.getString(R.string.setting_customer_display))
        println("CUSTOMER DISPLAY\n" + screen(setting))
        click(setting, app.getString(R.string.setting_order_only))
        idle(5)
        assertEquals(CustomerDisplayContentMode.ORDER_ONLY, CustomerDisplaySettingsStore.readMode(app))
        capture("job56-customer-display")
        setting.finish()
        idle(3)

        click(menu, app.getString(PosR.string.pos_menu_quick_order))
        val order = followTo(menu, StartOrderActivity::class.java, Uri.parse("pos://start_order:8686/start_order"))
        assertTrue(screen(order), awaitText(order, "Iced Tea", millis = 15_000))
        listOf("Chicken Noodle Soup", "Chicken Noodle Soup", "Iced Tea").forEach { click(order, it); idle(2) }
        assertTrue(screen(order), awaitText(order, "Rp82000"))
        val shown = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + 10_000
        while (shown.none { "82000" in it } && System.currentTimeMillis() < deadline) {
            idle()
            shown.clear()
            customerDisplayTexts(shown)
        }
        println("CUSTOMER DISPLAY SHOWS $shown")
        assertTrue(shown.toString(), shown.any { "Chicken Noodle Soup" in it } && shown.any { "Iced Tea" in it })
        assertTrue(shown.toString(), shown.any { "82000" in it })
    }

    /** The texts the customer display's presentation (CustomerDisplayManager's, on the second display) shows. */
    private fun customerDisplayTexts(out: MutableList<String>) {
        val field = CustomerDisplayManager::class.java.getDeclaredField("presentation").apply { isAccessible = true }
        val presentation = field.get(CustomerDisplayManager) as? android.app.Presentation ?: return
        fun walk(view: android.view.View) {
            if (view is android.widget.TextView && view.isShown) out += view.text.toString()
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(presentation.window!!.decorView)
    }

    /** Clicks the button [label] in the recovery row titled [row]. */
    private fun clickInRow(activity: Activity, row: String, label: String) {
        val node = nodes(activity, topmostOnly = true).map { it to it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }
            .dropWhile { it.second != row }.first { it.second == label }.first
        assertTrue(generateSequence(node) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }.config[SemanticsActions.OnClick].action!!.invoke())
        idle()
    }

    private fun awaitGone(activity: Activity, text: String, millis: Long = 30_000): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (text in texts(activity) && System.currentTimeMillis() < deadline) idle()
        return text !in texts(activity)
    }

    /** An order of one [goods] on [deskName], cancelled (a finished order the app has to report); returns its id. */
    private fun cancelledOrder(deskName: String, goods: String): Long {
        val db = CoreDatabaseManager.getDatabase()
        val shopId = ShopDataScope.requireCurrentShopId()
        val desk = ActivatedDevice.drive(10_000) { db.deskInfoDao().getAll(shopId) }.first { it.name == deskName }
        val item = ActivatedDevice.drive(10_000) { db.goodsInfoDao().getAll(shopId) }.first { it.name == goods }
        ActivatedDevice.drive(30_000) { OrderUtil.openDesk(deskId = desk.id, dinerNumber = 2) }
        val orderId = GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
        val created = ActivatedDevice.drive(60_000) {
            OrderUtil.createOrUpdateOrder(deskId = desk.id, tableName = desk.name, items = listOf(PosCounter.orderLine(item, 1)),
                orderId = orderId, orderSource = "CASHIER", remark = "")
        }
        assertTrue("$created", created is OrderCreateResult.Saved)
        assertTrue(ActivatedDevice.drive(60_000) { OrderUtil.cancelOrder(orderId, "guest left", printGuestTicket = false, printKitchenTicket = false) })
        return orderId
    }

    /** Waits until the update check reached [phase], then lets its callbacks and the check's end run. */
    private fun awaitUpdatePhase(phase: CoreAppUpdatePhase) {
        val deadline = System.currentTimeMillis() + 15_000
        while (CoreAppUpdateProgress.state.value.phase != phase && System.currentTimeMillis() < deadline) idle()
        assertEquals("toast ${ShadowToast.getTextOfLatestToast()}", phase, CoreAppUpdateProgress.state.value.phase)
        Thread.sleep(300)
        idle(3)
    }

    // ---------------------------------------------------------------------------------------------------------

    /** The home menu's Settings entry (pos://setting), then the navigation's [section]; returns the settings page. */
    private fun openSection(menu: Activity, section: String): Activity {
        click(menu, app.getString(PosR.string.pos_menu_settings))
        val setting = followTo(menu, SettingActivity::class.java, Uri.parse("pos://setting:8686/setting"))
        awaitLoaded(setting)
        click(setting, section)
        awaitLoaded(setting)
        return setting
    }

    /** The shop's order-flow settings as the app reads them (ShopOrderFlowSettingsStore). */
    private fun orderFlowSettings() = runBlocking(Dispatchers.IO) { ShopOrderFlowSettingsStore.read() }

    /** Scrolls the settings list to its item [key], as an accessibility service scrolls a list to an index. */
    private fun scrollToItem(activity: Activity, key: String) {
        val list = nodes(activity).first { it.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(key)?.let { i -> i >= 0 } == true }
        assertTrue(list.config[SemanticsActions.ScrollToIndex].action!!.invoke(list.config[SemanticsProperties.IndexForKey](key)))
        idle(5)
    }

    /** Waits until the settings page read its local data (no row says "Reading data…"). */
    private fun awaitLoaded(setting: Activity) {
        val reading = app.getString(R.string.setting_reading_data)
        val deadline = System.currentTimeMillis() + 20_000
        while (reading in texts(setting) && System.currentTimeMillis() < deadline) idle()
        idle(5)
    }

    /** Clicks the first clickable node holding [text] in the topmost window (ComposeScreen.click takes the last). */
    private fun clickFirst(activity: Activity, text: String) {
        val node = nodes(activity, topmostOnly = true).first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == text }
        val clickable = generateSequence(node) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
        assertTrue(clickable.config[SemanticsActions.OnClick].action!!.invoke())
        idle()
    }

    /** Types [values] into the text fields of the topmost window, in their order on screen. */
    private fun setTexts(activity: Activity, vararg values: String) {
        val fields = nodes(activity, topmostOnly = true).filter { it.config.contains(SemanticsActions.SetText) }
        assertTrue("${fields.size} text fields\n${screen(activity)}", fields.size >= values.size)
        values.forEachIndexed { i, value ->
            assertTrue(fields[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)))
            idle()
        }
        idle(2)
    }

}
