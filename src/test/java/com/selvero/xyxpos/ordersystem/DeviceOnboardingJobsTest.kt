package com.selvero.xyxpos.ordersystem

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.InitialDataImportStore
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.preference.CorePreferenceCache
import com.selvero.xyxpos.core.util.OrderUtil
import com.selvero.xyxpos.kds.KdsActivity
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import com.selvero.xyxpos.ordersystem.device.DeviceAssignmentActivity
import com.selvero.xyxpos.ordersystem.realdata.RunningJobScheduler
import com.selvero.xyxpos.ordersystem.ui.PermissionActivity
import com.selvero.xyxpos.router.JumpCenter
import com.selvero.xyxpos.router.RouterConfig
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.sync.storage.SyncLocalConfigStore
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.nodes
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.HostInstance
import com.selvero.xyxpos.testing.PosCounter
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn
import com.selvero.xyxpos.core.R as CoreR

/**
 * Jobs 16 and 18 on a fresh device, jobs 22, 21, 19 and 20 on devices of the shop behind the licence.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class DeviceOnboardingJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"
        private const val MANAGE_STORAGE_OP = "android:manage_external_storage"
        private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app
    private var fileSettings: ShadowActivity.IntentForResult? = null

    /**
     * Job 16: the launcher's permission page on a device where nothing is granted; the user first refuses the
     * location permission (the page stays, partly granted), then grants all, and allows all-files access on the
     * system page the app opens. Job 18: the app goes on to the activation page, whose licence call the backend
     * stand-in refuses; after the first-install language choice it shows the not-activated state and the SN, and stays.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job16"])
    fun job16_permissionPageGrantsAll_job18_activationRefused() {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            ShadowBuild.setSerial(TestDevice.SERIAL)
            // the device's shared storage, whose all-files access the page asks for
            ShadowEnvironment.addExternalDir("emulated/0")
            // the device's package table (all-files access is looked up by the app's uid), access not yet allowed
            shadowOf(app.packageManager).setPackagesForUid(app.applicationInfo.uid, app.packageName)
            val appOps = app.getSystemService(AppOpsManager::class.java)
            shadowOf(appOps).setMode(MANAGE_STORAGE_OP, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
            val page = AppDriver.launch(AppDriver.launcherIntent(), millis = 3_000)
            assertEquals(screen(page), PermissionActivity::class.java, page.javaClass)
            val requestAll = app.getString(CoreR.string.permission_request_all)
            click(page, requestAll)
            answerPermissions(page, deny = setOf(android.Manifest.permission.ACCESS_FINE_LOCATION))
            assertTrue(screen(page), awaitText(page, app.getString(CoreR.string.permission_partial_granted)))
            assertEquals(null, fileSettings)

            click(page, requestAll)
            answerPermissions(page)
            val settings = fileSettings!!
            // the system's dialogs and pages the page opened were played above
            while (shadowOf(app).nextStartedActivity != null) Unit
            shadowOf(appOps).setMode(MANAGE_STORAGE_OP, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED)
            shadowOf(page).receiveResult(settings.intent, Activity.RESULT_OK, null)

            var activation = AppDriver.follow(page, millis = 6_000)
            assertEquals(screen(activation), ActivationActivity::class.java, activation.javaClass)
            if (AppDriver.screenTexts(activation).any { it.trim() == "English" }) {
                assertTrue(AppDriver.tap("English"))
                activation = AppDriver.follow(activation, millis = 6_000)
            }
            // the not-activated state: its status and what to do, and no way on
            assertTrue(screen(activation), awaitText(activation, app.getString(CoreR.string.activation_status_inactive)))
            assertTrue(screen(activation), app.getString(CoreR.string.activation_inactive_instruction) in texts(activation))
            assertEquals(ActivationActivity::class.java, AppDriver.follow(activation, millis = 3_000).javaClass)
            assertTrue(screen(activation), texts(activation).any { TestDevice.SERIAL in it.replace(" ", "") })
            assertTrue(backend.requests().any { BackendStandIn.ACTIVATION_PATH in it && TestDevice.SERIAL in it })
            assertFalse(CorePreferenceCache.getCachedActivationActive(app))
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    /**
     * Job 22: a waiter of the shop (XYXROBO0005, behind the licence) opens the device setup page, whose LAN scan
     * finds the POS host (HostInstance, XYXROBO0001) on the same discovery port. Job 21: it is made the kitchen
     * display with a new name; a broadcast port out of range is refused, the right one is saved, and the next
     * start routes the device to the kitchen display's home.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job21"])
    fun job22_setupPageFindsTheHost_job21_savesKitchenPurpose() = HostInstance.follow("XYXROBO0005", SyncDeviceType.WAITER) { _, _ ->
        val broadcastPort = SyncLocalConfigStore(app).load("").lanBroadcastPort
        val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
        assertEquals(screen(login), LoginActivity::class.java, login.javaClass)

        JumpCenter.dispatch(login, RouterConfig.deviceAssignmentActivityUri())
        val setup = followTo(login, DeviceAssignmentActivity::class.java, RouterConfig.deviceAssignmentActivityUri())
        awaitTrue("the host in the scan\n${screen(setup)}", 30_000) { texts(setup).any { "(XYXROBO0001)" in it } }

        click(setup, app.getString(R.string.app_kitchen_terminal))
        setFields(setup, "Kitchen Two", "0")
        click(setup, app.getString(R.string.app_activate))
        assertEquals(app.getString(R.string.app_please_enter_a_valid_broadcast_port), ShadowToast.getTextOfLatestToast())
        setFields(setup, "Kitchen Two", "$broadcastPort")
        click(setup, app.getString(R.string.app_activate))
        val store = SyncLocalConfigStore(app)
        awaitTrue("the kitchen purpose saved\n${screen(setup)}", 30_000) {
            store.load("").let { it.deviceType == SyncDeviceType.SUB_DEVICE && it.displayName == "Kitchen Two" }
        }
        assertEquals(broadcastPort, store.load("").lanBroadcastPort)
        // the page's own work after the save (the LAN rebuild, the data from the host) ends first
        AppDriver.follow(setup, millis = 5_000)

        // the next start routes the device by its saved purpose to the kitchen display's home
        val home = AppDriver.launch(AppDriver.launcherIntent(), millis = 20_000)
        assertEquals(screen(home), KdsActivity::class.java, home.javaClass)
    }

    /**
     * Jobs 19 and 20 on a waiter of the shop (XYXROBO0005, behind the licence) following the POS host: the purpose
     * page the activation page opens for its setup (explicit intent, extra_auto_dispatch_after_apply) confirms the
     * waiter purpose and hands on to the activation page (EXTRA_SKIP_ACTIVATION_CHECK_AFTER_ASSIGNMENT), whose
     * dispatchToNextPageOnce begins the initial import (InitialDataImportStore.begin), restores the committed LAN
     * config, decides RESTORE_FROM_MASTER on the host it finds and copies the host's database; the pending mark is
     * cleared and the waiter's staff login opens with the staff from the host (the waiter's own backend download is
     * refused: BACKEND_REQUIRES_MASTER). While the host still serves a copy the waiter's LAN engine asked for itself
     * (the host serves one transfer per device; the page's restore does not join a running copy and gives up after
     * three tries in 1.5 s), the page shows Recovery failed; the user retries (the licence check fails offline) and
     * continues, as the page offers.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job20"])
    fun job19_20_waiterPurposeThenImportFromTheHost() = HostInstance.follow("XYXROBO0005", SyncDeviceType.WAITER) { _, _ ->
        val token = ShopDataScope.captureToken()
        val failed = app.getString(CoreR.string.activation_recovery_failed_title)
        val retry = app.getString(CoreR.string.activation_retry)
        val proceed = app.getString(CoreR.string.activation_continue)
        val purpose = AppDriver.launch(Intent(app, DeviceAssignmentActivity::class.java).putExtra("extra_auto_dispatch_after_apply", true), millis = 2_000)
        assertTrue(screen(purpose), awaitText(purpose, app.getString(R.string.device_purpose_waiter)))
        click(purpose, app.getString(R.string.device_purpose_waiter))
        click(purpose, app.getString(R.string.device_purpose_confirm))
        val pages = mutableListOf<String>()
        var page = AppDriver.follow(purpose, millis = 1_000) { pages += it.javaClass.simpleName }
        val deadline = System.currentTimeMillis() + 150_000
        while (page !is LoginActivity) {
            assertTrue("no staff login: $pages\n${screen(page)}", System.currentTimeMillis() < deadline)
            if (page is ActivationActivity) {
                val shown = texts(page)
                if (failed in shown && retry in shown) println("RECOVERY FAILED, retrying\n${screen(page)}").also { click(page, retry) }
                else if (proceed in shown) println("CONTINUE\n${screen(page)}").also { click(page, proceed) }
            }
            page = AppDriver.follow(page, millis = 1_000) { pages += it.javaClass.simpleName }
        }
        assertEquals(listOf("DeviceAssignmentActivity", "ActivationActivity"), pages)
        val decided = ShadowLog.getLogsForTag("ActivationActivity").map { it.msg }
        assertTrue(decided.toString(), "business recovery decision action=RESTORE_FROM_MASTER master=XYXROBO0001" in decided)
        assertFalse(InitialDataImportStore.pending(app, token.shopId))
        assertTrue(screen(page), awaitText(page, "Budi Santoso", millis = 45_000))
    }

    /**
     * Job 20 on the shop's POS host (XYXROBO0001, behind the licence) whose initial import was cut off while Ana
     * Putri had a table in use: the next start goes back to the activation page, which keeps the host's own data (USE_LOCAL_DATA)
     * and, the device being the LAN master, downloads the shop's master data (startActivationRealDataSync →
     * RealDataSyncService, run as the system would: RunningJobScheduler; the tasks its startup download already
     * fetched count as done). The backend can't be reached at first (the licence re-check at the start fails
     * offline): when a task is still to fetch, the sync fails and the page offers Skip and Start sync; once the
     * backend answers, Start sync downloads the tasks. The page shows the progress and the staff login opens.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job20host"], shadows = [RunningJobScheduler::class])
    fun job20_hostImportsFromTheBackend() {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            ActivatedDevice.setUp(app, backend, SyncDeviceType.POS)
            val token = ShopDataScope.captureToken()
            ActivatedDevice.drive(30_000) {
                PosCounter.logIn(app, "Ana Putri")
                val desk = CoreDatabaseManager.getDatabase().deskInfoDao().getAll(token.shopId).first { it.name == "A1" }
                OrderUtil.openDesk(deskId = desk.id, dinerNumber = 2)
                InitialDataImportStore.begin(app, token.shopId) { ShopDataScope.requireUnchanged(token) }
            }
            val start = app.getString(CoreR.string.activation_sync_start)
            val failed = app.getString(CoreR.string.activation_sync_failed_title)
            val shown = LinkedHashSet<String>()
            var before = -1
            var page = AppDriver.launch(AppDriver.launcherIntent(), millis = 1_000)
            val deadline = System.currentTimeMillis() + 120_000
            while (page !is LoginActivity) {
                assertTrue("no staff login: $shown\n${screen(page)}", System.currentTimeMillis() < deadline)
                if (page is ActivationActivity) {
                    val texts = texts(page)
                    shown += texts
                    if (before < 0 && failed in texts && start in texts) {
                        println("SYNC FAILED\n" + screen(page))
                        assertTrue(screen(page), app.getString(CoreR.string.activation_sync_skip) in texts)
                        before = backend.requests().size
                        backend.setReachable(true)
                        click(page, start)
                    }
                }
                page = AppDriver.follow(page, millis = 300)
            }
            backend.setReachable(false)
            println("SYNC PAGE\n" + shown.joinToString("\n"))
            val log = ShadowLog.getLogsForTag("ActivationActivity").map { it.msg }
            log.forEach { println("LOG $it") }
            assertTrue(log.toString(), "business recovery decision action=USE_LOCAL_DATA master=null" in log)
            assertTrue(log.toString(), "start activation real data sync flow deviceType=POS" in log)
            assertTrue(log.toString(), "open home by deviceType=POS" in log)
            // the app's own startup download may already have fetched every task (then nothing is left to fetch)
            if (before >= 0) {
                val downloads = backend.requests().drop(before)
                assertTrue(downloads.toString(), downloads.any { it.startsWith("GET /business/rest/app/data/getTypeInfoVO") })
            }
            assertFalse(InitialDataImportStore.pending(app, token.shopId))
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    /**
     * Plays the system for what the page starts: answers each permission dialog (grants all but [deny]) with the
     * result Android hands back, and keeps the all-files access page if the page opens it.
     */
    private fun answerPermissions(page: Activity, deny: Set<String> = emptySet()) {
        while (true) {
            idle(3)
            val started = shadowOf(page).nextStartedActivityForResult ?: return
            if (started.intent.action == Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION) fileSettings = started
            if (started.intent.action != REQUEST_PERMISSIONS) continue
            val asked = started.intent.getStringArrayExtra(PERMISSION_NAMES)!!
            shadowOf(app).grantPermissions(*asked.filter { it !in deny }.toTypedArray())
            val results = asked.map { if (it in deny) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }
            shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK,
                Intent().putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, results.toIntArray()))
        }
    }

    /** Types [values] into the page's text fields, in their order. */
    private fun setFields(activity: Activity, vararg values: String) {
        val fields = nodes(activity).filter { it.config.contains(SemanticsActions.SetText) }
        values.forEachIndexed { i, value ->
            assertTrue(fields[i].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)))
        }
        idle(2)
    }

    private fun awaitTrue(what: String, millis: Long, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!check()) {
            assertTrue("$what: not within $millis ms", System.currentTimeMillis() < deadline)
            idle()
        }
    }
}
