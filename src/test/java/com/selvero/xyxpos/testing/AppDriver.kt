package com.selvero.xyxpos.testing

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives the app the way Android would in Robolectric: starts an activity, then keeps the main looper and the
 * app's background threads running and launches every activity the app starts (explicit or through a route's
 * intent filter), until the screen settles.
 */
object AppDriver {
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts [intent] and follows the activities the app starts; returns the one on screen after [millis].
     * [left] hears of each activity the app moves on from, before the next one starts.
     */
    fun launch(intent: Intent, millis: Long = 6_000, left: (Activity) -> Unit = {}): Activity {
        // Frames come with the clock, as from a display: without this a running animation (a progress
        // indicator) asks for its next frame at once, forever, and the looper never goes idle.
        ShadowChoreographer.setPaused(true)
        return follow(start(intent), millis, left)
    }

    /** Keeps the app running from [current] for [millis], following the activities it starts. */
    fun follow(current: Activity, millis: Long, left: (Activity) -> Unit = {}): Activity {
        var onScreen = current
        val deadline = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            drawFrame()
            Thread.sleep(20)
            val next = shadowOf(app).nextStartedActivity ?: continue
            left(onScreen)
            onScreen = start(next)
        }
        return onScreen
    }

    /**
     * Taps, as a user would, the element of the app's windows that shows [text] (the element itself when it is
     * clickable, else the nearest clickable element around it). False when no window shows it.
     */
    fun tap(text: String): Boolean {
        for ((root, _) in Screenshots.windows().reversed()) {
            if (tapIn(root, text)) {
                shadowOf(Looper.getMainLooper()).idle()
                return true
            }
        }
        return false
    }

    private fun tapIn(v: View, text: String): Boolean {
        if (v is RootForTest) {
            val node = find(v.semanticsOwner.unmergedRootSemanticsNode) {
                it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true
            } ?: return false
            var target: SemanticsNode? = node
            while (target != null && !target.config.contains(SemanticsActions.OnClick)) target = target.parent
            val onClick = target?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: return false
            return onClick()
        }
        if (v is TextView && v.text?.toString() == text) {
            var target: View? = v
            while (target != null && !target.isClickable) target = target.parent as? View
            return target?.performClick() == true
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) if (tapIn(v.getChildAt(i), text)) return true
        return false
    }

    private fun find(node: SemanticsNode, match: (SemanticsNode) -> Boolean): SemanticsNode? =
        if (match(node)) node else node.children.firstNotNullOfOrNull { find(it, match) }

    /**
     * The display's part of a frame. Robolectric's windows have no surface, so ViewRootImpl stops before its draw
     * pass and the windows' OnDrawListeners (which the launcher waits for before it routes) never hear of a frame;
     * each laid-out window gets its draw pass dispatched here, as the display would after a traversal.
     */
    fun drawFrame() {
        Screenshots.windows().forEach { (view, _) -> if (view.isLaidOut) view.viewTreeObserver.dispatchOnDraw() }
    }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    private fun start(intent: Intent): Activity {
        val component = intent.component ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.let {
            android.content.ComponentName(it.packageName, it.name)
        }
        println("start ${component.className} ${intent.data ?: ""}")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, Intent(intent).setComponent(component)).setup()
        controllers += controller
        return controller.get()
    }

    /** The texts on [activity]'s windows, one per line, buttons marked. */
    fun screenTexts(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        Screenshots.windows().forEach { (view, _) -> dump(view, 0, out) }
        if (out.isEmpty()) dump(activity.window.decorView, 0, out)
        return out
    }

    private fun dump(v: View, depth: Int, out: MutableList<String>) {
        when {
            v is RootForTest -> semantics(v.semanticsOwner.unmergedRootSemanticsNode, depth, out)
            v is TextView -> out += "  ".repeat(depth) + v.text
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1, out)
    }

    private fun semantics(node: SemanticsNode, depth: Int, out: MutableList<String>) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        val click = node.config.contains(SemanticsActions.OnClick)
        if (texts != null) out += "  ".repeat(depth) + (if (click) "[button] " else "") + texts
        node.children.forEach { semantics(it, depth + 1, out) }
    }
}
