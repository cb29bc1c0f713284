package com.selvero.xyxpos.login

import android.net.Uri
import android.os.Looper
import com.selvero.xyxpos.core.data.staff.PosStaffSession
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
import com.selvero.xyxpos.testing.TestDevice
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
import standin.backend.BackendStandIn

/**
 * Job 24 on a WAITER (issue 24), first part: the shop's POS host in a child JVM (HostInstance, Ana Putri logged in)
 * and this sandbox as a waiter (XYXROBO0005) on the same LAN ports. The waiter's login lists the staff it received
 * from the host; Budi Santoso's wrong PIN is refused and leaves no session. (His right PIN does not yet leave the
 * login screen, so the menu, Exit and the login takeover of issue 30 job 4 are not tested here yet.)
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
    fun waiterListsHostStaffAndRefusesWrongPin() {
        val broadcastPort = java.net.DatagramSocket(0).use { it.localPort }
        val host = HostInstance.start(broadcastPort to freeTcpPort())
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app, WAITER_SERIAL)
            ActivatedDevice.setUp(app, backend, SyncDeviceType.WAITER, lanPorts = broadcastPort to freeTcpPort())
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
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
            host.close()
        }
    }

    private fun freeTcpPort(): Int = java.net.ServerSocket(0).use { it.localPort }

    private fun await(millis: Long, what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "$what: not in $millis ms" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }
}
