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
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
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
 * Job 41 behind the licence, from the start as StaffLoginJobsTest starts: the cashier logs in, opens the
 * goods page from the home menu (pos://goods), sees the goods of the stand-in's data file as cards, taps one and
 * gets its action dialog; Delete opens the status change (remove) dialog, whose confirm takes the goods off sale
 * in the app's own store (the goods row's status) while the card stays on the page. The same job on the page's other
 * kinds: a package with no goods is refused (its Delete opens nothing), a package goes sold out and back on sale, a
 * practice (Preparation tab) and an ingredient (Extras tab) go sold out; each row changes and each change reaches the
 * backend stand-in (PUT …/update{Goods,GoodsPackage,GoodsPractice,GoodsIngredient}Status/{id}/{status}).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class GoodsManageJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"
        /** The categories of the stand-in's data file ("Noodles", "Drinks"). */
        private const val NOODLES = 101L
        private const val DRINKS = 102L

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app

    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job41"])
    fun job41_goodsCardOpensStatusDialogAndTakesGoodsOffSale() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        backend.setReachable(true)

        click(menu, app.getString(PosR.string.pos_menu_items))
        val goods = followTo(menu, GoodsManageActivity::class.java, Uri.parse("pos://goods:8686/goods"))

        // the stand-in's goods, as cards: the first ones under All, the drinks under their category
        val goodsList = backend.data().getJSONObject("goodsInfo").getJSONArray("goodsInfoList")
        val allGoods = (0 until goodsList.size).map { goodsList.getJSONObject(it) }
        val first = allGoods.first().getString("name")
        assertTrue(screen(goods), awaitText(goods, first, millis = 15_000))
        val shown = texts(goods)
        val noodles = allGoods.filter { it.getLongValue("categoryId") == NOODLES }.map { it.getString("name") }
        noodles.forEach { assertTrue("$it missing in\n${screen(goods)}", it in shown) }
        capture("job41-goods")

        click(goods, "Drinks")
        val drink = allGoods.first { it.getLongValue("categoryId") == DRINKS }
        val drinkName = drink.getString("name")
        assertTrue(screen(goods), awaitText(goods, drinkName))
        assertFalse(screen(goods), first in texts(goods))

        // an enabled card opens its action dialog; Delete there opens the remove (off sale) confirmation
        click(goods, drinkName)
        assertTrue(screen(goods), awaitText(goods, app.getString(PosR.string.pos_actions)))
        capture("job41-card-actions")
        click(goods, app.getString(CoreBaseR.string.core_base_delete))
        val removeMessage = app.getString(PosR.string.pos_remove_this_item)
        assertTrue(screen(goods), awaitText(goods, removeMessage))
        capture("job41-status-dialog")
        click(goods, app.getString(CoreR.string.core_common_confirm))

        // the goods row is off sale; the dialog is gone and the card stays
        val deadline = System.currentTimeMillis() + 10_000
        val drinkId = drink.getLongValue("id")
        while (statusOf(drinkId) != false && System.currentTimeMillis() < deadline) idle()
        idle(10)
        println("backend requests: ${backend.requests()}")
        println("after off sale:\n${screen(goods)}")
        assertEquals("goods $drinkId status\n${screen(goods)}", false, statusOf(drinkId))
        assertFalse(screen(goods), removeMessage in texts(goods))
        assertTrue(screen(goods), awaitText(goods, drinkName))
        capture("job41-off-sale")

        // the page read the change back: the card is now off sale, so a tap asks at once to restore it
        click(goods, drinkName)
        val restoreMessage = app.getString(PosR.string.pos_restore_this_item)
        assertTrue(screen(goods), awaitText(goods, restoreMessage))
        capture("job41-restore-dialog")
        click(goods, app.getString(CoreR.string.core_common_cancel))
        idle(5)
        assertFalse(screen(goods), restoreMessage in texts(goods))
        assertEquals(false, statusOf(drinkId))
        awaitUpload(backend, "updateGoodsStatus/$drinkId/false")

        // a package without goods can't be sold, so its Delete opens no status dialog
        click(goods, "Noodles")
        assertTrue(screen(goods), awaitText(goods, "Weekend Set"))
        click(goods, "Weekend Set")
        click(goods, app.getString(CoreBaseR.string.core_base_delete))
        idle(5)
        assertFalse(screen(goods), removeMessage in texts(goods))
        assertEquals(true, rowStatus { it.goodsPackageDao().getById(302L)?.status })

        // a package sold out, then on sale again
        click(goods, "Noodle Combo")
        click(goods, app.getString(CoreBaseR.string.core_base_delete))
        assertTrue(screen(goods), awaitText(goods, removeMessage))
        click(goods, app.getString(CoreR.string.core_common_confirm))
        awaitRow(false) { it.goodsPackageDao().getById(301L)?.status }
        awaitUpload(backend, "updateGoodsPackageStatus/301/false")
        idle(10)
        capture("job41-package-sold-out")
        click(goods, "Noodle Combo")
        assertTrue(screen(goods), awaitText(goods, restoreMessage))
        click(goods, app.getString(CoreR.string.core_common_confirm))
        awaitRow(true) { it.goodsPackageDao().getById(301L)?.status }
        awaitUpload(backend, "updateGoodsPackageStatus/301/true")

        // a practice: its card asks at once to deactivate it
        click(goods, app.getString(CoreR.string.core_common_preparation))
        assertTrue(screen(goods), awaitText(goods, "Extra spicy"))
        click(goods, "Extra spicy")
        assertTrue(screen(goods), awaitText(goods, app.getString(PosR.string.pos_disable_this_preparation)))
        capture("job41-practice-dialog")
        click(goods, app.getString(CoreR.string.core_common_confirm))
        awaitRow(false) { it.goodsPracticeDao().getById(141L)?.status }
        awaitUpload(backend, "updateGoodsPracticeStatus/141/false")

        // an ingredient, as goods are: Delete, then confirm
        click(goods, app.getString(CoreR.string.core_common_extras))
        assertTrue(screen(goods), awaitText(goods, "Fried Egg"))
        click(goods, "Fried Egg")
        click(goods, app.getString(CoreBaseR.string.core_base_delete))
        assertTrue(screen(goods), awaitText(goods, removeMessage))
        click(goods, app.getString(CoreR.string.core_common_confirm))
        awaitRow(false) { it.goodsIngredientDao().getById(181L)?.status }
        awaitUpload(backend, "updateGoodsIngredientStatus/181/false")
        capture("job41-ingredient-off-sale")
        assertEquals(5, backend.data().getJSONArray("goodsStatusUpdates").size)
    }

    private fun rowStatus(read: (CoreRoomDatabase) -> Boolean?): Boolean? =
        runBlocking(Dispatchers.IO) { read(CoreDatabaseManager.database) }

    private fun awaitRow(expected: Boolean, read: (CoreRoomDatabase) -> Boolean?) {
        val deadline = System.currentTimeMillis() + 10_000
        while (rowStatus(read) != expected && System.currentTimeMillis() < deadline) idle()
        assertEquals(expected, rowStatus(read))
    }

    /** Waits until the backend stand-in received the status upload ending in [path]. */
    private fun awaitUpload(backend: BackendStandIn, path: String) {
        val deadline = System.currentTimeMillis() + 15_000
        while (backend.requests().none { it.startsWith("PUT ") && "$path?" in it } &&
            System.currentTimeMillis() < deadline
        ) idle()
        assertTrue(backend.requests().toString(), backend.requests().any { it.startsWith("PUT ") && "$path?" in it })
    }

    private fun statusOf(goodsId: Long): Boolean? = runBlocking(Dispatchers.IO) {
        CoreDatabaseManager.database.goodsInfoDao().getById(goodsId)?.status
    }
}
