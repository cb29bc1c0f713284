package com.selvero.xyxpos.pos.handover

import android.app.Activity
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.pos.MenuActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.sync.order.OrderSyncTaskService
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.ComposeScreen.awaitText
import com.selvero.xyxpos.testing.ComposeScreen.capture
import com.selvero.xyxpos.testing.ComposeScreen.click
import com.selvero.xyxpos.testing.ComposeScreen.followTo
import com.selvero.xyxpos.testing.ComposeScreen.idle
import com.selvero.xyxpos.testing.ComposeScreen.nodes
import com.selvero.xyxpos.testing.ComposeScreen.pendingStart
import com.selvero.xyxpos.testing.ComposeScreen.openPinPad
import com.selvero.xyxpos.testing.ComposeScreen.screen
import com.selvero.xyxpos.testing.ComposeScreen.texts
import com.selvero.xyxpos.testing.ComposeScreen.typePin
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.PosJobStart.withActivatedDevice
import com.selvero.xyxpos.testing.PosJobStart.logInToMenu
import com.selvero.xyxpos.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn
import com.selvero.xyxpos.pos.R as PosR

/**
 * Job 46 behind the licence on the shop's master POS: the cashier hands the shift over from the
 * handover page (pos://handover, from the home menu).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class ShiftHandoverJobsTest {
    companion object {
        private const val SANDBOX = "com.selvero.xyxpos.testing.sandbox"

        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    private val app get() = AppDriver.app

    /**
     * Job 47: the daily settlement tab and its business-day history dialog. Job 46: the cashier's shift on the handover page with its figures; the handed-over cash is edited
     * (ShiftHandoverCashEditDialog: an empty amount is refused, then 125000 is kept and the difference shown); the
     * handover is submitted (POST /business/rest/app/handover/report with those figures) and the page returns to
     * the staff login (pos://login).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job46"])
    fun job46to47_dailySettlementThenHandover() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        backend.setReachable(true)
        click(menu, app.getString(PosR.string.pos_menu_handover))
        val handover = followTo(menu, ShiftHandoverActivity::class.java, Uri.parse("pos://handover:8686/handover"))

        // the overview: Ana's open shift
        val current = app.getString(PosR.string.pos_current_shift)
        assertTrue(screen(handover), awaitText(handover, current, millis = 15_000))
        assertTrue(screen(handover), "Ana Putri" in texts(handover))
        capture("job46-overview")

        // job 47: the daily settlement of the business day, and its history (the stand-in's records: none yet)
        click(handover, app.getString(PosR.string.pos_daily_settlement))
        val start = app.getString(PosR.string.pos_daily_settlement_start_time)
        assertTrue(screen(handover), awaitText(handover, start, millis = 15_000))
        capture("job47-daily-settlement")
        println("daily settlement:\n${screen(handover)}")
        // the business date card (dd/MM/yyyy) opens the history
        val date = texts(handover).firstOrNull { Regex("""\d{2}/\d{2}/\d{4}""").matches(it) }
        if (date != null) {
            val businessDate = app.getString(PosR.string.pos_ui_business_date_2)
            val before = texts(handover).count { it == businessDate }
            click(handover, date)
            val deadline = System.currentTimeMillis() + 10_000
            while (texts(handover).count { it == businessDate } <= before && System.currentTimeMillis() < deadline) idle()
            println("history:\n${screen(handover)}")
            assertTrue(screen(handover), texts(handover).count { it == businessDate } > before)
            assertTrue(backend.requests().toString(), backend.requests().any { "/organize/shopBusinessTimeRecord/page" in it })
            capture("job47-history")
            // back to the shift overview
            (handover as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            idle(5)
        } else {
            click(handover, app.getString(PosR.string.pos_handover))
        }
        assertTrue(screen(handover), awaitText(handover, current))

        // the detail with its figures, and the handed-over cash edited
        click(handover, current)
        val edit = app.getString(com.selvero.xyxpos.core.R.string.core_common_edit)
        assertTrue(screen(handover), awaitText(handover, edit, millis = 15_000))
        assertTrue(screen(handover), app.getString(PosR.string.pos_actual_cash_handover) in texts(handover))
        click(handover, edit)
        val ok = app.getString(com.selvero.xyxpos.core.R.string.core_common_ok)
        assertTrue(screen(handover), awaitText(handover, ok))
        typeInto(handover, 0, "")
        click(handover, ok)
        idle(3)
        assertEquals(app.getString(PosR.string.pos_please_enter_a_valid_amount), ShadowToast.getTextOfLatestToast())
        typeInto(handover, 0, "125000")
        click(handover, ok)
        assertTrue(screen(handover), awaitText(handover, "+115000"))
        assertTrue(screen(handover), "125000" in texts(handover))
        capture("job46-cash-edited")

        // the shift's statistics: the member card's second tab (2 figures where the first has 4) opens; its label is
        // the one the page shows, "充值"; then back to the payment reconciliation
        val statistics = app.getString(PosR.string.pos_statistics)
        click(handover, statistics)
        idle(5)
        val page = nodes(handover).last { it.config.contains(SemanticsActions.ScrollBy) && it.holds(statistics) }
        scrollUntil(handover, page, "充值", down = true)
        click(handover, "充值")
        assertTrue(screen(handover), awaitText(handover, app.getString(PosR.string.pos_top_up_amount)))
        capture("job46-member-top-up")
        val reconciliation = app.getString(PosR.string.pos_payment_reconciliation)
        scrollUntil(handover, page, reconciliation, down = false)
        click(handover, reconciliation)
        assertTrue(screen(handover), awaitText(handover, "+115000"))

        // submit: the report reaches the backend and the login opens
        click(handover, app.getString(PosR.string.pos_handover_2))
        val next = pendingStart(20_000)
        assertEquals(screen(handover), Uri.parse("pos://login:8686/login"), next?.data)
        assertEquals(app.getString(PosR.string.pos_successful_handover), ShadowToast.getTextOfLatestToast())
        val reports = backend.data().getJSONArray("handoverReports")
        assertEquals("$reports", 1, reports?.size)
        val report = reports.getJSONObject(0)
        assertEquals(125000, report.getIntValue("cash"))
        assertEquals(115000, report.getIntValue("actualCashPayment"))
        assertEquals(11L, report.getLongValue("empId"))
    }

    /** Types [text] into the [index]th text field of [activity]'s topmost window. */
    private fun typeInto(activity: Activity, index: Int, text: String) {
        val field = editableFields(activity)[index]
        val action = field.config[SemanticsActions.SetText].action ?: error("field $index takes no text")
        assertTrue("text refused", action(AnnotatedString(text)))
        idle(3)
    }

    private fun SemanticsNode.holds(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text } == text || children.any { it.holds(text) }

    /** Scrolls [list] by half its height at a time (at most 20 times) until [text] shows. */
    private fun scrollUntil(activity: Activity, list: SemanticsNode, text: String, down: Boolean) {
        val step = list.boundsInRoot.height / 2 * (if (down) 1 else -1)
        repeat(20) {
            if (text in texts(activity)) return
            list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, step)
            idle(3)
        }
        assertTrue(screen(activity), text in texts(activity))
    }

    private fun editableFields(activity: Activity): List<SemanticsNode> =
        nodes(activity, topmostOnly = true).filter { it.config.contains(SemanticsActions.SetText) }

    // ---------------------------------------------------------------------------------------------------------

}
