package com.selvero.xyxpos.ad

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.selvero.xyxpos.ad.data.AdStorage
import com.selvero.xyxpos.ad.ui.AdMainActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.HostInstance
import java.net.DatagramSocket
import java.net.ServerSocket
import java.util.Locale
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.capture
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.nodes
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import standin.backend.BackendStandIn

/**
 * Jobs 64–65 on a signage device (AD_DISPLAY) behind the licence: the launcher routes it to
 * ad://main:8686/main (AdMainActivity), which plays the shop's ad plan for this device as the app's import read it
 * from the backend stand-in (GET /organize/rest/shopInfo/ad/getAdInfoVO, two images); then the storage hot zone imports the ads of a folder standing for a USB stick
 * (Advertisements/ + adConfig.txt): the two images in the order the config gives, a stray text file left out.
 * Job 12: after a boot the boot receiver starts the ad display.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class AdSignageJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"
        private const val AD_SERIAL = "XYXROBO0003"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app

    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job64"])
    fun job64_playsBackendPlaylist_job65_importsUsbFolder() {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            val materials = backend.data().getJSONObject("ads").getJSONArray("adMaterials")
            val online = (0 until materials.size).map { materials.getJSONObject(it) }

            TestDevice.prepare(app)
            // the device's shared storage volume (Robolectric's device has none)
            ShadowEnvironment.addExternalDir("sdcard")
            ActivatedDevice.setUp(app, backend, SyncDeviceType.AD_DISPLAY, backendReachable = false)
            val ad = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(ad), AdMainActivity::class.java, ad.javaClass)
            assertEquals(Uri.parse("ad://main:8686/main"), ad.intent.data)
            ad as AdMainActivity
            assertTrue(backend.requests().any { it.startsWith("GET /organize/rest/shopInfo/ad/getAdInfoVO?") })

            // job 64: the plan's two images, in the plan's order
            val names = online.sortedBy { it.getIntValue("sortOrder") }.map { it.getString("name") }
            awaitTrue("playlist", 30_000) { ad.uiState.items.map { it.name } == names }

            // job 65: a USB stick with Advertisements/ (two images, a stray note) and adConfig.txt
            val root = File(app.getExternalFilesDirs(null).first().path.substringBefore("/Android/"))
            val stick = File(root, "USB_DISK/${AdStorage.AD_DIR_NAME}").apply { mkdirs() }
            File(stick, "a-coffee.png").writeBytes(png(Color.BLUE))
            File(stick, "b-dessert.png").writeBytes(png(Color.GREEN))
            File(stick, "notes.txt").writeText("not an ad")
            File(stick, AdStorage.CONFIG_FILE_NAME).writeText(
                """{"mode":"online","schedules":[{"startTime":"00:00","endTime":"24:00","files":[""" +
                    """{"name":"b-dessert.png","duration":4,"sort":1},{"name":"a-coffee.png","duration":6,"sort":2}]}]}"""
            )
            assertEquals(listOf(stick.path), AdStorage.mountedUsbAdvertisementDirs(app).map { it.path })
            println("usb stick: $stick")

            val storageZone = nodes(ad).filter {
                SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config
            }.minBy { it.boundsInRoot.left + it.boundsInRoot.top }
            assertTrue(storageZone.config[SemanticsActions.OnClick].action!!())
            val done = app.getString(R.string.ad_advertising_file_synchronization_completed)
            assertTrue(screen(ad), awaitText(ad, done, millis = 20_000))
            assertTrue(screen(ad), app.getString(R.string.ad_total_files_new_updated_format, "2", 2) in
                com.selvero.xyxpos.testing.ComposeScreen.texts(ad))
            capture("job65-usb-import")
            assertEquals(setOf("a-coffee.png", "b-dessert.png"),
                AdStorage.localAdDir().list()!!.filter { it.endsWith(".png") }.toSet())
            assertFalse(File(AdStorage.localAdDir(), "notes.txt").exists())

            // the playlist: the backend's plan, then the stick's images (played from the device's copies) as the config orders them
            awaitTrue("playlist after import", 30_000) {
                val items = ad.uiState.items
                items.map { it.name } == names + listOf("b-dessert.png", "a-coffee.png") &&
                    items.drop(2).all { File(it.uri).parentFile == AdStorage.localAdDir() }
            }
            assertEquals(listOf(4, 6), ad.uiState.items.drop(2).map { it.durationSeconds })
            println("playlist: ${ad.uiState.items}")

            // job 12: the device boots again; the boot receiver starts the ad display of its saved purpose
            app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_LOCKED_BOOT_COMPLETED))
            val started = com.selvero.xyxpos.testing.ComposeScreen.pendingStart(5_000)
            assertEquals(AdMainActivity::class.java.name, started?.component?.className)
        } catch (failure: Throwable) {
            ShadowLog.getLogs().filter { "Ad" in it.tag || "Download" in it.tag || "Refresh" in it.tag }
                .forEach { println("${it.tag}: ${it.msg} ${it.throwable?.stackTraceToString()?.take(1500) ?: ""}") }
            println("backend requests: ${backend.requests()}")
            throw failure
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    /**
     * Job 66 (with job 6): the customer call board. The shop's POS host (HostInstance, XYXROBO0001) and this signage
     * (XYXROBO0003) share the LAN; the host assigns the signage as its pickup screen, and the number the cashier calls
     * for a takeaway order shows on the signage's board and is announced through the system TTS (Azure is not reachable).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job66"])
    fun job66_hostCallsReachTheCallBoard() {
        // the device's offline English voice
        ShadowTextToSpeech.addVoice(Voice("en-us-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        HostInstance.follow(AD_SERIAL, SyncDeviceType.AD_DISPLAY) { host, _ -> try {
            val ad = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(ad), AdMainActivity::class.java, ad.javaClass)
            awaitTrue("the host sends to the signage", 60_000) { "peer $AD_SERIAL" in host.command("peers") }

            // pickup: the signage takes its screen assignment from the host, then hears the called number
            host.command("screen $AD_SERIAL")
            awaitTrue("pickup screen", 60_000) { PickupRuntime.localScreen.value?.config?.enabled == true }
            val takeNo = host.command("pickupcall Iced Tea").single().substringAfter('=')
            awaitTrue("pickup call spoken", 30_000) { spoken().any { takeNo in it } }
            assertTrue(screen(ad), awaitText(ad, takeNo, millis = 15_000))
            capture("job66-pickup-call")

            // dining queue: the host makes the signage its queue screen, issues a number and calls it
            val queue = host.command("queuecall $AD_SERIAL").associate { it.substringBefore('=') to it.substringAfter('=') }
            val number = queue.getValue("number")
            awaitTrue("queue board", 60_000) { (ad as AdMainActivity).diningQueue?.called?.any { it.number == number } == true }
            awaitTrue("queue call spoken", 30_000) { spoken().any { number in it } }
            assertTrue(screen(ad), awaitText(ad, number, millis = 15_000))
            capture("job66-queue-call")
            println("spoken: ${spoken()}")
        } catch (failure: Throwable) {
            ShadowLog.getLogs().filter { "Pickup" in it.tag || "Speech" in it.tag || "Dining" in it.tag }
                .forEach { println("${it.tag}: ${it.msg} ${it.throwable?.stackTraceToString()?.take(1500) ?: ""}") }
            throw failure
        } }
    }

    /** What the system TTS engine was given; its connection reports ready as Android's does. */
    private fun spoken(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        shadowOf(tts).onInitListener?.onInit(TextToSpeech.SUCCESS)
        return shadowOf(tts).spokenTextList
    }

    private fun png(color: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun awaitTrue(what: String, millis: Long, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + millis
        while (!check()) {
            assertTrue("$what: not within $millis ms", System.currentTimeMillis() < deadline)
            idle()
        }
    }
}
