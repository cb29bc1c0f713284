/*
 * Checks, in Robolectric with a bare Application, that each URI RouterConfig builds resolves
 * through the package manager to the expected activity class. The test maps each URI to a fully
 * qualified class name, and resolve turns each URI into a VIEW intent and reads back the name of
 * the matched activity. Two different routes, the start-order and unsettled-order ones, resolve to
 * the same StartOrderActivity.
 */
package com.selvero.xyxpos.router

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Every route that RouterConfig builds reaches its activity through the manifest's intent filters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RouterConfigRoutesTest {

    /**
     * Returns null when no activity in the package matches, so a missing intent filter fails the
     * assertion instead of throwing.
     */
    private fun resolve(uri: Uri): String? {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Adds the default category that implicit activity starts carry, and setPackage limits
        // matching to this app's own manifest.
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_DEFAULT).setPackage(context.packageName)
        return context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
    }

    @Test
    fun eachRouteResolvesToItsActivity() {
        // Keyed by URI, so two routes building the same URI would collapse into one entry and one
        // check would silently disappear. settingsHomeActivityUri is called only with
        // isSelfService = true, so only the self-service settings route is checked.
        val expected = mapOf(
            RouterConfig.loginActivityUri() to "com.selvero.xyxpos.login.LoginActivity",
            RouterConfig.activationActivityUri() to "com.selvero.xyxpos.ordersystem.activation.ActivationActivity",
            RouterConfig.deviceAssignmentActivityUri() to "com.selvero.xyxpos.ordersystem.device.DeviceAssignmentActivity",
            RouterConfig.menuActivityUri() to "com.selvero.xyxpos.pos.MenuActivity",
            RouterConfig.tableOrderActivityUri() to "com.selvero.xyxpos.pos.table.TableOrderActivity",
            RouterConfig.startOrderActivityUri() to "com.selvero.xyxpos.pos.startorder.StartOrderActivity",
            RouterConfig.unsettledOrderListActivityUri() to "com.selvero.xyxpos.pos.startorder.StartOrderActivity",
            RouterConfig.goodsActivityUri() to "com.selvero.xyxpos.pos.goods.GoodsManageActivity",
            RouterConfig.memberActivityUri() to "com.selvero.xyxpos.pos.member.MemberCenterActivity",
            RouterConfig.handoverActivityUri() to "com.selvero.xyxpos.pos.handover.ShiftHandoverActivity",
            RouterConfig.printerActivityUri() to "com.selvero.xyxpos.setting.SettingActivity",
            RouterConfig.diningQueueTerminalActivityUri() to "com.selvero.xyxpos.pos.diningqueue.DiningQueueActivity",
            RouterConfig.selfOrderChooseActivityUri() to "com.selvero.xyxpos.selforder.ui.SelfChooseActivity",
            RouterConfig.selfOrderAdActivityUri() to "com.selvero.xyxpos.selforder.ui.SelfAdActivity",
            RouterConfig.settingsHomeActivityUri(isSelfService = true) to "com.selvero.xyxpos.selforder.ui.SelfSettingActivity",
            RouterConfig.kdsMainActivityUri() to "com.selvero.xyxpos.kds.KdsActivity",
            RouterConfig.adMainActivityUri() to "com.selvero.xyxpos.ad.ui.AdMainActivity",
        )
        // The URI is the failure message, naming the route whose filter is missing or points
        // elsewhere.
        expected.forEach { (uri, activity) -> assertEquals(uri.toString(), activity, resolve(uri)) }
    }
}
