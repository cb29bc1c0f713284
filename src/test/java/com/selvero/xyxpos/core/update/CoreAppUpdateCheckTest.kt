/*
 * Runs CoreAppUpdateEngine's manual check against a manifest published on a BackendStandIn. Each
 * case rewrites the manifest and turns the engine's callbacks into one outcome string. The backend
 * is a per-instance field on StandIns.backendPort, so the @BeforeClass configuration is already in
 * place when each instance starts it.
 */
package com.selvero.xyxpos.core.update

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.download.CoreDownloadManager
import com.selvero.xyxpos.testing.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.BackendStandIn
import java.net.URI

/** The update check reads the manifest the backend hosts and decides whether it offers a newer version. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreAppUpdateCheckTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun pointAtStandIns() {
            StandIns.configure()
        }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = BackendStandIn(StandIns.backendPort).start()

    @After
    fun stop() = backend.stop()

    /** Publishes a manifest entry and runs a manual check without installing; returns what the engine reported. */
    private fun checkAgainst(packageName: String, versionName: String, versionCode: Int): String {
        val manifest = """{"infoList":[{"packageName":"$packageName","versionName":"$versionName","versionCode":$versionCode}]}"""
        // Only the path of appUpdateManifestUrl("pos", "ID") is used, so the manifest is served on
        // the local backend whatever host the URL names.
        backend.publish(URI(appUpdateManifestUrl("pos", "ID")).path, manifest.toByteArray())
        // Only onLatest and onFailure change this value, so "newer" means the check finished
        // without either of them firing.
        var outcome = "newer"
        val started = CoreAppUpdateEngine.check(
            context = context, logicalAppId = "pos", country = "ID", manual = true, showPrompt = false,
            onChecking = {}, onLatest = { outcome = "latest" }, onFailure = { outcome = "failed: ${it.message}" },
            source = CoreAppUpdateSource(openResource = { CoreDownloadManager.open(it) }, scope = "test"),
            autoInstall = false, updateBackend = true
        )
        assertTrue(started)
        // Waits at most 10 s, idling the main looper every 20 ms. The check after the loop fails
        // the test if work is still in progress at the deadline.
        val deadline = System.currentTimeMillis() + 10_000
        // the engine reports on the main thread, so keep it running while waiting
        while (CoreAppUpdateEngine.workInProgress.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertFalse(CoreAppUpdateEngine.workInProgress.value)
        return outcome
    }

    @Test
    fun manifestWithTheInstalledVersionIsLatest() {
        // the manifest's 1.0.0 with code 1 is the installed version (versionName 1.0.0, versionCode 1)
        assertEquals("latest", checkAgainst(context.packageName, "1.0.0", 1))
    }

    @Test
    fun manifestWithAHigherVersionOffersTheUpdate() {
        // versionCode 2 is above the installed code 1, so neither onLatest nor onFailure fires.
        assertEquals("newer", checkAgainst(context.packageName, "1.0.1", 2))
    }

    @Test
    fun manifestWithoutThisAppFails() {
        // The manifest names only another package, so onFailure receives a message starting with
        // APP_UPDATE_MANIFEST_NO_PACKAGE. The request to the manifest path still happened.
        assertTrue(checkAgainst("com.other.app", "9.0.0", 9).startsWith("failed: APP_UPDATE_MANIFEST_NO_PACKAGE"))
        assertTrue(backend.requests().any { it.startsWith("GET /app-update/pos/ID/manifest.json") })
    }
}
