package com.selvero.xyxpos.testing

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/**
 * What a person does on the app's Compose screens in the job tests: reads the texts of an activity's windows, taps
 * a text, enters a staff PIN, and follows the activities the app starts.
 */
object ComposeScreen {
    private val app get() = AppDriver.app

    /** Chooses the staff card [name] and waits for the PIN pad. */
    fun openPinPad(login: Activity, name: String) {
        assertTrue(screen(login), awaitText(login, name))
        click(login, name)

        val hint = app.getString(com.selvero.xyxpos.login.R.string.login_please_enter_the_short_login_password)
        assertTrue("no PIN pad after choosing $name\n${screen(login)}", awaitText(login, hint))
    }

    fun typePin(activity: Activity, pin: String) {
        pin.forEach { digit ->
            click(activity, digit.toString())
            idle(3)
        }
        idle(5)
    }

    /** Waits for the app to start [expected] (with [data], when given), starts it and follows it as Android would. */
    fun followTo(from: Activity, expected: Class<out Activity>, data: Uri?): Activity {
        val intent = pendingStart(8_000) ?: error("nothing started from ${from.javaClass.simpleName}\n${screen(from)}")
        if (data != null) assertEquals(data, intent.data)
        val next = AppDriver.launch(intent, millis = 4_000)
        assertEquals(screen(next), expected, next.javaClass)
        return next
    }

    /** The next activity the app starts within [millis], keeping the main looper and the frames going. */
    fun pendingStart(millis: Long): Intent? {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(app).nextStartedActivity?.let { return it }
            idle()
        }
        return shadowOf(app).nextStartedActivity
    }

    fun idle(times: Int = 1) = repeat(times) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        AppDriver.drawFrame()
        Thread.sleep(20)
    }

    fun awaitText(activity: Activity, text: String, millis: Long = 8_000): Boolean {
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            if (text in texts(activity)) return true
            idle()
        }
        return text in texts(activity)
    }

    /** Clicks the clickable node that holds [text] (itself or its nearest clickable ancestor), topmost first. */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity, topmostOnly = true).lastOrNull { it.text() == text }
            ?: error("no \"$text\" on ${activity.javaClass.simpleName}\n${screen(activity)}")
        val clickable = generateSequence(node) { it.parent }
            .firstOrNull { it.config.contains(SemanticsActions.OnClick) }
            ?: error("\"$text\" is not clickable on ${activity.javaClass.simpleName}")
        val action = clickable.config[SemanticsActions.OnClick].action ?: error("\"$text\" has no click action")
        assertTrue("click on \"$text\" refused", action())
        idle()
    }

    fun texts(activity: Activity): List<String> = nodes(activity).mapNotNull { it.text() }

    fun screen(activity: Activity): String =
        "--- ${activity.javaClass.simpleName} ---\n" + texts(activity).joinToString("\n")

    private fun SemanticsNode.text(): String? =
        config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }

    /**
     * The semantics nodes of [activity]'s windows (its own and its dialogs'), in drawing order; with [topmostOnly]
     * those of its topmost window alone (what a tap can reach while a dialog is open).
     */
    fun nodes(activity: Activity, topmostOnly: Boolean = false): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        val windows = Screenshots.windows().map { it.first }
            .filter { it === activity.window.decorView || it.ownedBy(activity) }
        (if (topmostOnly) windows.takeLast(1) else windows).forEach { collect(it, out) }
        return out
    }

    private fun View.ownedBy(activity: Activity): Boolean =
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }

    /** Collects the semantics nodes under [v], each Compose root measured and laid out first. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun collect(v: View, out: MutableList<SemanticsNode>) {
        if (v is RootForTest) {
            v.measureAndLayoutForTest()
            fun walk(n: SemanticsNode) {
                out += n
                n.children.forEach(::walk)
            }
            walk(v.semanticsOwner.unmergedRootSemanticsNode)
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }

    fun capture(name: String) {
        runCatching { Screenshots.capture(File(Screenshots.outDir(), "$name.png")) }
    }
}
