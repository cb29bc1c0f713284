package com.selvero.xyxpos.ordersystem.realdata

import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.network.BackendMqttTopics
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.ui.PermissionActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import java.io.File
import java.net.Socket
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowLog
import standin.backend.BackendStandIn

/**
 * Job 7: the backend push listener over MQTT to a real broker (Debian's mosquitto on 127.0.0.1, with the
 * user and password the address setting names). A host POS started behind the licence connects from
 * PosApplication (DeliveryMqttRefreshService → RealDataMqttRefreshService, BackendPushRolePolicy) and subscribes to
 * its shop's topics; a DATA message for another shop is completed unhandled, the shop's own goods message makes the
 * app download the goods from the backend stand-in again (RealDataPushDataService) and its stale goods row is
 * written back from the backend's data.
 * Job 11: the DMS content provider answers the device registration and the push connection state.
 * Job 5: a device the backend no longer activates leaves for the activation screen.
 * Jobs 8 and 10: the master-data download on a network reconnect, and the receipt-logo download it leads to.
 */
@RunWith(RobolectricTestRunner::class)
class BackendPushJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"
        private const val DMS = "content://com.selvero.xyxpos.ordersystem.dms.provider"
        private var broker: Process? = null

        /** Debian's mosquitto on the port the setting names, refusing clients without its user and password. */
        @JvmStatic
        @BeforeClass
        fun startBroker() {
            val port = StandIns.mqttPort
            val env = JSON.parseObject(System.getProperty("com.selvero.xyxpos.env"))
            val dir = Files.createTempDirectory("mqtt").toFile()
            val passwd = File(dir, "passwd").apply { createNewFile() }
            val made = ProcessBuilder("mosquitto_passwd", "-b", passwd.path, env.getString("mqttUsername"),
                env.getString("mqttPassword")).inheritIO().start().waitFor()
            check(made == 0) { "mosquitto_passwd failed" }
            // started as root, the broker reads its files as the mosquitto user
            dir.setExecutable(true, false)
            listOf(dir, passwd).forEach { it.setReadable(true, false) }
            val conf = File(dir, "mosquitto.conf")
            conf.writeText("listener $port 127.0.0.1\nallow_anonymous false\npassword_file ${passwd.path}\n")
            val bin = listOf("/usr/sbin/mosquitto", "/usr/local/sbin/mosquitto").firstOrNull { File(it).canExecute() }
                ?: "mosquitto"
            broker = ProcessBuilder(bin, "-c", conf.path).redirectErrorStream(true)
                .redirectOutput(File(dir, "broker.log")).start()
            val deadline = System.currentTimeMillis() + 10_000
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < deadline && broker!!.isAlive) { File(dir, "broker.log").readText() }
                Thread.sleep(50)
            }
        }

        @JvmStatic
        @AfterClass
        fun stopBroker() {
            broker?.destroy()
        }
    }

    private val app get() = AppDriver.app

    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job7"], shadows = [RunningJobScheduler::class])
    fun job7_goodsPushOverMqttRefreshesMasterData_job11_dmsProviderQueries() {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            val activation = ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, backendReachable = false)
            bindableService(RealDataMqttRefreshService::class.java)
            val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(login), LoginActivity::class.java, login.javaClass)
            backend.setReachable(true)

            // the app's listener connects to the broker and subscribes
            awaitTrue("mqtt connected", 60_000) { CoreServerPushConnectionMonitor.state.value.mqttConnected }
            assertEquals(listOf("1"), query("catering_connection").map { it.first() })
            assertEquals(listOf(listOf(activation.deviceId.toString(), activation.sn)), query("device_registration"))

            // the local goods row is stale; the backend's goods list still has the goods as the stand-in holds it
            val goods = backend.data().getJSONObject("goodsInfo").getJSONArray("goodsInfoList").getJSONObject(1)
            val goodsId = goods.getLongValue("id")
            runBlocking(Dispatchers.IO) {
                val dao = CoreDatabaseManager.database.goodsInfoDao()
                dao.update(dao.getById(goodsId)!!.copy(name = "stale name"))
            }
            val before = goodsRequests(backend)

            // a message for another shop (completed unhandled), then the shop's own goods refresh
            publish(BackendMqttTopics.pad(activation.shopId), pushMessage("B-other", activation.shopId + 1))
            publish(BackendMqttTopics.pad(activation.shopId), pushMessage("B-goods", activation.shopId))
            awaitTrue("goods row refreshed", 60_000) { goodsName(goodsId) == goods.getString("name") }
            idle(10)
            println("backend requests: ${backend.requests()}")
            assertEquals(backend.requests().toString(), before + 1, goodsRequests(backend))
        } catch (failure: Throwable) {
            ShadowLog.getLogs().filter { "Mqtt" in it.tag || "Push" in it.tag }
                .forEach { println("${it.tag}: ${it.msg} ${it.throwable ?: ""}") }
            throw failure
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    /**
     * Job 5: the blocked-device exit. The launcher lets the activated device go on offline; by the time the data
     * channel re-checks the licence in the background the backend answers and refuses it, so the app stops the
     * push listener, clears the cached activation and returns to the activation screen.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job5"])
    fun job5_deviceTheBackendRefusesLeavesForActivation() {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, backendReachable = false)
            assertTrue(CorePreferenceCache.getCachedActivationActive(app))
            val shown = AppDriver.launch(AppDriver.launcherIntent(), millis = 15_000) { left ->
                if (left is PermissionActivity) backend.setReachable(true)
            }
            println("backend requests: ${backend.requests()}")
            assertEquals(screen(shown), ActivationActivity::class.java, shown.javaClass)
            assertFalse(CorePreferenceCache.getCachedActivationActive(app))
            assertTrue(backend.requests().any { BackendStandIn.ACTIVATION_PATH in it })
            assertFalse(CoreServerPushConnectionMonitor.state.value.mqttConnected)
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    /**
     * Job 8: the master-data download service (RealDataSyncService, its job played as the system does).
     * The host POS started offline; the backend then answers again (restarted with the shop's receipt header changed:
     * a logo on its file host) and the device's network drops and comes back, which the app's network recovery
     * answers with a master-data download; the download writes the new header into shop_payee_bill.
     * Job 10: that change queues the receipt-logo download (ShopPayeeBillLogoDownloadService), which keeps the
     * backend's image in the shop's logo folder.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job8"], shadows = [RunningJobScheduler::class])
    fun job8_masterDataDownloadOnReconnect_job10_receiptLogoDownloaded() {
        var backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            val activation = ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, backendReachable = false)
            val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(login), LoginActivity::class.java, login.javaClass)

            // meanwhile the shop's receipt header gained a logo at the backend, kept on its file host
            val logoUrl = "http://127.0.0.1:${StandIns.backendPort}/files/shop/bill-logo.png"
            val shopData = JSON.parseObject(standInFile("shop-data.json").readText())
            shopData.getJSONObject("data").getJSONObject("shopInfoVO").put("shopPayeeBill", JSONObject(true).apply {
                put("id", 951)
                put("logo", logoUrl)
                put("billName", "Harbour Noodle House")
                put("deptId", activation.shopId)
            })
            val changed = File.createTempFile("shop-data", ".json").apply { writeText(shopData.toJSONString()) }
            backend.stop()
            backend = BackendStandIn(StandIns.backendPort, changed).start()
            val logo = standInFile("bill-logo.png").readBytes()
            backend.publish("/files/shop/bill-logo.png", logo)
            TestDevice.reconnectNetwork(app)

            awaitTrue("payee bill row ${backend.requests()}", 60_000) { payeeBillLogo(activation.shopId) == logoUrl }
            val folder = File(app.filesDir, "shop_payee_bill_logo/${activation.shopId}")
            awaitTrue("logo file ${backend.requests()}", 60_000) {
                folder.listFiles { f -> f.name.endsWith(".img") }.orEmpty().isNotEmpty()
            }
            val kept = folder.listFiles { f -> f.name.endsWith(".img") }!!.single()
            assertTrue(logo.contentEquals(kept.readBytes()))
            assertTrue(backend.requests().toString(), backend.requests().any { it == "GET /files/shop/bill-logo.png" })
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    /** A file of the backend stand-in (stubs/standin/backend), looked up from the working directory upwards. */
    private fun standInFile(name: String): File = generateSequence(File("").absoluteFile) { it.parentFile }
        .map { File(it, "stubs/standin/backend/$name") }.first { it.isFile }

    private fun payeeBillLogo(shopId: Long): String? = runBlocking(Dispatchers.IO) {
        CoreDatabaseManager.database.shopPayeeBillDao().getAll(shopId).firstOrNull()?.logo
    }

    /** What Android does on bindService: creates the service and hands its onBind binder to the caller. */
    private fun bindableService(type: Class<out Service>) {
        val service = Robolectric.buildService(type).create().get()
        val component = ComponentName(app, type)
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(Intent().setComponent(component)))
    }

    private fun pushMessage(batchNo: String, shopId: Long) = JSONObject(true).apply {
        put("type", "DATA")
        put("action", "UPDATE")
        put("target", "goods")
        put("api", "/rest/app/data/getGoodsInfoVO")
        put("batchNo", batchNo)
        put("env", "PROD")
        put("createTime", System.currentTimeMillis())
        put("shopId", shopId)
    }.toJSONString()

    /** Publishes as the backend does, with the broker's user and password. */
    private fun publish(topic: String, payload: String) {
        val env = JSON.parseObject(System.getProperty("com.selvero.xyxpos.env"))
        val client = MqttClient(env.getString("mqttUrl"), "backend-test", MemoryPersistence())
        client.connect(MqttConnectOptions().apply {
            isCleanSession = true
            userName = env.getString("mqttUsername")
            password = env.getString("mqttPassword").toCharArray()
        })
        client.publish(topic, payload.toByteArray(), 1, false)
        client.disconnect()
        client.close()
    }

    private fun goodsRequests(backend: BackendStandIn) =
        backend.requests().count { it.startsWith("GET /business/rest/app/data/getGoodsInfoVO") }

    private fun goodsName(goodsId: Long): String? = runBlocking(Dispatchers.IO) {
        CoreDatabaseManager.database.goodsInfoDao().getById(goodsId)?.name
    }

    /** Every row of the DMS provider's [path] query, through the app's ContentProvider. */
    private fun query(path: String): List<List<String?>> =
        app.contentResolver.query(Uri.parse("$DMS/$path"), null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
        }

    private fun awaitTrue(what: String, millis: Long, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!check()) {
            assertTrue("$what: not within $millis ms", System.currentTimeMillis() < deadline)
            idle()
            Thread.sleep(20)
        }
    }
}

/**
 * What Android's JobScheduler does with work enqueued for a JobIntentService (the app's CoreJobIntentService
 * jobs): creates the service and hands it the work, off the main thread. Robolectric's scheduler only keeps the job.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class RunningJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(job.service.className) as Class<Service>
        val onHandleWork = generateSequence<Class<*>>(type) { it.superclass }
            .firstNotNullOf { c -> c.declaredMethods.firstOrNull { it.name == "onHandleWork" && !it.isBridge } }
            .apply { isAccessible = true }
        Handler(Looper.getMainLooper()).post {
            val service = Robolectric.buildService(type).create().get()
            Thread { onHandleWork.invoke(service, work.intent) }.start()
        }
        return JobScheduler.RESULT_SUCCESS
    }
}
