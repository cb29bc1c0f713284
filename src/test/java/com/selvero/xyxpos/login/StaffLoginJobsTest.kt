package com.selvero.xyxpos.login

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.screenlock.AppScreenLockStore
import com.selvero.xyxpos.ordersystem.lock.AppScreenLockActivity
import com.selvero.xyxpos.ordersystem.realdata.RunningJobScheduler
import com.selvero.xyxpos.pos.MenuActivity
import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import com.selvero.xyxpos.pos.handleMenuEntryAction
import com.selvero.xyxpos.pos.menuEntries
import com.selvero.xyxpos.pos.table.TableOrderActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.Screenshots
import com.selvero.xyxpos.testing.ComposeScreen.typePin
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.pendingStart
import com.selvero.xyxpos.testing.ComposeScreen.openPinPad
import com.selvero.xyxpos.testing.ComposeScreen.nodes
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.collect
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.capture
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.backend.BackendStandIn

/**
 * Jobs 23, 24, 25, 26, 27 and 28 behind the licence, from the start: a device left as a real activation leaves it (ActivatedDevice)
 * starts from the manifest's launcher (the backend not reachable, the app's offline rule lets it on), and the test
 * works the screens the app opens as a user would, by clicking the Compose semantics nodes of the windows:
 * a staff card, the keys of the PIN pad, a menu entry. The PINs are those of the stand-in's data file
 * (Ana Putri 123456, Budi Santoso 111111).
 *
 * Robolectric lays out Compose content in the draw pass, which its windows never reach: the tree is measured and
 * laid out (RootForTest.measureAndLayoutForTest) before its semantics are read, as the display's frame would.
 *
 * The WAITER's login, menu and Exit (jobs 23/26/28 on a waiter) need a POS host on the LAN: WaiterFollowsHostJobsTest.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StaffLoginJobsTest {
    companion object {
        private const val WRONG_PIN = "987654"

        /**
         * Each job starts the app as a device does, once per process: the app's singletons (and Compose's main
         * dispatcher) live as long as Robolectric's sandbox, and a second start in the same sandbox finds the
         * first one's. An instrumented package of its own (no class lives there) gives a test its own sandbox.
         */
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app

    /** Job 23: a wrong PIN is refused with its message; the right one logs in and opens the POS home menu. */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job23"])
    fun job23_staffPinLoginRefusesWrongPinThenOpensPosMenu() = withActivatedDevice(SyncDeviceType.POS) { login ->
        openPinPad(login, "Ana Putri")

        typePin(login, WRONG_PIN)
        val wrong = app.getString(R.string.login_password_is_wrong_please_re_enter)
        assertTrue(screen(login), awaitText(login, wrong))
        assertNull("a wrong PIN must not leave the login", pendingStart(500))
        assertNull(runBlocking { PosStaffSession.loadCurrentLoginSession() })
        capture("job23-wrong-pin")

        // the pad shows the message, then empties the dots (0.9 s): the user enters the PIN again
        idle(15)
        typePin(login, "123456")
        val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))
        val session = runBlocking { PosStaffSession.loadCurrentLoginSession() }
        assertEquals("Ana Putri", session?.staffName)

        // the POS home menu: the full entry list (its first page holds ten), no waiter exit
        val labels = menuEntries.map { app.getString(it.labelResId) }
        assertTrue(screen(menu), awaitText(menu, labels.first()))
        val shown = texts(menu)
        labels.take(10).forEach { assertTrue("$it missing in\n${screen(menu)}", it in shown) }
        assertFalse(screen(menu), app.getString(com.selvero.xyxpos.pos.R.string.pos_menu_exit) in shown)
        capture("job23-menu")
    }

    /** Job 25: with the screen lock on, the screen going off locks the app; the logged-in staff's PIN unlocks it. */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job25"])
    fun job25_screenOffLocksAndStaffPinUnlocks() = withActivatedDevice(SyncDeviceType.POS) { login ->
        AppScreenLockStore.setEnabled(app, true)
        openPinPad(login, "Ana Putri")
        typePin(login, "123456")
        val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        val lock = followTo(menu, AppScreenLockActivity::class.java, null)
        assertTrue(AppScreenLockStore.isLocked())
        // the lock asks the logged-in staff for the PIN (not a tap-to-unlock lock)
        assertTrue(screen(lock), awaitText(lock, app.getString(R.string.login_enter_current_account_short_password_to_unlock)))
        capture("job25-locked")

        typePin(lock, "123456")
        val deadline = System.currentTimeMillis() + 5_000
        while (!lock.isFinishing && System.currentTimeMillis() < deadline) idle()
        assertTrue("the lock page stays after the staff PIN\n${screen(lock)}", lock.isFinishing)
        assertFalse(AppScreenLockStore.isLocked())
    }

    /**
     * Jobs 27 and 26: after the login the menu asks once for the opening cash float (MenuCashFloatDialog), which
     * the cashier enters and confirms; then a home menu entry opens its page through its route
     * (Table order → pos://table_order).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job26"])
    fun job26_27_openingCashThenMenuEntryOpensItsPage() = withActivatedDevice(SyncDeviceType.POS) { login ->
        openPinPad(login, "Budi Santoso")
        typePin(login, "111111")
        val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))

        val cashTitle = app.getString(com.selvero.xyxpos.pos.R.string.pos_cash_float_title)
        assertTrue(screen(menu), awaitText(menu, cashTitle, millis = 15_000))
        "10000".forEach { click(menu, it.toString()) }
        assertTrue(screen(menu), "10000" in texts(menu).map { it.filter(Char::isDigit) })
        capture("job27-cash-float")
        click(menu, app.getString(com.selvero.xyxpos.pos.R.string.pos_cash_float_confirm))
        val deadline = System.currentTimeMillis() + 8_000
        while (cashTitle in texts(menu) && System.currentTimeMillis() < deadline) idle()
        assertFalse("the opening cash dialog stays\n${screen(menu)}", cashTitle in texts(menu))

        val tableOrder = app.getString(com.selvero.xyxpos.pos.R.string.pos_menu_table_order)
        click(menu, tableOrder)
        followTo(menu, TableOrderActivity::class.java, Uri.parse("pos://table_order:8686/table_order"))
        capture("job26-table-order")
    }

    /**
     * Job 28: logging out from the home menu (its Logout entry's action, handleMenuEntryAction(Logout): the POS
     * menu lists no Exit card, the waiter's does) ends the staff session through
     * OrderSyncTaskService.logoutCurrentStaffSession("NORMAL_LOGOUT") and opens the staff login (pos://login).
     * Job 24: the login opened again asks for the latest staff (requestLatestLoginEmployees("return") →
     * OrderSyncBridge.requestLatestEmployeeData, whose EMPLOYEE sync runs as the system would: RunningJobScheduler)
     * and shows Budi Santoso under the name the back office gave him meanwhile.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job28"], shadows = [RunningJobScheduler::class])
    fun job28_24_logoutFromMenuEndsSessionThenLoginShowsRefreshedStaff() = withActivatedDevice(SyncDeviceType.POS) { login ->
        openPinPad(login, "Citra Lestari")
        typePin(login, "222222")
        val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))
        assertEquals("Citra Lestari", runBlocking { PosStaffSession.loadCurrentLoginSession() }?.staffName)
        update("employees", "userId", "12", "name", "Budi Hartono")
        setReachable(true)

        menu.handleMenuEntryAction(MenuEntryAction.Logout)
        val again = followTo(menu, LoginActivity::class.java, Uri.parse("pos://login:8686/login"))
        assertTrue(menu.isFinishing)
        assertNull(runBlocking { PosStaffSession.loadCurrentLoginSession() })
        // the staff login lists the staff again
        assertTrue(screen(again), awaitText(again, "Ana Putri"))
        assertTrue(screen(again), awaitText(again, "Budi Hartono", millis = 30_000))
        assertFalse(screen(again), "Budi Santoso" in texts(again))
        capture("job28-logged-out")
    }

    // ---------------------------------------------------------------------------------------------------------

    /** The device activated as [type], the app started from its launcher up to the staff login, then [block]. */
    private fun withActivatedDevice(type: SyncDeviceType, block: BackendStandIn.(Activity) -> Unit) {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            ActivatedDevice.setUp(app, backend, type, backendReachable = false)
            val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(login), LoginActivity::class.java, login.javaClass)
            backend.block(login)
        } finally {
            // the device's process ends: its LAN sync engine lets go of its ports for the next job's start
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }
}
