package com.selvero.xyxpos.pos.member

import android.app.Activity
import android.net.Uri
import com.alibaba.fastjson.JSONObject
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
 * Job 43 behind the licence on the shop's master POS: the cashier opens the member centre from the home
 * menu (pos://member).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class MemberCenterJobsTest {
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
     * Job 43: the member centre finds a member by a keyword (GET /member/rest/mem/user/pageInfo answered from the
     * stand-in's members) and creates one (MemberCreateDialog: refused while the name is empty, then POST
     * /member/rest/mem/user; the new member is listed and selected). Job 44: the new member is recharged in cash
     * (MemberRechargeDialog → createCommonPayment, POST /business/rest/app/payment/createPayRecord). Job 45: the
     * balance transactions page lists the stand-in's records (GET /member/rest/mem/user/getMemBalance).
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job43"])
    fun job43to45_findCreateRechargeAndTransactions() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        backend.setReachable(true)
        click(menu, app.getString(PosR.string.pos_menu_member))
        val members = followTo(menu, MemberCenterActivity::class.java, Uri.parse("pos://member:8686/member"))

        // find: only the member the keyword names is listed
        typeInto(members, 0, "Hendra")
        clickRightOf(members, 0)
        assertTrue(screen(members), awaitText(members, "Hendra Gunawan", millis = 15_000))
        assertFalse(screen(members), "Rina Wijaya" in texts(members))
        assertTrue(backend.requests().toString(), backend.requests().any { "pageInfo" in it && "keyword=Hendra" in it })
        capture("job43-found")

        // create: the fields after the search field are name (1) and phone (2)
        click(members, app.getString(PosR.string.pos_add_member))
        assertTrue(screen(members), awaitText(members, app.getString(PosR.string.pos_phone_number)))
        val confirm = app.getString(com.selvero.xyxpos.core.R.string.core_common_confirm)
        typeInto(members, 2, "081299990003")
        click(members, confirm)
        idle(3)
        assertEquals(app.getString(PosR.string.pos_please_enter_member_name), ShadowToast.getTextOfLatestToast())
        assertFalse(backend.requests().toString(), backend.requests().any { it.startsWith("POST /member/rest/mem/user?") })
        typeInto(members, 1, "Sari Dewi")
        click(members, confirm)
        val deadline = System.currentTimeMillis() + 15_000
        while (ShadowToast.getTextOfLatestToast() != app.getString(PosR.string.pos_member_created_successfully) &&
            System.currentTimeMillis() < deadline
        ) idle()
        assertEquals(app.getString(PosR.string.pos_member_created_successfully), ShadowToast.getTextOfLatestToast())
        val created = backend.data().getJSONObject("memberPage").getJSONArray("records")
            .filterIsInstance<JSONObject>().single { it.getString("name") == "Sari Dewi" }
        assertEquals("081299990003", created.getString("mobile"))
        assertEquals(1001L, created.getLongValue("shopId"))
        assertTrue(screen(members), awaitText(members, "Sari Dewi"))
        assertTrue(screen(members), "081299990003" in texts(members))
        capture("job43-created")

        // job 44, cash recharge of the new member: the email binding offered after a create is skipped
        if (app.getString(PosR.string.pos_bind_email) in texts(members)) {
            click(members, app.getString(com.selvero.xyxpos.core.R.string.core_common_cancel))
            idle(3)
        }
        val topUp = app.getString(PosR.string.pos_top_up)
        click(members, topUp)
        assertTrue(screen(members), awaitText(members, app.getString(PosR.string.pos_balance_top_up)))
        assertTrue(screen(members), awaitText(members, "Cash"))
        click(members, "Cash")
        "50000".forEach { click(members, it.toString()) }
        click(members, topUp)
        val complete = app.getString(PosR.string.pos_top_up_complete)
        assertTrue(screen(members), awaitText(members, complete, millis = 15_000))
        assertTrue(screen(members), "50000" in texts(members))
        capture("job44-topped-up")
        val payment = backend.data().getJSONArray("payRecords").single() as JSONObject
        assertEquals(50000, payment.getIntValue("amount"))
        assertEquals("RECHARGE", payment.getString("paySourceEnum"))
        assertEquals(created.getLongValue("id"), payment.getLongValue("vipMemId"))
        assertEquals(81L, payment.getLongValue("payChannelId"))
        click(members, app.getString(com.selvero.xyxpos.core.R.string.core_common_confirm))
        idle(5)

        // job 45, the shop's balance transactions (the top bar's tab): Rina's recharge from the stand-in's records
        val transactions = app.getString(PosR.string.pos_transaction_details)
        val tab = nodes(members).first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == transactions }
        val tabClick = generateSequence(tab) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
        assertTrue(tabClick.config[SemanticsActions.OnClick].action!!.invoke())
        val shown = awaitText(members, "Rina Wijaya", millis = 15_000)
        println("transactions:\n${screen(members)}")
        capture("job45-transactions")
        assertTrue(backend.requests().toString(), backend.requests().any { "/member/rest/mem/user/getMemBalance" in it })
        assertTrue(screen(members), shown)
    }

    /** A male member's edit form is seeded with MAN, the code the form and the server use, so an unchanged save sends no sex. */
    @Test
    fun maleMemberKeepsItsSexCode() {
        assertEquals("MAN", "MAN".toMemberSexApiValue())
    }

    /** Types [text] into the [index]th text field of [activity]'s topmost window. */
    private fun typeInto(activity: Activity, index: Int, text: String) {
        val field = editableFields(activity)[index]
        val action = field.config[SemanticsActions.SetText].action ?: error("field $index takes no text")
        assertTrue("text refused", action(AnnotatedString(text)))
        idle(3)
    }

    private fun editableFields(activity: Activity): List<SemanticsNode> =
        nodes(activity, topmostOnly = true).filter { it.config.contains(SemanticsActions.SetText) }

    /** Taps the button that stands right of the [index]th text field (a search button without text). */
    private fun clickRightOf(activity: Activity, index: Int) {
        val field = editableFields(activity)[index].boundsInRoot
        val button = nodes(activity, topmostOnly = true)
            .filter { it.config.contains(SemanticsActions.OnClick) && it.boundsInRoot.left >= field.right - 1f }
            .filter { it.boundsInRoot.center.y in field.top..field.bottom }
            .minByOrNull { it.boundsInRoot.left } ?: error("no button right of field $index\n${screen(activity)}")
        assertTrue(button.config[SemanticsActions.OnClick].action!!.invoke())
        idle(3)
    }

    // ---------------------------------------------------------------------------------------------------------

}
