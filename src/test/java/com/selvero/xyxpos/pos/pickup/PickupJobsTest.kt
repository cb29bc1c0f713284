/*
 * Drives the pickup page end to end under Robolectric, one way a cashier would use it. The test
 * first fakes Android's network validation so the app reloads the shop call rules. It then creates
 * a takeaway order directly through OrderUtil and opens the pickup page from the home menu's
 * second page. From there it calls the order's number (cancelling once, then confirming), marks it
 * ready and hands it out. Each step is checked both on screen and in the PickupStore record read
 * by fact(), by idling the main looper in loops until a deadline passes.
 */
package com.selvero.xyxpos.pos.pickup

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.pickup.PickupFact
import com.selvero.xyxpos.core.pickup.PickupStore
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.ComposeScreen.capture
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.nodes
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.PosCounter
import com.selvero.xyxpos.testing.PosJobStart.logInToMenu
import com.selvero.xyxpos.testing.PosJobStart.withActivatedDevice
import com.selvero.xyxpos.testing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.pos.R as PosR

/** Job 48: the pickup page (PickupActivity), reached from the POS home menu as the cashier does. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class PickupJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            // Runs once before any test in the class, so every job starts against the same backend
            // set-up.
            StandIns.configure()
        }
    }

    /**
     * A getter rather than a stored value, so the application is read from AppDriver each time it
     * is used.
     */
    private val app get() = AppDriver.app

    /**
     * Job 48: a takeaway order of two dishes waits for pickup under the shop's call rules (GET
     * /organize/shopCallConfig). The cashier calls its number (once cancelling the confirmation, which changes
     * nothing), marks it ready and hands it out; the call count and the collection are on screen and in the
     * pickup record the page keeps for the order.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job48"])
    fun job48_callAndHandOutPickupNumbers() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        // the device comes online: the backend is reached and the network validates, and the host reloads the call rules
        val rulesReads = { backend.requests().count { it.startsWith("GET /organize/shopCallConfig") } }
        // Only rule reads made after this count are taken as caused by going online.
        val readsBefore = rulesReads()
        // Reporting the network as unvalidated first, then validated once the backend is
        // reachable, gives the app a validation change to react to after requests can succeed.
        networkValidates(false)
        backend.setReachable(true)
        networkValidates(true)
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, running queued main-thread work on each pass, until a new rules
        // read shows up.
        while (rulesReads() == readsBefore && System.currentTimeMillis() < until) idle()
        // The full request list is the failure message, so a missing read can be diagnosed.
        assertTrue(backend.requests().toString(), rulesReads() > readsBefore)
        val shopId = ShopDataScope.requireCurrentShopId()
        val db = CoreDatabaseManager.getDatabase()
        // associateBy keeps the last dish for a repeated name, and getValue below throws if a dish
        // is absent.
        val goods = ActivatedDevice.drive(10_000) { db.goodsInfoDao().getAll(shopId) }.associateBy { it.name }
        // One soup and two iced teas give the order its two dishes.
        val lines = listOf(PosCounter.orderLine(goods.getValue("Chicken Noodle Soup"), 1), PosCounter.orderLine(goods.getValue("Iced Tea"), 2))
        val created = ActivatedDevice.drive(60_000) {
            // The order is saved through OrderUtil, not the till screens, so the test exercises
            // only the pickup page.
            OrderUtil.createQuickOrder(lines, orderSource = "CASHIER", orderType = OrderType.TAKE_OUT, pendingPaymentSelected = true)
        }
        assertTrue("$created", created is OrderCreateResult.Saved)
        val order = (created as OrderCreateResult.Saved).order
        val orderId = order.id!!
        val takeNo = order.takeNo.orEmpty()

        // Pickup sits on the menu's second page, so the pager must move first.
        nextMenuPage(menu)
        click(menu, app.getString(PosR.string.pos_menu_pickup))
        val pickup = followTo(menu, PickupActivity::class.java, null)
        val call = app.getString(CoreR.string.pickup_call)
        assertTrue(screen(pickup), awaitText(pickup, call, millis = 20_000))
        assertTrue(screen(pickup), awaitText(pickup, takeNo))
        capture("job48-pickup")

        // the mistake: the call confirmation cancelled, nothing is called
        clickFirst(pickup, call)
        // The confirmation must be open before its cancel button can be pressed.
        assertTrue(screen(pickup), awaitText(pickup, app.getString(CoreR.string.pickup_cancel)))
        click(pickup, app.getString(CoreR.string.pickup_cancel))
        // Idling gives any wrongly started call time to be recorded before the count is checked.
        idle(3)
        assertEquals(0, fact(orderId).callCount)

        clickFirst(pickup, call)
        click(pickup, app.getString(CoreR.string.pickup_confirm))
        val called = System.currentTimeMillis() + 15_000
        // Polls the stored record for up to 15 s until the confirmed call is counted.
        while (fact(orderId).callCount == 0 && System.currentTimeMillis() < called) idle()
        assertEquals(1, fact(orderId).callCount)
        // the button shows the call count, or the wait before the next call while it runs
        val count = app.getString(CoreR.string.pickup_call_count, 1)
        // Formatting with a marker and cutting at it leaves the fixed text before the number, so
        // any remaining wait matches.
        val wait = app.getString(CoreR.string.pickup_call_wait, "|").substringBefore("|")
        // Either the exact "1 call" text or any wait text counts as the button being drawn.
        val shown = { texts(pickup).any { it == count || it.startsWith(wait) } }
        val drawn = System.currentTimeMillis() + 15_000
        while (!shown() && System.currentTimeMillis() < drawn) idle()
        assertTrue(screen(pickup), shown())

        clickFirst(pickup, app.getString(CoreR.string.pickup_confirm_ready))
        // The confirmation may not appear; it is clicked only if it shows within 2 s.
        if (awaitText(pickup, app.getString(CoreR.string.pickup_confirm), millis = 2_000)) click(pickup, app.getString(CoreR.string.pickup_confirm))
        assertTrue(screen(pickup), awaitText(pickup, app.getString(CoreR.string.pickup_collect), millis = 15_000))
        clickFirst(pickup, app.getString(CoreR.string.pickup_collect))
        if (awaitText(pickup, app.getString(CoreR.string.pickup_confirm), millis = 2_000)) click(pickup, app.getString(CoreR.string.pickup_confirm))
        val deadline = System.currentTimeMillis() + 15_000
        // collectedAt stays at zero or below until the hand-out is stored.
        while (fact(orderId).collectedAt <= 0L && System.currentTimeMillis() < deadline) idle()
        assertTrue("${fact(orderId)}", fact(orderId).collectedAt > 0L)
        // After collection the order is looked for under the collected entry, where it must offer
        // an undo and still show its number.
        click(pickup, app.getString(CoreR.string.pickup_collected))
        assertTrue(screen(pickup), awaitText(pickup, app.getString(CoreR.string.pickup_undo_collect)))
        assertTrue(screen(pickup), awaitText(pickup, takeNo))
        capture("job48-collected")
    }

    /** The pickup record the page keeps for [orderId]. */
    private fun fact(orderId: Long) = ActivatedDevice.drive(5_000) {
        // A missing record becomes an empty PickupFact, so the polling loops keep waiting instead
        // of failing on null.
        PickupStore.facts(CoreDatabaseManager.getDatabase(), ShopDataScope.captureToken(), listOf(orderId))[orderId] ?: PickupFact()
    }

    /** Plays the system: the active network's internet is reported [validated] or not, as Android reports it. */
    private fun networkValidates(validated: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        // Throws if Robolectric reports no active network.
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Internet is always present over Wi-Fi; only the validated capability depends on the
            // argument.
            if (validated) shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        // Registered callbacks are called by hand so the app's listeners see the new capabilities.
        shadowOf(manager).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
        // The sleep lets background threads react before the main looper is idled.
        Thread.sleep(300)
        idle(3)
    }

    /** Swipes the home menu's pager to its next page (Pickup is on the second). */
    private fun nextMenuPage(menu: Activity) {
        // Takes the last node that can page or scroll, which is expected to be the menu pager.
        val pager = nodes(menu).lastOrNull {
            it.config.contains(SemanticsActions.PageRight) || it.config.contains(SemanticsActions.ScrollBy)
        } ?: error("no pager on the menu\n${screen(menu)}")
        // PageRight is preferred; otherwise the pager is scrolled right by its own width, one
        // page.
        if (pager.config.contains(SemanticsActions.PageRight)) {
            pager.config[SemanticsActions.PageRight].action!!.invoke()
        } else {
            pager.config[SemanticsActions.ScrollBy].action!!.invoke(pager.boundsInRoot.width, 0f)
        }
        idle(10)
    }

    /** Clicks the first clickable node holding [text] (ComposeScreen.click takes the last). */
    private fun clickFirst(activity: Activity, text: String) {
        // Only topmost nodes are searched, and a node's text parts are joined and must equal the
        // given text exactly.
        val node = nodes(activity, topmostOnly = true).firstOrNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == text }
            ?: error("no \"$text\"\n${screen(activity)}")
        // The text node may not be clickable itself, so the parents are walked up to the first one
        // with a click action; this throws if none has one.
        val clickable = generateSequence(node) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
        // The click action must report that it was handled.
        assertTrue(clickable.config[SemanticsActions.OnClick].action!!.invoke())
        idle()
    }
}
