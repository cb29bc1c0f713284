package com.selvero.xyxpos.testing

import android.app.Activity
import android.net.Uri
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.pos.MenuActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.openPinPad
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.ComposeScreen.typePin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import standin.backend.BackendStandIn
import com.selvero.xyxpos.pos.R as PosR

/** The start the POS job tests share: an activated device up to the staff login, and the cashier on the home menu. */
object PosJobStart {
    private val app get() = AppDriver.app

    /** The device activated as [type], the app started from its launcher up to the staff login, then [block]. */
    fun withActivatedDevice(type: SyncDeviceType, block: (Activity, BackendStandIn) -> Unit) {
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            TestDevice.prepare(app)
            ActivatedDevice.setUp(app, backend, type, backendReachable = false)
            val login = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000)
            assertEquals(screen(login), LoginActivity::class.java, login.javaClass)
            block(login, backend)
        } finally {
            OrderSyncTaskService.syncManager?.release()
            backend.stop()
        }
    }

    /** The cashier logs in and passes the opening cash float when the menu asks for it. */
    fun logInToMenu(login: Activity): Activity {
        openPinPad(login, "Ana Putri")
        typePin(login, "123456")
        val menu = followTo(login, MenuActivity::class.java, Uri.parse("pos://menu:8686/menu"))
        val cashTitle = app.getString(PosR.string.pos_cash_float_title)
        if (awaitText(menu, cashTitle, millis = 15_000)) {
            "10000".forEach { click(menu, it.toString()) }
            click(menu, app.getString(PosR.string.pos_cash_float_confirm))
            val deadline = System.currentTimeMillis() + 8_000
            while (cashTitle in texts(menu) && System.currentTimeMillis() < deadline) idle()
            assertFalse("the opening cash dialog stays\n${screen(menu)}", cashTitle in texts(menu))
        }
        return menu
    }
}
