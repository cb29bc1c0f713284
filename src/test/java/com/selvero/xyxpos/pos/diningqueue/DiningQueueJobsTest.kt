package com.selvero.xyxpos.pos.diningqueue

import android.app.Activity
import android.net.Uri
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.selvero.xyxpos.login.LoginActivity
import com.selvero.xyxpos.pos.MenuActivity
import com.selvero.xyxpos.sync.model.SyncDeviceType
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
import com.selvero.xyxpos.testing.HostInstance
import com.selvero.xyxpos.testing.ReceiptPrinter
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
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
import com.selvero.xyxpos.pos.R as PosR

/**
 * Job 49 behind the licence on the shop's master POS: the dining-queue waitlist (DiningQueueActivity, from
 * the home menu's second page) with the queue configuration of the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class DiningQueueJobsTest {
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
     * Job 49: the queue is started; a walk-in party of 2 takes a number (refused while the phone is missing, then
     * A001 of the "Small table" group the stand-in's queue config names); A001 is called, marked missed, and
     * requeued from the history.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job49"])
    fun job49_issueCallMissRequeue() = withActivatedDevice(SyncDeviceType.POS) { login, backend ->
        val menu = logInToMenu(login)
        backend.setReachable(true)
        nextMenuPage(menu)
        click(menu, app.getString(PosR.string.queue_title))
        val queue = followTo(menu, DiningQueueActivity::class.java, null)
        val start = app.getString(PosR.string.queue_start)
        assertTrue(screen(queue), awaitText(queue, start, millis = 15_000))
        click(queue, start)
        assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_waiting_count, 0)))
        assertTrue(backend.requests().toString(), backend.requests().any { "/business/rest/app/queueConfig/page" in it })

        // a party of 2: refused without a phone, then A001 of the small tables
        click(queue, "2")
        val take = app.getString(PosR.string.queue_take)
        click(queue, take)
        assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_operation_failed)))
        assertFalse(screen(queue), "A001" in texts(queue))
        typeInto(queue, 1, "081277770001")
        click(queue, take)
        assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_taken)))
        assertTrue(screen(queue), "Small table · 2 guests" in texts(queue))
        capture("job49-taken")
        click(queue, app.getString(com.selvero.xyxpos.core.R.string.core_common_done))
        assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_waiting_count, 1)))
        assertTrue(screen(queue), "A001" in texts(queue))

        // call, then miss, then requeue from the history
        val confirm = app.getString(com.selvero.xyxpos.core.R.string.core_common_confirm)
        // the waiting ticket's Call takes taps (click() would run the action of a disabled button too)
        assertTrue(screen(queue), awaitEnabled(queue, app.getString(PosR.string.queue_call)))
        click(queue, app.getString(PosR.string.queue_call))
        if (awaitText(queue, confirm, millis = 3_000)) click(queue, confirm)
        assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_call_count, 1)))
        capture("job49-called")
        click(queue, app.getString(PosR.string.queue_miss))
        if (awaitText(queue, confirm, millis = 3_000)) click(queue, confirm)
        assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_waiting_count, 0)))
        println("after miss:\n${screen(queue)}")
        click(queue, app.getString(PosR.string.queue_history))
        assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_requeue)))
        click(queue, app.getString(PosR.string.queue_requeue))
        if (awaitText(queue, confirm, millis = 3_000)) click(queue, confirm)
        idle(10)
        println("after requeue:\n${screen(queue)}")
        capture("job49-requeued")
        val waiting = runBlocking(Dispatchers.IO) {
            CoreDatabaseManager.database.diningQueueDao().waitingNumbers(1001L)
        }
        assertEquals(listOf("A001"), waiting)
    }

    /**
     * Job 50: the shop's take-a-number terminal (DINING_QUEUE, XYXROBO0006) follows the POS host (HostInstance); the
     * launcher opens its queue page (pos://dining_queue_terminal), the staff start the queue (the host's queue config
     * refreshed once its backend is reachable) and hand the terminal to the customers (self-service); a party of 9,
     * which no table type takes, is refused, a party of 2 takes A001, its ticket goes through the print queue to the
     * shop's receipt printer (raster lines) and the host's queue holds A001.
     */
    @Test
    @Config(instrumentedPackages = ["$SANDBOX.job50"])
    fun job50_terminalCustomerTakesNumber() {
        HostInstance.follow("XYXROBO0006", SyncDeviceType.DINING_QUEUE) { host, _ ->
            val (printer, _) = ReceiptPrinter.start(app)
            println("HOST ${host.command("online")} ${host.command("queueconfig")}")
            try {
                val queue = AppDriver.launch(AppDriver.launcherIntent(), millis = 10_000)
                println("TERMINAL ${queue.javaClass.name} ${queue.intent.data}\n" + screen(queue))
                assertEquals(DiningQueueActivity::class.java, queue.javaClass)
                val start = app.getString(PosR.string.queue_start)
                if (awaitText(queue, start, millis = 20_000)) click(queue, start)
                idle(10)
                println("STARTED\n" + screen(queue))
                capture("job50-terminal")
                click(queue, app.getString(PosR.string.queue_manage))
                idle(3)
                click(queue, app.getString(PosR.string.queue_self_service))
                idle(5)
                println("CUSTOMER MODE\n" + screen(queue))
                capture("job50-customer")
                // the mistake: a party of 9, which no queue group takes
                val take = app.getString(PosR.string.queue_take)
                typeInto(queue, 0, "9")
                typeInto(queue, 1, "081277770002")
                assertTrue(screen(queue), awaitText(queue, app.getString(PosR.string.queue_no_match)))
                click(queue, take)
                idle(5)
                assertFalse(screen(queue), "A001" in texts(queue))
                typeInto(queue, 0, "2")
                click(queue, take)
                assertTrue(screen(queue), awaitText(queue, "A001", millis = 20_000))
                println("TAKEN\n" + screen(queue))
                capture("job50-taken")
                assertTrue(host.command("queue").toString(), "queue A001" in host.command("queue"))
                val deadline = System.currentTimeMillis() + 15_000
                while (runBlocking(Dispatchers.IO) { PrintQueueTaskStore.loadAll() }.isEmpty() && System.currentTimeMillis() < deadline) idle()
                ReceiptPrinter.runScheduledPrintJobs(app)
                // the ticket is printed as raster images (GS v 0)
                val printed = printer.receivedBytes()
                assertTrue("${printed.size} bytes", printed.toList().windowed(3).any { it == listOf<Byte>(0x1D, 0x76, 0x30) })
                // the receipt printer cuts the ticket off: it ends with the cut (GS V 66 0)
                val cut = listOf<Byte>(0x1D, 0x56, 0x42, 0x00)
                val cutDeadline = System.currentTimeMillis() + 5_000
                while (printer.receivedBytes().toList().takeLast(4) != cut && System.currentTimeMillis() < cutDeadline) idle()
                assertEquals(cut, printer.receivedBytes().toList().takeLast(4))
            } finally {
                printer.stop()
            }
        }
    }

    /** Swipes the home menu's pager to its next page. */
    private fun nextMenuPage(menu: Activity) {
        val pager = nodes(menu).lastOrNull {
            it.config.contains(SemanticsActions.PageRight) || it.config.contains(SemanticsActions.ScrollBy)
        } ?: error("no pager on the menu\n${screen(menu)}")
        if (pager.config.contains(SemanticsActions.PageRight)) {
            pager.config[SemanticsActions.PageRight].action!!.invoke()
        } else {
            pager.config[SemanticsActions.ScrollBy].action!!.invoke(pager.boundsInRoot.width, 0f)
        }
        idle(10)
    }

    /** Types [text] into the [index]th text field of [activity]'s topmost window. */
    private fun typeInto(activity: Activity, index: Int, text: String) {
        val field = editableFields(activity)[index]
        val action = field.config[SemanticsActions.SetText].action ?: error("field $index takes no text")
        assertTrue("text refused", action(AnnotatedString(text)))
        idle(3)
    }

    /**
     * Whether the control that holds [text] in the topmost window takes taps within [millis] (Compose marks a
     * disabled one Disabled).
     */
    private fun awaitEnabled(activity: Activity, text: String, millis: Long = 5_000): Boolean {
        fun enabled(): Boolean {
            val node = nodes(activity, topmostOnly = true).last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } == text }
            val clickable = generateSequence(node) { it.parent }.first { it.config.contains(SemanticsActions.OnClick) }
            return !clickable.config.contains(SemanticsProperties.Disabled)
        }
        val deadline = System.currentTimeMillis() + millis
        while (!enabled() && System.currentTimeMillis() < deadline) idle()
        return enabled()
    }

    private fun editableFields(activity: Activity): List<SemanticsNode> =
        nodes(activity, topmostOnly = true).filter { it.config.contains(SemanticsActions.SetText) }

    // ---------------------------------------------------------------------------------------------------------

}
