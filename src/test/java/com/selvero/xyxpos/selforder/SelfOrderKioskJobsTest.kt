package com.selvero.xyxpos.selforder

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import com.selvero.xyxpos.selforder.data.SelfDeviceSettingsStore
import com.selvero.xyxpos.selforder.ui.SelfScreenServerActivity
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.selvero.xyxpos.core.data.permission.PosPermissionCode
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.selforder.ui.SelfAdActivity
import com.selvero.xyxpos.selforder.ui.SelfChooseActivity
import com.selvero.xyxpos.selforder.ui.SelfOrderActivity
import com.selvero.xyxpos.selforder.ui.SelfPayTypeActivity
import com.selvero.xyxpos.selforder.ui.SelfSettingActivity
import androidx.test.platform.app.InstrumentationRegistry
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen
import com.selvero.xyxpos.testing.HostInstance
import com.selvero.xyxpos.testing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

private const val KIOSK_SERIAL = "XYXROBO0004"

/**
 * Jobs 59 to 63: the self-order kiosk (SELF_ORDER, XYXROBO0004) in this sandbox follows the
 * shop's POS host in a child JVM (HostInstance) on the same LAN ports.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class SelfOrderKioskJobsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    /**
     * Jobs 59 and 60: the launcher opens the kiosk home (pos://self_order_choose); dine-in opens the menu; two soups
     * and a tea by their cards, a noodle soup customised (variant Large, Extra spicy) in its option dialog; checkout
     * shows the confirmation (SelfOrderRepository.buildOrderConfirmation): the three lines and the amount payable.
     * Pay submits it: the host holds the order (source SELF) with its three lines, and the kiosk's pay page (job 61)
     * offers pay at counter, member payment and QRIS. QRIS creates the payment through the host (its backend stand-in
     * issues the QR, unpaid); once the customer has paid there, the kiosk's polling completes the order: its success
     * page shows and the host holds the order paid (PAY). The home is paused as Android pauses it, and the wait for the
     * host keeps the app's clock at real time, so the pages' idle timers don't run ahead of the host's answer.
     */
    @Test
    @Config(instrumentedPackages = ["com.selvero.xyxpos.testing.sandbox.kioskorder"])
    fun chooseBrowseCustomiseConfirm() {
        HostInstance.follow(KIOSK_SERIAL, SyncDeviceType.SELF_ORDER) { host, _ ->
            // the host's master data (desks, goods, staff) reaches the kiosk's database after the role change
            val shopId = ShopDataScope.requireCurrentShopId()
            val db = CoreDatabaseManager.getDatabase()
            await(120_000, "the host's master data on the kiosk") {
                ActivatedDevice.drive(5_000) {
                    db.goodsInfoDao().getAll(shopId).any { it.name == "Chicken Noodle Soup" } &&
                        db.employeeUserDao().getAll(shopId).isNotEmpty()
                }
            }

            // job 59: the home, dine-in or takeaway
            // a short launch: the home's 60 s idle timer runs on the app's clock, which the driver moves ahead of real time
            val home = AppDriver.launch(AppDriver.launcherIntent(), millis = 3_000)
            assertEquals(ComposeScreen.screen(home), SelfChooseActivity::class.java, home.javaClass)
            assertTrue(ComposeScreen.screen(home), ComposeScreen.awaitText(home, "Takeaway", 15_000))
            ComposeScreen.capture("kiosk-home")
            ComposeScreen.click(home, "Dine in")

            // job 60: browse and customise
            val menu = ComposeScreen.followTo(home, SelfOrderActivity::class.java, null)
            assertTrue(ComposeScreen.screen(menu), ComposeScreen.awaitText(menu, "Chicken Noodle Soup", 15_000))
            ComposeScreen.click(menu, "Chicken Noodle Soup")
            ComposeScreen.click(menu, "Chicken Noodle Soup")
            ComposeScreen.click(menu, "Iced Tea")
            ComposeScreen.click(menu, "Spicy Beef Noodle Soup")
            assertTrue(ComposeScreen.screen(menu), ComposeScreen.awaitText(menu, "Large"))
            ComposeScreen.capture("kiosk-options")
            ComposeScreen.click(menu, "Large")
            ComposeScreen.click(menu, "Extra spicy")
            ComposeScreen.click(menu, "Add to cart")
            ComposeScreen.idle(5)
            println(ComposeScreen.screen(menu))
            ComposeScreen.capture("kiosk-cart")

            // confirm
            ComposeScreen.click(menu, "Checkout")
            assertTrue(ComposeScreen.screen(menu), ComposeScreen.awaitText(menu, "Amount payable", 15_000))
            println(ComposeScreen.screen(menu))
            ComposeScreen.capture("kiosk-confirm")
            val shown = ComposeScreen.texts(menu)
            listOf("Spicy Beef Noodle Soup", "Iced Tea", "Chicken Noodle Soup", "Rp136000").forEach {
                assertTrue("$it missing in\n${ComposeScreen.screen(menu)}", shown.any { text -> it in text })
            }

            // submit: the order goes through the host, which holds it with its lines (source SELF)
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(home)
            (menu as SelfOrderActivity).resetSelfIdleTimer() // a finger on Pay restarts the idle timer
            ComposeScreen.click(menu, "Pay")
            var started: android.content.Intent? = null
            inRealTime(90_000) { shadowOf(AppDriver.app).nextStartedActivity?.also { started = it } != null }
            val pay = AppDriver.launch(started ?: error(ComposeScreen.screen(menu)), millis = 3_000)
            assertEquals(ComposeScreen.screen(pay), SelfPayTypeActivity::class.java, pay.javaClass)
            val orderId = pay.intent.getStringExtra("orderId")
            assertTrue(host.command("orders").toString(), "order $orderId source=SELF status=INIT" in host.command("orders"))
            val hostItems = host.command("items $orderId").joinToString("\n")
            listOf("Spicy Beef Noodle Soup qty=1", "Iced Tea qty=1", "Chicken Noodle Soup qty=2").forEach {
                assertTrue(hostItems, it in hostItems)
            }

            // job 61: the payment types the kiosk offers; a QRIS payment is created through the host's backend
            assertTrue(ComposeScreen.screen(pay), inRealTime(15_000) { "QRIS online payment" in ComposeScreen.texts(pay) })
            ComposeScreen.capture("kiosk-pay")
            assertTrue(ComposeScreen.texts(pay).containsAll(listOf("Pay at counter", "Member payment")))
            host.command("online")
            (pay as SelfPayTypeActivity).resetSelfIdleTimer()
            ComposeScreen.click(pay, "QRIS online payment")
            assertTrue(ComposeScreen.screen(pay), inRealTime(30_000) { "I've paid" in ComposeScreen.texts(pay) })
            assertFalse(ComposeScreen.screen(pay), inRealTime(5_000) { "QR code generation failed" in ComposeScreen.texts(pay) })
            ComposeScreen.capture("kiosk-qris")
            assertTrue(ComposeScreen.screen(pay), "Use a QRIS app to scan and pay" in ComposeScreen.texts(pay))

            // the customer pays at the payment stand-in; the kiosk's polling completes the order
            host.command("paid $orderId")
            pay.resetSelfIdleTimer()
            assertTrue(ComposeScreen.screen(pay), inRealTime(60_000) { "Order has been generated" in ComposeScreen.texts(pay) })
            ComposeScreen.capture("kiosk-paid")
            assertTrue(ComposeScreen.screen(pay), "Confirm payment" in ComposeScreen.texts(pay))
            val paid = "order $orderId source=SELF status=PAY"
            assertTrue(host.command("orders").toString(), inRealTime(15_000) { paid in host.command("orders") })
        }
    }

    /**
     * Jobs 59 and 62: the launcher opens the kiosk home (pos://self_order_choose) with dine-in, takeaway and the
     * language choices; left alone past the idle timeout (60 s by default) it plays the attract loop
     * (pos://self_ad_screen, SelfAdActivity); a tap on the loop wakes the kiosk back to its home. Job 63: a long press
     * on the shop's logo opens the kiosk settings, where SelfSettingsAuthorizationGate first asks for an approver:
     * the approvers with the kiosk-settings permission are the role menus the host downloads and the kiosk reads from
     * it; a wrong PIN is refused, the manager's PIN opens the settings, and the kiosk's new name is saved and
     * announced to the host. The other options: the billing configuration shows the shop's taxes and payment methods,
     * the version dialog the kiosk's SN and version (a manual update check is the host's alone, nothing happens on the
     * kiosk), Restart asks the system's PowerManager to reboot, the presence sensor is turned off (the next attract loop
     * no longer listens to the proximity sensor) and screen wake on (the display going off starts
     * SelfScreenServerActivity), the idle timeout set to 30 s makes the settings page and then the home leave after
     * 30 s; back in the settings the kiosk becomes a waiter device: the host holds the change, activation restarts.
     * Reset store data (and with it the reset of all devices) is offered to the host alone, not on this kiosk.
     */
    @Test
    @Config(instrumentedPackages = ["com.selvero.xyxpos.testing.sandbox.kioskidle"])
    fun homeIdlesToAttractLoopAndWakes() {
        HostInstance.follow(KIOSK_SERIAL, SyncDeviceType.SELF_ORDER) { host, _ ->
            val home = AppDriver.launch(AppDriver.launcherIntent(), millis = 3_000)
            assertEquals(ComposeScreen.screen(home), SelfChooseActivity::class.java, home.javaClass)
            assertTrue(ComposeScreen.screen(home), ComposeScreen.awaitText(home, "Takeaway", 15_000))
            val texts = ComposeScreen.texts(home)
            assertTrue(ComposeScreen.screen(home), texts.containsAll(listOf("Dine in", "English", "Indonesian")))
            ComposeScreen.capture("kiosk-home")

            // idle: the home's timer opens the attract loop, which watches the kiosk's presence sensor (on by default)
            val sensors = shadowOf(AppDriver.app.getSystemService(SensorManager::class.java))
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
            val loop = followSlowly(home, 120_000)
            assertEquals(ComposeScreen.screen(loop), SelfAdActivity::class.java, loop.javaClass)
            assertEquals(android.net.Uri.parse("pos://self_ad_screen:8686/self_ad_screen"), loop.intent.data)
            assertTrue(sensors.hasListener(loop as SensorEventListener))
            ComposeScreen.capture("kiosk-attract-loop")

            // a tap anywhere wakes it
            val tap = ComposeScreen.nodes(loop).first { it.config.contains(SemanticsActions.OnClick) }
            assertTrue(tap.config[SemanticsActions.OnClick].action!!.invoke())
            val awake = followSlowly(loop, 10_000)
            assertEquals(ComposeScreen.screen(awake), SelfChooseActivity::class.java, awake.javaClass)
            assertTrue(ComposeScreen.screen(awake), ComposeScreen.awaitText(awake, "Dine in", 15_000))

            // job 63: a long press on the shop's logo opens the kiosk settings (pos://self_setting) behind a staff approval
            val logo = ComposeScreen.nodes(awake).first { it.config.contains(SemanticsActions.OnLongClick) }
            assertTrue(logo.config[SemanticsActions.OnLongClick].action!!.invoke())
            val settings = ComposeScreen.followTo(awake, SelfSettingActivity::class.java, null)
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(awake)
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.awaitText(settings, "Select approver"))

            // the approvers: the host loads the shop's role menus once its backend is reachable, the kiosk reads them
            // from the host; a wrong PIN is refused, manager Dewi's PIN opens the settings
            host.command("online")
            host.command("roles")
            await(60_000, "the kiosk's approvers") {
                PosRolePermissionRepository.peek().approvers(PosPermissionCode.SelfSettings.MENU).isNotEmpty()
            }
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.awaitText(settings, "Dewi Manager"))
            ComposeScreen.click(settings, "Dewi Manager")
            ComposeScreen.typePin(settings, "987654")
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.awaitText(settings, "Wrong PIN"))
            ComposeScreen.typePin(settings, "333333")
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.awaitText(settings, "Entrance Kiosk"))
            ComposeScreen.capture("kiosk-settings")

            // the device name: the kiosk saves it in its sync config, and the host sees the kiosk by its new name
            ComposeScreen.click(settings, "Entrance Kiosk")
            val field = ComposeScreen.nodes(settings, topmostOnly = true).first { it.config.contains(SemanticsActions.SetText) }
            assertTrue(field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Lobby Kiosk")))
            ComposeScreen.idle(3)
            ComposeScreen.click(settings, "Confirm")
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.awaitText(settings, "Lobby Kiosk"))
            assertEquals("Device name saved", ShadowToast.getTextOfLatestToast())
            assertEquals("Lobby Kiosk", OrderSyncTaskService.currentLocalRuntimeState()?.displayName)
            await(60_000, "the host sees the new name") { "device $KIOSK_SERIAL Lobby Kiosk" in host.command("devices") }

            // the billing configuration: the shop's fees, taxes and payment methods as the kiosk holds them
            scrollTo(settings, "Billing configuration")
            ComposeScreen.click(settings, "Billing configuration")
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.awaitText(settings, "PB1"))
            ComposeScreen.capture("kiosk-settings-tariff")
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.texts(settings).containsAll(listOf("Tax", "Cash", "QRIS")))
            back(settings)

            // version information; a manual update check is the host's alone
            scrollTo(settings, "Version")
            ComposeScreen.click(settings, "Version")
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.awaitText(settings, KIOSK_SERIAL))
            assertTrue(ComposeScreen.screen(settings), ComposeScreen.texts(settings).containsAll(listOf("Self order", "1.0.0")))
            ComposeScreen.capture("kiosk-settings-version")
            ComposeScreen.click(settings, "Check for updates")
            ComposeScreen.idle(5)
            assertEquals("Device name saved", ShadowToast.getTextOfLatestToast())
            back(settings)

            // restart: the kiosk asks the system to reboot
            val power = shadowOf(AppDriver.app.getSystemService(PowerManager::class.java))
            scrollTo(settings, "Restart")
            ComposeScreen.click(settings, "Restart")
            assertTrue(inRealTime(10_000) { power.rebootReasons.size == 1 })

            // presence sensor off, screen wake on
            scrollTo(settings, "Presence sensor")
            ComposeScreen.click(settings, "Presence sensor")
            toggle(settings)
            assertFalse(SelfDeviceSettingsStore.humanSensorEnabled(settings))
            back(settings)
            scrollTo(settings, "Screen wake")
            ComposeScreen.click(settings, "Screen wake")
            toggle(settings)
            assertTrue(SelfDeviceSettingsStore.screenWakeEnabled(settings))
            back(settings)
            // the display goes off: the screen-off receiver wakes the kiosk's start screen
            AppDriver.app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF))
            val wake = ComposeScreen.pendingStart(5_000)
            assertEquals(SelfScreenServerActivity::class.java.name, wake?.component?.className)

            // idle timeout 30 s: the settings page asks to leave after 30 s of inactivity
            scrollTo(settings, "Automatic shutdown time")
            ComposeScreen.click(settings, "Automatic shutdown time")
            ComposeScreen.idle(3)
            val seconds = ComposeScreen.nodes(settings, topmostOnly = true).first { it.config.contains(SemanticsActions.SetText) }
            assertTrue(seconds.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("30")))
            ComposeScreen.idle(3)
            ComposeScreen.click(settings, "Update")
            assertEquals(30, SelfDeviceSettingsStore.idleTimeoutSeconds(settings))
            val leave = "Delicious food is waiting for your choice"
            repeat(250) { ComposeScreen.idle() }
            assertFalse(ComposeScreen.screen(settings), leave in ComposeScreen.texts(settings))
            repeat(60) { ComposeScreen.idle() }
            assertTrue(ComposeScreen.screen(settings), leave in ComposeScreen.texts(settings))
            ComposeScreen.click(settings, "Exit")

            // back home: its timer also runs 30 s, and the attract loop leaves the presence sensor alone
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(awake)
            val idleFrom = SystemClock.uptimeMillis()
            val toLoop = ComposeScreen.pendingStart(120_000) ?: error(ComposeScreen.screen(awake))
            val idled = SystemClock.uptimeMillis() - idleFrom
            assertTrue("idle $idled ms", idled in 30_000L..35_000L)
            val loop2 = AppDriver.launch(toLoop, millis = 6_000)
            assertEquals(ComposeScreen.screen(loop2), SelfAdActivity::class.java, loop2.javaClass)
            assertFalse(sensors.hasListener(loop2 as SensorEventListener))

            // device type: back in the settings the kiosk becomes a waiter device through the host, which holds the
            // change to report it to the backend, and the kiosk restarts its activation
            ComposeScreen.nodes(loop2).first { it.config.contains(SemanticsActions.OnClick) }
                .config[SemanticsActions.OnClick].action!!.invoke()
            val awake2 = followSlowly(loop2, 10_000)
            assertTrue(ComposeScreen.screen(awake2), ComposeScreen.awaitText(awake2, "Dine in", 15_000))
            (awake2 as SelfChooseActivity).resetSelfIdleTimer() // the finger on the logo restarts the idle timer
            ComposeScreen.nodes(awake2).first { it.config.contains(SemanticsActions.OnLongClick) }
                .config[SemanticsActions.OnLongClick].action!!.invoke()
            val settings2 = ComposeScreen.followTo(awake2, SelfSettingActivity::class.java, null)
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(awake2)
            assertTrue(ComposeScreen.screen(settings2), ComposeScreen.awaitText(settings2, "Dewi Manager"))
            ComposeScreen.click(settings2, "Dewi Manager")
            ComposeScreen.typePin(settings2, "333333")
            assertTrue(ComposeScreen.screen(settings2), ComposeScreen.awaitText(settings2, "Lobby Kiosk"))
            ComposeScreen.click(settings2, "Device type")
            assertTrue(ComposeScreen.screen(settings2), ComposeScreen.awaitText(settings2, "Waiter device"))
            ComposeScreen.capture("kiosk-settings-type")
            ComposeScreen.click(settings2, "Waiter device")
            ComposeScreen.click(settings2, "Confirm device purpose")
            val activation = ComposeScreen.pendingStart(60_000)
            assertEquals("activation", activation?.data?.host)
            assertEquals(listOf("typechange $KIOSK_SERIAL SERVER"), host.command("typechanges"))
        }
    }

    /** Scrolls the settings list until it shows [text]. */
    private fun scrollTo(activity: Activity, text: String) {
        val list = ComposeScreen.nodes(activity, topmostOnly = true).first { it.config.contains(SemanticsActions.ScrollToIndex) }
        for (index in 0 until 20) {
            if (text in ComposeScreen.texts(activity)) return
            list.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
            ComposeScreen.idle()
        }
    }

    /** Flips the switch of the open settings dialog. */
    private fun toggle(activity: Activity) {
        val switch = ComposeScreen.nodes(activity, topmostOnly = true).last { it.config.contains(SemanticsProperties.ToggleableState) }
        assertTrue(switch.config[SemanticsActions.OnClick].action!!.invoke())
        ComposeScreen.idle(3)
    }

    /** The back key, which closes the open settings dialog. */
    private fun back(activity: Activity) {
        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        ComposeScreen.idle(3)
    }

    /** The activity the app starts from [from] within [millis] (the submit goes through the host first). */
    private fun followSlowly(from: Activity, millis: Long): Activity {
        val intent = ComposeScreen.pendingStart(millis)
            ?: error("nothing started from ${from.javaClass.simpleName}\n${ComposeScreen.screen(from)}")
        return AppDriver.launch(intent, millis = 6_000)
    }

    /** Keeps the app running with its clock at about real time (the host answers in real time) until [done]. */
    private fun inRealTime(millis: Long, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            if (done()) return true
            ComposeScreen.idle()
            Thread.sleep(80)
        }
        return done()
    }

    private fun await(millis: Long, what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < deadline) {
                "$what: not in $millis ms (runtime ${OrderSyncTaskService.currentLocalRuntimeState()})"
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }
}
