package com.selvero.xyxpos.kds

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.KdsStateSnapshot
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.kds.bean.KdsPageMode
import com.selvero.xyxpos.kds.bean.KdsStageTabType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen
import com.selvero.xyxpos.testing.HostInstance
import com.selvero.xyxpos.testing.StandIns
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Jobs 15 and 58: two app instances on this machine, the shop's POS host in a child JVM
 * (HostInstance) and this sandbox as its kitchen display (KDS, SUB_DEVICE, XYXROBO0002), both on the same LAN
 * ports. The KDS finds the host, the order the host's cashier sends to the kitchen reaches the KDS's database and
 * board (kds://main, KdsActivity). Job 58 on the board: the cook bumps the order from its card (prep → cooking,
 * confirmed), rolls a dish back from its quantity dialog, cooks the soup in merged-dish mode and serves it in order
 * mode, through the stage tabs to "Completed", and sees it again in dish mode; each bump travels back to the host's
 * database, and the KDS speaks it through its system TTS fallback (job 6).
 */
private const val KDS_SERIAL = "XYXROBO0002"

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land", instrumentedPackages = ["com.selvero.xyxpos.testing.sandbox.kdsfollowshost"])
class KdsFollowsHostJobsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    @Test
    fun hostOrderReachesKdsAndBumpTravelsBack() {
        // the device's installed offline voice, which the app's system TTS fallback picks
        ShadowTextToSpeech.addVoice(Voice("en-us-x-local", java.util.Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        HostInstance.follow(KDS_SERIAL, SyncDeviceType.SUB_DEVICE) { host, _ ->
            val app = AppDriver.app
            println("KDS runtime: ${OrderSyncTaskService.currentLocalRuntimeState()}")
            // and the host counts the KDS among the devices it sends orders to (it has the shop's sync credentials)
            await(60_000, "the host sends to the KDS") { host.command("peers").contains("peer $KDS_SERIAL") }

            val orderId = host.command("order A1;Chicken Noodle Soup=2;Iced Tea=1")
                .first { it.startsWith("orderId=") }.substringAfter('=').toLong()
            val shopId = ShopDataScope.requireCurrentShopId()
            val db = CoreDatabaseManager.getDatabase()
            await(60_000, "order $orderId on the KDS") {
                ActivatedDevice.drive(5_000) { db.orderGoodsItemDao().getByOrderId(orderId, shopId) }.size == 2
            }
            // the host's master data (desks, goods, staff) reaches the KDS's database; its backend refuses a slave
            await(120_000, "the host's master data on the KDS") {
                ActivatedDevice.drive(5_000) {
                    db.deskInfoDao().getAll(shopId).any { it.name == "A1" } &&
                        db.goodsInfoDao().getAll(shopId).any { it.name == "Chicken Noodle Soup" } &&
                        db.employeeUserDao().getAll(shopId).isNotEmpty()
                }
            }
            // the KDS keeps the host's order as its copy: its row, recorded under the host's revision
            val order = ActivatedDevice.drive(5_000) { db.orderInfoDao().getByIdForShop(orderId, shopId) }
            assertEquals("CASHIER", order?.orderSource)
            assertTrue(ActivatedDevice.drive(5_000) {
                db.coreKeyValueDao().getByKey("order_replica_version:$shopId:$orderId")?.value.orEmpty()
            }.contains("\"leaderSn\":\"XYXROBO0001\""))
            val lines = ActivatedDevice.drive(5_000) { db.orderGoodsItemDao().getByOrderId(orderId, shopId) }
            lines.forEach { println("KDS line ${it.id} ${it.name} qty=${it.quantity} kds=${it.kdsProcess}") }

            // the board: the launcher routes a KDS to kds://main (KdsActivity), which lists the order's dishes
            val board = AppDriver.launch(AppDriver.launcherIntent(), millis = 10_000)
            println("--- ${board.javaClass.name} ---\n${ComposeScreen.screen(board)}")
            ComposeScreen.capture("kds-board")
            assertEquals(KdsActivity::class.java, board.javaClass)
            assertTrue(ComposeScreen.screen(board), ComposeScreen.awaitText(board, "Chicken Noodle Soup", 15_000))
            assertTrue(ComposeScreen.screen(board), ComposeScreen.awaitText(board, "A1", 15_000))

            // job 58 on the board, as a cook works it. Order mode, "Prep queue": the card's "Prep" asks to confirm the
            // whole order and moves both dishes on to the cooking queue; the host's copy follows
            board as KdsActivity
            val soup = lines.first { it.name == "Chicken Noodle Soup" }.id!!
            val tea = lines.first { it.name == "Iced Tea" }.id!!
            assertEquals(KdsPageMode.ORDER, board.uiState.pageMode)
            ComposeScreen.click(board, "Prep")
            assertTrue(ComposeScreen.screen(board), ComposeScreen.awaitText(board, "Prep completed"))
            ComposeScreen.click(board, "Confirm")
            awaitStage(host, orderId, soup, "toProcess=WAIT_COOKING")
            awaitStage(host, orderId, tea, "toProcess=WAIT_COOKING")
            // the KDS speaks the bump through the system TTS (its cloud voice is out of reach here)
            awaitSpoken("Table A1: prep done, waiting to cook")

            // "Cooking queue" holds both dishes; the iced tea is rolled back to prep from its quantity dialog
            ComposeScreen.click(board, "Cooking queue")
            awaitBoard(board, KdsStageTabType.WAIT_COOKING, KdsPageMode.ORDER, "Cook")
            ComposeScreen.click(board, "Iced Tea")
            assertTrue(ComposeScreen.screen(board), ComposeScreen.awaitText(board, "Roll back quantity: 1"))
            ComposeScreen.click(board, "Roll back quantity: 1")
            awaitStage(host, orderId, tea, "toProcess=WAIT_GARNISH, rollback=true")
            awaitSpoken("Table A1 rolled back, waiting for prep")

            // merged-dish mode ("Items" while the station merges the same dish): the soup's panel "Done" cooks it
            ComposeScreen.click(board, "Items")
            awaitBoard(board, KdsStageTabType.WAIT_COOKING, KdsPageMode.MERGED_DISH, "Done")
            ComposeScreen.capture("kds-merged-cooking")
            ComposeScreen.click(board, "Done")
            awaitStage(host, orderId, soup, "toProcess=WAIT_PASS")

            // "Ready to serve" in order mode: the card's "Serve" completes the soup, shown under "Completed"
            ComposeScreen.click(board, "Ready to serve")
            ComposeScreen.click(board, "Order")
            awaitBoard(board, KdsStageTabType.WAIT_PASS, KdsPageMode.ORDER, "Serve")
            ComposeScreen.click(board, "Serve")
            awaitStage(host, orderId, soup, "toProcess=COMPLETED")
            ComposeScreen.click(board, "Completed")
            awaitBoard(board, KdsStageTabType.COMPLETED, KdsPageMode.ORDER, "Chicken Noodle Soup")
            ComposeScreen.capture("kds-completed")

            // dish mode: the station stops merging the same dish (its settings), the board opens again on "Items"
            KdsStationSettingsStore.save(app, KdsStationSettingsStore.read(app).copy(mergeSameDishEnabled = false))
            ComposeScreen.click(board, "Items")
            val dishBoard = AppDriver.launch(AppDriver.launcherIntent(), millis = 10_000) as KdsActivity
            awaitBoard(dishBoard, KdsStageTabType.COMPLETED, KdsPageMode.DISH, "Chicken Noodle Soup")
            ComposeScreen.capture("kds-dish-completed")
            host.command("kds $orderId").forEach { println("host $it") }
        }
    }

    /** Waits until the host's kitchen fact for [itemId] shows [transition] (and the KDS's holds the same event). */
    private fun awaitStage(host: HostInstance, orderId: Long, itemId: Long, transition: String) {
        val shopId = ShopDataScope.requireCurrentShopId()
        var fact: KdsStateSnapshot? = null
        await(60_000, "$transition for $itemId on the KDS") {
            ComposeScreen.idle()
            fact = ActivatedDevice.drive(5_000) {
                KdsStateStore.loadForOrders(CoreDatabaseManager.getDatabase(), shopId, listOf(orderId))
            }.singleOrNull { it.rootItemId == itemId }?.takeIf { "${it.transition}".contains(transition) }
            fact != null
        }
        println("KDS fact ${fact!!.eventId} ${fact!!.transition}")
        await(60_000, "the bump ${fact!!.eventId} on the host") {
            host.command("kds $orderId").any { it.startsWith("kds $itemId ") && it.contains("event=${fact!!.eventId}") }
        }
    }

    /** Waits until the board shows [text] under the [stage] tab in [mode], its cards built from the current data. */
    private fun awaitBoard(board: KdsActivity, stage: KdsStageTabType, mode: KdsPageMode, text: String) {
        await(30_000, "$text under $stage in $mode") {
            ComposeScreen.idle()
            val state = board.uiState
            state.contentReady && state.actionRunning.not() && state.pageMode == mode &&
                state.stageTabs.single { it.selected }.type == stage && text in ComposeScreen.texts(board)
        }
        println("--- $stage $mode ---\n${ComposeScreen.screen(board)}")
    }

    private val heard = LinkedHashSet<String>()
    private val readyEngines = HashSet<TextToSpeech>()

    /** What the system TTS engine was given to speak; plays the engine starting up (Robolectric never calls it). */
    private fun heardVoice(): Set<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return heard
        if (readyEngines.add(tts)) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        heard += shadowOf(tts).spokenTextList
        return heard
    }

    private fun awaitSpoken(text: String) {
        await(90_000, "\"$text\" spoken") {
            ComposeScreen.idle()
            text in heardVoice()
        }
        println("spoken: $heard")
    }

    private fun await(millis: Long, what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!done()) {
            check(System.currentTimeMillis() < deadline) {
                "$what: not in $millis ms (runtime ${OrderSyncTaskService.currentLocalRuntimeState()})"
            }
            heardVoice()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }
}
