package com.selvero.xyxpos.login

import android.net.Uri
import android.os.Looper
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderRecoveryCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.pos.MenuActivity
import com.selvero.xyxpos.pos.menuEntries
import com.selvero.xyxpos.pos.waiterMenuEntries
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.ComposeScreen.capture
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.openPinPad
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.ComposeScreen.typePin
import com.selvero.xyxpos.testing.HostInstance
import com.selvero.xyxpos.testing.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Jobs 23, 24, 26 and 28 on a WAITER: the shop's POS host in a child JVM (HostInstance, Ana Putri logged
 * in) and this sandbox as a waiter (XYXROBO0005) on the same LAN ports. The waiter's login lists the staff it received
 * from the host; Budi Santoso's wrong PIN is refused and leaves no session, his PIN opens the waiter's reduced home
 * menu (MenuEntries' waiterMenuEntries), whose Exit ends the session, drops it from the staff session registry and
 * returns to pos://login. Job 4: Budi's login claim reaches the host's session registry; the host's
 * registry (Ana Putri's session) reaches the waiter once the waiter holds the shop credentials; Ana Putri logging
 * in on the waiter meets her host session (StaffLoginConflictDialog); taking over sends STAFF_FORCE_LOGOUT, the
 * host's session ends and the host opens pos://login (NEW_TASK|CLEAR_TASK) with the forced logout notice.
 */
private const val WAITER_SERIAL = "XYXROBO0005"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["com.selvero.xyxpos.testing.sandbox.waiterfollowshost"])
class WaiterFollowsHostJobsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app

    @Test
    fun waiterLogsInOpensItsMenuAndExits() {
        HostInstance.follow(WAITER_SERIAL, SyncDeviceType.WAITER) { host, _ ->
            println("waiter runtime: ${OrderSyncTaskService.currentLocalRuntimeState()}")
            assertTrue(host.command("session").single().startsWith("session Ana Putri "))

            // job 24: the waiter's login lists the staff; a wrong PIN is refused, Budi's PIN opens the menu
            val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 10_000)
            assertEquals(screen(login), LoginActivity::class.java, login.javaClass)
            assertTrue("the waiter's staff list did not arrive\n${screen(login)}", awaitText(login, "Budi Santoso", 45_000))
            openPinPad(login, "Budi Santoso")
            typePin(login, "987654")
            assertTrue(screen(login), awaitText(login, app.getString(R.string.login_password_is_wrong_please_re_enter)))
            assertNull(runBlocking { PosStaffSession.loadCurrentLoginSession() })
            // the pad empties its dots 0.9 s (a real-time delay) after the message
            Thread.sleep(1_000)
            idle(5)
            typePin(login, "111111")
            val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))
            assertEquals("Budi Santoso", runBlocking { PosStaffSession.loadCurrentLoginSession() }?.staffName)
            assertTrue(StaffLoginSessionRegistry.snapshot().any { it.sn == WAITER_SERIAL && it.staffName == "Budi Santoso" })
            // job 4: the waiter's login claim reaches the host's registry
            await(30_000, "the waiter's login claim reaches the host") {
                "registry $WAITER_SERIAL Budi Santoso" in host.command("sessions")
            }

            // job 26: the waiter's home menu, Table order / Quick order / Settings / DMS and Exit, not the POS's others
            val waiterLabels = waiterMenuEntries.map { app.getString(it.labelResId) }
            assertTrue(screen(menu), awaitText(menu, waiterLabels.first(), 15_000))
            val shown = texts(menu)
            waiterLabels.forEach { assertTrue("$it missing in\n${screen(menu)}", it in shown) }
            (menuEntries - waiterMenuEntries.toSet()).map { app.getString(it.labelResId) }
                .forEach { assertFalse("$it on the waiter's menu", it in shown) }
            capture("waiter-menu")

            // job 28: the menu's Exit ends the session and opens the staff login
            click(menu, app.getString(com.selvero.xyxpos.pos.R.string.pos_menu_exit))
            val again = followTo(menu, LoginActivity::class.java, Uri.parse("pos://login:8686/login"))
            assertNull(runBlocking { PosStaffSession.loadCurrentLoginSession() })
            assertTrue("the registry keeps the ended session", StaffLoginSessionRegistry.snapshot().none { it.sn == WAITER_SERIAL })

            // job 4: Ana Putri is logged in on the host; taking over on the waiter forces her out there
            // the host sends its staff session registry once the waiter announces the shop credentials it was given
            await(60_000, "the host's sessions reach the waiter") {
                StaffLoginSessionRegistry.snapshot().any { it.sn == "XYXROBO0001" && it.staffName == "Ana Putri" }
            }
            openPinPad(again, "Ana Putri")
            typePin(again, "123456")
            val takeOver = app.getString(R.string.login_take_over_and_log_in)
            assertTrue(screen(again), awaitText(again, takeOver, 15_000))
            capture("waiter-login-conflict")
            click(again, takeOver)
            followTo(again, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))
            assertEquals("Ana Putri", runBlocking { PosStaffSession.loadCurrentLoginSession() }?.staffName)
            await(60_000, "the host's session ends") { host.command("session").isEmpty() }
            assertTrue(StaffLoginSessionRegistry.snapshot().none { it.staffName == "Ana Putri" && it.sn != WAITER_SERIAL })
            // the host opens its staff login anew, with the notice that Ana Putri was signed out there
            val signedOut = app.getString(R.string.login_signed_out)
            val hostLogin = host.command("opened $signedOut")
            println("host screen: $hostLogin")
            assertEquals("opened pos://login:8686/login LoginActivity newTask=true clearTask=true", hostLogin.first())
            assertTrue(hostLogin.joinToString("\n"), "text $signedOut" in hostLogin)
            val notice = app.getString(R.string.login_this_account_signed_in_on_this_device_was_signed_out_format, "Floor Waiter")
            assertTrue(hostLogin.joinToString("\n"), "text $notice" in hostLogin)
            assertEquals(listOf("registry $WAITER_SERIAL Ana Putri"), host.command("sessions"))
        }
    }

    /** An order only the host holds is recovered from it (ORDER_RECOVERY) into the waiter's database. */
    @Test
    @Config(instrumentedPackages = ["com.selvero.xyxpos.testing.sandbox.waiterrecovery"])
    fun waiterRecoversAnOrderOnlyTheHostHolds() {
        HostInstance.follow(WAITER_SERIAL, SyncDeviceType.WAITER) { host, _ ->
            await(60_000, "the host sends to the waiter") { host.command("peers").contains("peer $WAITER_SERIAL") }
            val orderId = host.command("order A1;Iced Tea=1").first { it.startsWith("orderId=") }.substringAfter('=').toLong()
            val db = CoreDatabaseManager.getDatabase()
            val held = { ActivatedDevice.drive(5_000) { db.orderInfoDao().getByIdForShop(orderId, ShopDataScope.requireCurrentShopId()) } != null }
            await(60_000, "order $orderId on the waiter") { held() }
            // the waiter's copy is dropped: the host alone holds the order
            db.openHelper.writableDatabase.execSQL("DELETE FROM order_info WHERE id = ?", arrayOf(orderId))
            assertFalse(held())
            assertTrue(ActivatedDevice.drive(60_000) { OrderRecoveryCommands.request(orderId) })
            assertTrue(held())
        }
    }

    private fun await(millis: Long, what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "$what: not in $millis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }
}
