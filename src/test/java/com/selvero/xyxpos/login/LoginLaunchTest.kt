package com.selvero.xyxpos.login

import android.content.Intent
import android.os.Looper
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.ad.boot.AdBootReceiver
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
 * The start behind the licence: a POS device left as a real activation leaves it (ActivatedDevice: binding,
 * purpose, cached status, token, and the shop's master data imported from the backend stand-in by the app's own
 * download) starts from the launcher with the backend not reachable. The launcher's online licence re-check
 * fails as a network failure, the app's offline rule lets the activated device on, and the staff login lists the
 * staff of the stand-in's data file that may log in on a POS. Job 12: booting a POS starts no ad display.
 * Job 2: a token renewal asks the licence call again, which the stand-in refuses, so no token comes back.
 *
 * One test per class: the app's singletons live as long as Robolectric's sandbox, so one application start per
 * sandbox is what a device has.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class LoginLaunchTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    @Test
    fun posDeviceBehindLicenceListsStaffOfTheStandInsShop() {
        val app = AppDriver.app
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(AppDriver.app)
            val activation = ActivatedDevice.setUp(AppDriver.app, backend, SyncDeviceType.POS, backendReachable = false)
            assertTrue(activation.importResults.toString(), activation.importResults.any { it.startsWith("employee: ok") })

            val activity = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            val texts = AppDriver.screenTexts(activity)
            assertEquals(texts.joinToString("\n"), LoginActivity::class.java, activity.javaClass)
            val onScreen = texts.joinToString("\n")
            val employees = backend.data().getJSONArray("employees").filterIsInstance<JSONObject>()
            // cashiers that are not locked and may use a POS are listed; a shop manager and a locked cashier are not
            val (listed, notListed) = employees.partition { it.loginOnPos() }
            assertTrue(listed.isNotEmpty())
            listed.forEach { assertTrue("${it.getString("name")} missing in\n$onScreen", onScreen.contains(it.getString("name"))) }
            notListed.forEach { assertFalse("${it.getString("name")} listed in\n$onScreen", onScreen.contains(it.getString("name"))) }
            assertFalse(backend.isReachable)

            // job 12: a POS device's boot starts no ad display
            val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
            assertTrue(shadowOf(app).getReceiversForIntent(boot).any { it is AdBootReceiver })
            app.sendBroadcast(boot)
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(shadowOf(app).nextStartedActivity)

            // job 2: renewing the device token asks the licence call again; the stand-in refuses it: no token
            backend.setReachable(true)
            val token = CoreAccessTokenStore.accessTokenState.value!!
            assertNull(ActivatedDevice.drive(30_000) { CoreNetwork.renewAccessToken(token) { false } })
            assertTrue(backend.requests().toString(), backend.requests().any {
                BackendStandIn.ACTIVATION_PATH in it && "number=${activation.sn}" in it
            })
        } finally {
            backend.stop()
        }
    }

    private fun JSONObject.loginOnPos(): Boolean {
        val role = getJSONObject("sysRole") ?: return false
        return getString("lockFlag") == "0" &&
            role.getString("roleCode") == "ROLE_CASHIER" &&
            role.getJSONArray("supportTerminals")?.contains("POS") == true
    }
}
