package com.selvero.xyxpos.testing

import android.content.Intent
import android.os.Looper
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.KdsStateStore
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.order.OrderCreateResult
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.core.data.staff.StaffLoginSessionRegistry
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommand
import com.selvero.xyxpos.core.diningqueue.DiningQueueCommandAction
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueRepository
import com.selvero.xyxpos.core.pickup.PickupCommand
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.pickup.PickupScreenConfig
import com.selvero.xyxpos.core.util.DeviceIdentifierUtils
import com.selvero.xyxpos.core.util.GenerateUtils
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.ordersystem.device.DeviceTypeUploadStore
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * A second app instance for runs of master/slave jobs: the shop's POS host in a child JVM (its own Robolectric
 * application, database and backend stand-in), started from a test whose own sandbox is the slave (KDS, waiter,
 * kiosk, signage).
 *
 *     val host = HostInstance.start(lanPorts)      // returns when the host is activated, logged in and a LAN master
 *     host.command("order A1 Chicken Noodle Soup=2;Iced Tea=1")   // the reply lines, e.g. ["orderId=…"]
 *     host.close()
 *
 * A slave test starts in one block, [follow]: it starts the host and this sandbox's backend stand-in, prepares and
 * activates the slave (its SN and device purpose) on the host's LAN discovery port and a TCP port of its own, waits
 * until the slave follows the host, runs the block with the host and the stand-in, then releases the sync engine,
 * stops the stand-in and closes the host:
 *
 *     HostInstance.follow(KDS_SERIAL, SyncDeviceType.SUB_DEVICE) { host, backend -> host.command("peers") }
 *
 * [lanPorts] are the UDP discovery and TCP ports of the device purpose (SyncLocalDeviceConfig): give the slave the
 * same discovery port and a TCP port of its own (ActivatedDevice.setUp lanPorts), as both listen on this machine's
 * addresses; a peer's TCP port travels in its discovery answer. The host is the device XYXROBO0001 (cashier POS, master of shop 1001)
 * behind the licence as ActivatedDevice leaves it, with Ana Putri logged in. Every line the child prints is echoed
 * with "[host] " in front. Commands (one line each; the reply ends with the line "END", an error with "ERROR …"):
 * - `order <desk>;<goods name>=<count>;…`  opens the desk and creates the order through OrderUtil as the cashier's
 *   order page does (order source CASHIER); replies `orderId=<id>`
 * - `items <orderId>`  the order's lines in the host's database: `item <id> <goodsId> <name> qty=<n> kds=<kdsProcess>`
 * - `kds <orderId>`  the kitchen state facts (KdsStateStore) the host holds for the order's dishes:
 *   `kds <rootItemId> v<version> event=<eventId> from=<sn> <transition>`
 * - `peers`  the devices the host's sync engine sends business data to: `peer <sn>`
 * - `devices`  the same devices by the names they announce: `device <sn> <displayName>`
 * - `runtime`  the host's sync runtime state
 * - `session`  the staff logged in on the host: `session <staffName> <sessionId>`, or nothing
 * - `sessions`  the host's staff session registry (its own and its devices' logins): `registry <sn> <staffName>`
 * - `online`  opens the host's backend stand-in (the host starts with it unreachable)
 * - `roles`  (backend reachable) the host downloads the shop's role menus again: `role <roleId> <permission count>`
 * - `paid <orderId>`  the customer pays the order's QR payment at the host's backend stand-in (payState PAY)
 * - `orders`  the orders in the host's database: `order <id> source=<orderSource> status=<orderStatus>`
 * - `screen <sn>`  (backend reachable from now on) assigns the signage <sn> as a pickup screen, shown and voiced, as
 *   the pickup page saves it
 * - `pickupcall <goods name>`  a takeaway order of the goods, whose number the cashier calls: `takeNo=<number>`
 * - `queuecall <sn>`  (backend reachable) assigns the signage <sn> as the dining-queue screen, starts the queue, issues a
 *   number to a party of 2 and calls it: `number=<number>`, `announcement=<text>`
 * - `queue`  the waiting numbers of the host's dining queue: `queue <number>`
 * - `queueconfig`  the host refreshes its dining-queue config from the backend, as its startup refresh does
 * - `typechanges`  the device type changes the host took from its devices and holds to report to the backend:
 *   `typechange <sn> <targetType>`
 * - `opened <text>`  starts the screen the host app opened (the next activity it started, within 60 s) and waits up to
 *   15 s for <text> on it: `opened <uri> <activity> newTask=<bool> clearTask=<bool>`, then `text <text>` for each text shown
 */
