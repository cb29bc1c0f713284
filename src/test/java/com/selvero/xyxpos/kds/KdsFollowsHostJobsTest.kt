package com.selvero.xyxpos.kds

import android.os.Looper
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen
import com.selvero.xyxpos.testing.HostInstance
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import org.junit.Assert.assertEquals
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
 * Jobs 15 and 58 (issues 28, 34): two app instances on this machine, the shop's POS host in a child JVM
 * (HostInstance) and this sandbox as its kitchen display (KDS, SUB_DEVICE, XYXROBO0002), both on the same LAN
 * ports. The KDS finds the host, the order the host's cashier sends to the kitchen reaches the KDS's database and
 * board (kds://main, KdsActivity), and a dish bumped on the KDS travels back to the host's database.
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
        // one discovery port for the shop; a TCP port of each device's own (they share this machine's address)
        val broadcastPort = java.net.DatagramSocket(0).use { it.localPort }
        val host = HostInstance.start(broadcastPort to freeTcpPort())
        val lanPorts = broadcastPort to freeTcpPort()
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            val app = AppDriver.app
            TestDevice.prepare(app, KDS_SERIAL)
            ActivatedDevice.setUp(app, backend, SyncDeviceType.SUB_DEVICE, lanPorts = lanPorts)
            await(60_000, "the KDS follows the host") {
                OrderSyncTaskService.currentLocalRuntimeState()?.let { it.roleReady && it.isHost == false } == true
            }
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
            // the KDS keeps the host's order as its copy: its row, recorded under the host's revision (issue 34 item 2)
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

            // a bump: the soup advanced from its stage as the order card's operation does; the host's copy follows
            val soup = lines.first { it.name == "Chicken Noodle Soup" }
            val from = OrderGoodsKdsProcess.fromStorageValue(soup.kdsProcess)
            val bumped = ActivatedDevice.drive(60_000) {
                OrderUtil.advanceKdsItem(soup.id!!, false, soup.quantity!!.toInt(), from)
            }
            assertTrue("$bumped", bumped.success)
            val fact = ActivatedDevice.drive(5_000) { KdsStateStore.loadForOrders(db, shopId, listOf(orderId)) }
                .single { it.rootItemId == soup.id }
            println("KDS fact ${fact.eventId} ${fact.transition}")
            var hostLines = emptyList<String>()
            await(60_000, "the bump ${fact.eventId} on the host") {
                hostLines = host.command("kds $orderId")
                hostLines.any { it.contains("event=${fact.eventId}") }
            }
            hostLines.forEach { println("host $it") }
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
            check(System.currentTimeMillis() < deadline) {
                "$what: not in $millis ms (runtime ${OrderSyncTaskService.currentLocalRuntimeState()})"
            }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(200)
        }
    }
}
