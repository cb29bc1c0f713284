/*
 * Drives the goods page's stock count end to end and checks one balance rule directly. The UI test
 * logs in, opens the goods page, finds the first goods listed in the backend's data, and opens its
 * stock dialog through Edit. There it checks that Apply with an empty total is refused, applies
 * 20, then uses Restore item. After each change it polls the backend's inventoryUpdates array
 * against a deadline, and at the end checks both entries in order. The second test calls
 * GoodsInventoryBalancePolicy.applyDelta with no UI at all.
 */
package com.selvero.xyxpos.pos.goods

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
import androidx.compose.ui.text.AnnotatedString
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryBalancePolicy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.pos.MenuActivity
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
import com.selvero.xyxpos.testing.PosJobStart.logInToMenu
import com.selvero.xyxpos.testing.PosJobStart.withActivatedDevice
import com.selvero.xyxpos.testing.TestDevice
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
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
import standin.backend.BackendStandIn
import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.corebase.R as CoreBaseR
import com.selvero.xyxpos.login.R as LoginR
import com.selvero.xyxpos.pos.R as PosR

/**
 * Job 42 behind the licence on the shop's master POS: stock counts on the goods page (pos://goods).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class GoodsInventoryJobsTest {
    companion object {
        /**
         * Prefix for each test's instrumentedPackages; job42, for example, instruments
         * "$SANDBOX.job42".
         */
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"

        /**
         * Runs once before any test of the class, so the configuration is in place before the
         * first activity is launched.
         */
        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    /**
     * A getter, so each use reads AppDriver.app afresh rather than a value captured when the test
     * instance was built.
     */
    private val app get() = AppDriver.app

    /**
     * Job 42: the stock count of a goods from its card (Edit → stock dialog): Apply with an empty total
     * is refused, a total of 20 is set, then Restore item makes it unlimited again; each change goes through
     * GoodsInventoryManager to PUT /business/rest/app/goods/setInventory on the backend stand-in.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job42"])
    fun job42_setAndClearStockCount() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        click(menu, app.getString(PosR.string.pos_menu_items))
        val goods = followTo(menu, GoodsManageActivity::class.java, Uri.parse("pos://goods:8686/goods"))
        // The first entry of goodsInfo.goodsInfoList in the backend's data; its name finds the
        // card on screen, and its id is checked against both recorded updates at the end.
        val first = backend.data().getJSONObject("goodsInfo").getJSONArray("goodsInfoList").getJSONObject(0)
        val name = first.getString("name")
        // The wait result is kept and asserted only after the screenshot, so the capture is taken
        // even when the name never shows.
        val listed = awaitText(goods, name, millis = 15_000)
        capture("job42-goods")
        assertTrue(screen(goods), listed)
        backend.setReachable(true)

        // set a count: refused while the total is empty, then 20
        click(goods, name)
        click(goods, app.getString(PosR.string.pos_edit_2))
        val apply = app.getString(PosR.string.pos_apply)
        assertTrue(screen(goods), awaitText(goods, apply))
        click(goods, apply)
        assertTrue(screen(goods), awaitText(goods, app.getString(PosR.string.pos_the_total_cannot_be_empty)))
        // Only nodes in the topmost window that accept SetText, so the search covers the dialog
        // now on top.
        val fields = nodes(goods, topmostOnly = true).filter { it.config.contains(SemanticsActions.SetText) }
        // The total is typed into the last of those fields; the SetText action returns whether the
        // text was taken, and that result is asserted.
        assertTrue(fields[fields.lastIndex].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("20")))
        idle(3)
        click(goods, apply)
        var deadline = System.currentTimeMillis() + 15_000
        // Polls for up to 15 seconds until the first update is recorded; orEmpty makes a missing
        // array count as empty.
        while (backend.data().getJSONArray("inventoryUpdates").orEmpty().isEmpty() && System.currentTimeMillis() < deadline) idle()
        println("inventory updates: ${backend.data().get("inventoryUpdates")}")
        capture("job42-count-set")
        // Exactly one update: the Apply refused for an empty total must not have reached the
        // backend.
        assertEquals(1, backend.data().getJSONArray("inventoryUpdates")?.size)

        // unlimited again (the page reloads its cards after the change)
        val edit = app.getString(PosR.string.pos_edit_2)
        val restore = app.getString(PosR.string.pos_restore_item)
        idle(10)
        click(goods, name)
        // If Edit hasn't appeared within 3 seconds, the card is tapped a second time before the
        // real assertion.
        if (!awaitText(goods, edit, millis = 3_000)) click(goods, name)
        assertTrue(screen(goods), awaitText(goods, edit))
        click(goods, edit)
        assertTrue(screen(goods), awaitText(goods, restore))
        capture("job42-restore")
        click(goods, restore)
        deadline = System.currentTimeMillis() + 15_000
        // The same polling, now waiting for a second entry; a timeout leaves the size check below
        // to report the failure.
        while (backend.data().getJSONArray("inventoryUpdates").orEmpty().size < 2 && System.currentTimeMillis() < deadline) idle()
        println("inventory updates: ${backend.data().get("inventoryUpdates")}")
        val updates = backend.data().getJSONArray("inventoryUpdates")
        assertEquals("$updates", 2, updates?.size)
        val id = first.getLongValue("id")
        // Entries are checked in the order of the clicks: first count 20 with strategy NORMAL,
        // then UNLIMITED, both for the same goods id.
        updates.getJSONObject(0).let {
            assertEquals("NORMAL", it.getString("stockStrategy"))
            assertEquals(20, it.getIntValue("count"))
            assertEquals(id, it.getLongValue("id"))
        }
        updates.getJSONObject(1).let {
            assertEquals("UNLIMITED", it.getString("stockStrategy"))
            assertEquals(id, it.getLongValue("id"))
        }
    }

    /** Selling 2 of an item whose stock is unlimited (a negative count) is not refused as short of stock. */
    @Test
    fun unlimitedStockTakesASale() {
        // Called directly with GoodsInventoryQuantity.UNLIMITED as the current quantity and a
        // delta of 2.
        val change = GoodsInventoryBalancePolicy.applyDelta(
            "GOODS", 1L, "tea", GoodsInventoryQuantity.UNLIMITED, "total", null, null, null, java.math.BigDecimal(2)
        )
        // An unlimited balance stays UNLIMITED after the sale instead of dropping by 2.
        assertEquals(GoodsInventoryQuantity.UNLIMITED, change.remainToday)
    }

    /**
     * Lets the polling loops call isEmpty and size on an inventoryUpdates array that is absent,
     * since a null array reads as an empty list.
     */
    private fun com.alibaba.fastjson.JSONArray?.orEmpty(): List<Any?> = this ?: emptyList()
}