class HostInstance private constructor(private val process: Process) : AutoCloseable {
    private val replies = LinkedBlockingQueue<String>()

    init {
        Thread({
            BufferedReader(InputStreamReader(process.inputStream)).useLines { lines ->
                lines.forEach { line ->
                    println("[host] $line")
                    if (line.startsWith(REPLY)) replies.put(line.removePrefix(REPLY))
                }
            }
            replies.put("ERROR host exited")
        }, "host-instance-out").apply { isDaemon = true }.start()
    }

    /** Sends [line] to the host and returns its reply lines; fails on an error reply or after [millis]. */
    fun command(line: String, millis: Long = 120_000): List<String> {
        process.outputStream.apply { write("$line\n".toByteArray()); flush() }
        return awaitReply(millis, line)
    }

    private fun awaitReply(millis: Long, what: String): List<String> {
        val lines = ArrayList<String>()
        val deadline = System.currentTimeMillis() + millis
        while (true) {
            val next = replies.poll(200, TimeUnit.MILLISECONDS)
            if (next == null) {
                check(System.currentTimeMillis() < deadline) { "host gave no reply to '$what' in $millis ms" }
                if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
                continue
            }
            check(!next.startsWith("ERROR")) { "host: $next (on '$what')" }
            if (next == "END") return lines
            lines += next
        }
    }

    override fun close() {
        runCatching { process.outputStream.close() }
        if (!process.waitFor(20, TimeUnit.SECONDS)) process.destroyForcibly()
    }

    companion object {
        private const val REPLY = "HOST| "

        /** Starts the host JVM with the test class path and waits until it is ready. */
        fun start(lanPorts: Pair<Int, Int>, millis: Long = 300_000): HostInstance {
            val classPath = System.getProperty("surefire.test.class.path")
                ?: File("target/test-classpath.txt").takeIf(File::exists)
                    ?.let { "target/test-classes:target/classes:" + it.readText().trim() }
                ?: System.getProperty("java.class.path")
            val java = File(System.getProperty("java.home"), "bin/java").path
            val command = listOf(
                java, "-Xmx3g", "-XX:+UseParallelGC", "-Drobolectric.usePreinstrumentedJars=false",
                "-Dpos.out=${System.getProperty("pos.out") ?: "target"}",
                "-Dpos.host.lanPorts=${lanPorts.first},${lanPorts.second}",
            ) + listOfNotNull(
                System.getProperty(BackendStandIn.DATA_PROPERTY)?.let { "-D${BackendStandIn.DATA_PROPERTY}=$it" },
                System.getProperty("robolectric.logging")?.let { "-Drobolectric.logging=$it" },
            ) + listOf("-cp", classPath, HostInstance::class.java.name)
            val process = ProcessBuilder(command).redirectErrorStream(true).start()
            return HostInstance(process).also { it.awaitReply(millis, "start") }
        }

        /** Starts the host, activates this sandbox as the slave [serial] of [type], waits until it follows the host, runs [block]. */
        fun <T> follow(serial: String, type: SyncDeviceType, block: (host: HostInstance, backend: BackendStandIn) -> T): T {
            val broadcastPort = java.net.DatagramSocket(0).use { it.localPort }
            val host = start(broadcastPort to java.net.ServerSocket(0).use { it.localPort })
            val backend = BackendStandIn(StandIns.backendPort).start()
            try {
                TestDevice.prepare(AppDriver.app, serial)
                ActivatedDevice.setUp(AppDriver.app, backend, type,
                    lanPorts = broadcastPort to java.net.ServerSocket(0).use { it.localPort })
                val deadline = System.currentTimeMillis() + 60_000
                while (OrderSyncTaskService.currentLocalRuntimeState()?.let { it.roleReady && it.isHost == false } != true) {
                    check(System.currentTimeMillis() < deadline) { "$serial does not follow the host: ${OrderSyncTaskService.currentLocalRuntimeState()}" }
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(200)
                }
                return block(host, backend)
            } finally {
                OrderSyncTaskService.syncManager?.release()
                backend.stop()
                host.close()
            }
        }

        /** The child JVM: the host app in Robolectric, answering commands from stdin. */
        @JvmStatic
        fun main(args: Array<String>) {
            StandIns.configure()
            val result = JUnitCore().run(HostInstanceRun::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }

        internal fun reply(line: String) = println("$REPLY$line")
    }
}

/** The host side of [HostInstance], run by its main. */
@RunWith(RobolectricTestRunner::class)
class HostInstanceRun {
    @Test
    fun serve() {
        val ports = System.getProperty("pos.host.lanPorts").split(',').map(String::toInt)
        backend = BackendStandIn(StandIns.backendPort).start()
        try {
            val app = AppDriver.app
            TestDevice.prepare(app)
            ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, lanPorts = ports[0] to ports[1])
            ActivatedDevice.drive(30_000) { PosCounter.logIn(app, "Ana Putri") }
            HostInstance.reply("ready sn=${DeviceIdentifierUtils.cachedDeviceSn()}")
            HostInstance.reply("END")
            val input = LinkedBlockingQueue<String>()
            Thread({
                System.`in`.bufferedReader().useLines { lines -> lines.forEach(input::put) }
                input.put("quit")
            }, "host-instance-in").apply { isDaemon = true }.start()
            while (true) {
                val line = input.poll(10, TimeUnit.MILLISECONDS)
                if (line == null) {
                    shadowOf(Looper.getMainLooper()).idle()
                    continue
                }
                if (line == "quit") break
                try {
                    run(line).forEach(HostInstance::reply)
                    HostInstance.reply("END")
                } catch (error: Throwable) {
                    error.printStackTrace(System.out)
                    HostInstance.reply("ERROR $error")
                }
            }
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    private lateinit var backend: BackendStandIn

    private fun run(line: String): List<String> {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "")
        val db = CoreDatabaseManager.getDatabase()
        return when (verb) {
            "order" -> ActivatedDevice.drive(120_000) {
                val parts = rest.split(';').map(String::trim)
                val shopId = ShopDataScope.requireCurrentShopId()
                val desk = db.deskInfoDao().getAll(shopId).first { it.name == parts[0] }
                val goods = db.goodsInfoDao().getAll(shopId).associateBy { it.name }
                val lines = parts.drop(1).map {
                    PosCounter.orderLine(goods.getValue(it.substringBefore('=')), it.substringAfter('=').toInt())
                }
                OrderUtil.openDesk(deskId = desk.id, dinerNumber = 2)
                val orderId = GenerateUtils.generateOrderId(DeviceIdentifierUtils.cachedDeviceSn())
                val created = OrderUtil.createOrUpdateOrder(
                    deskId = desk.id,
                    tableName = desk.name,
                    items = lines,
                    orderId = orderId,
                    orderSource = "CASHIER",
                    remark = "",
                )
                listOf("orderId=$orderId", "result=$created")
            }
            "items" -> ActivatedDevice.drive(10_000) {
                db.orderGoodsItemDao().getByOrderId(rest.trim().toLong(), ShopDataScope.requireCurrentShopId()).map {
                    "item ${it.id} ${it.goodsId} ${it.name} qty=${it.quantity} kds=${it.kdsProcess}"
                }
            }
            "kds" -> ActivatedDevice.drive(10_000) {
                KdsStateStore.loadForOrders(db, ShopDataScope.requireCurrentShopId(), listOf(rest.trim().toLong())).map {
                    "kds ${it.rootItemId} v${it.version} event=${it.eventId} from=${it.sourceSn} ${it.transition}"
                }
            }
            "orders" -> ActivatedDevice.drive(10_000) {
                val statuses = com.selvero.xyxpos.core.data.order.OrderLifecycleStatus.entries.map { it.storageValue }
                db.orderInfoDao().getByStatuses(statuses, ShopDataScope.requireCurrentShopId())
                    .map { "order ${it.id} source=${it.orderSource} status=${it.orderStatus}" }
            }
            "online" -> {
                backend.setReachable(true)
                listOf("online")
            }
            "typechanges" -> ActivatedDevice.drive(10_000) {
                DeviceTypeUploadStore.read(AppDriver.app, ShopDataScope.captureToken()).records
                    .map { "typechange ${it.getString("sn")} ${it.getString("targetType")}" }
            }
            "paid" -> {
                backend.update("payRecords", "orderId", rest.trim(), "payState", "PAY")
                listOf("paid ${rest.trim()}")
            }
            "queue" -> ActivatedDevice.drive(10_000) {
                db.diningQueueDao().waitingNumbers(ShopDataScope.requireCurrentShopId()).map { "queue $it" }
            }
            "queueconfig" -> ActivatedDevice.drive(60_000) {
                val token = ShopDataScope.captureToken()
                listOf("${com.selvero.xyxpos.core.data.realdata.RealDataSyncRepository().syncDiningQueueConfiguration(token)}")
            }
            "peers" -> OrderSyncTaskService.syncManager?.getBusinessPeers().orEmpty().map { "peer ${it.profile.sn}" }
            "devices" -> OrderSyncTaskService.syncManager?.getBusinessPeers().orEmpty()
                .map { "device ${it.profile.sn} ${it.profile.displayName}" }
            "roles" -> ActivatedDevice.drive(60_000) {
                PosRolePermissionRepository.start()
                PosRolePermissionRepository.requestRefresh()
                while (PosRolePermissionRepository.peek().let { !it.rolesConfirmed || it.refreshing }) kotlinx.coroutines.delay(200)
                PosRolePermissionRepository.peek().roles.map { (id, codes) -> "role $id ${codes.size}" }
            }
            "opened" -> {
                val intent = requireNotNull(ComposeScreen.pendingStart(60_000)) { "the host opened no screen" }
                val shown = AppDriver.launch(intent, millis = 2_000)
                ComposeScreen.awaitText(shown, rest.trim(), 15_000)
                listOf("opened ${intent.data} ${shown.javaClass.simpleName} " +
                    "newTask=${intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0} " +
                    "clearTask=${intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0}") +
                    ComposeScreen.texts(shown).map { "text $it" }
            }
            "runtime" -> listOf("${OrderSyncTaskService.currentLocalRuntimeState()}")
            "session" -> ActivatedDevice.drive(10_000) { PosStaffSession.loadCurrentLoginSession() }
                ?.let { listOf("session ${it.staffName} ${it.sessionId}") }.orEmpty()
            "sessions" -> StaffLoginSessionRegistry.snapshot().map { "registry ${it.sn} ${it.staffName}" }
            "screen" -> ActivatedDevice.drive(60_000) {
                backend.setReachable(true)
                val sn = rest.trim()
                requireNotNull(PickupRuntime.saveScreens)(listOf(PickupScreenConfig(sn = sn, name = sn, enabled = true, voice = true)))
                listOf("saved $sn")
            }
            "pickupcall" -> ActivatedDevice.drive(120_000) {
                val goods = db.goodsInfoDao().getAll(ShopDataScope.requireCurrentShopId()).first { it.name == rest.trim() }
                val created = OrderUtil.createQuickOrder(listOf(PosCounter.orderLine(goods, 1)), orderSource = "CASHIER",
                    orderType = OrderType.TAKE_OUT, pendingPaymentSelected = true) as OrderCreateResult.Saved
                requireNotNull(PickupRuntime.reloadRules)()
                requireNotNull(PickupRuntime.submit)(PickupCommand(UUID.randomUUID().toString(), created.order.id!!))
                listOf("takeNo=${created.order.takeNo}")
            }
            "queuecall" -> ActivatedDevice.drive(120_000) {
                backend.setReachable(true)
                val token = ShopDataScope.captureToken()
                val sn = rest.trim()
                DiningQueueConfigManager.refresh(token)
                DiningQueueRepository.saveScreens(token, listOf(PickupScreenConfig(sn = sn, name = sn, enabled = true, voice = true))) {}
                val self = DeviceIdentifierUtils.cachedDeviceSn()
                DiningQueueRepository.execute(token, self, DiningQueueCommand(DiningQueueCommandAction.START))
                val ticket = requireNotNull(DiningQueueRepository.execute(token, self,
                    DiningQueueCommand(DiningQueueCommandAction.ISSUE, guests = 2, phone = "081277770001")).ticket)
                val called = DiningQueueRepository.execute(token, self, DiningQueueCommand(DiningQueueCommandAction.CALL, ticketId = ticket.id))
                listOf("number=${ticket.number}", "announcement=${called.announcementText}")
            }
            else -> error("unknown command $verb")
        }
    }
}
