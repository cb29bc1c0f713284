/*
 * Holds at most one app-wide notice in a StateFlow that the show functions overwrite. Each Host
 * composable collects it and starts a timer keyed by the notice id, which clears it after
 * DISPLAY_MILLIS unless a newer notice has already replaced it. Hosts register a token in hosts
 * while they are in composition. Every host runs the timer, but only the last registered one
 * draws.
 */
package com.selvero.xyxpos.core.ui.notice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全局醒目提示：成功/信息/警告/错误，显示在当前页面顶部，数秒后自动消失。
 * Safe to call from any thread; the newest notice replaces the one shown.
 */
object CoreProminentNoticeManager {

    /**
     * Each kind carries the background colour of its banner.
     */
    enum class Kind(val background: Color) {
        SUCCESS(Color(0xFF22A559)),
        INFO(Color(0xFF3F3F46)),
        WARNING(Color(0xFFE08A00)),
        ERROR(Color(0xFFE5484D)),
    }

    /**
     * id is taken from System.nanoTime when shown. As a result, posting the same message twice
     * still yields a different Notice, which restarts the timer.
     */
    data class Notice(val id: Long, val kind: Kind, val message: String)

    private const val DISPLAY_MILLIS = 2_500L

    private val _current = MutableStateFlow<Notice?>(null)
    val current: StateFlow<Notice?> = _current.asStateFlow()

    /** Hosts in composition, oldest first; only the newest (the topmost window) draws. */
    private val hosts = mutableStateListOf<Any>()

    fun showSuccess(message: String) = show(Kind.SUCCESS, message)

    fun showInfo(message: String) = show(Kind.INFO, message)

    fun showWarning(message: String) = show(Kind.WARNING, message)

    fun showError(message: String) = show(Kind.ERROR, message)

    private fun show(kind: Kind, message: String) {
        // A blank message is ignored and leaves any current notice in place.
        if (message.isBlank()) return
        _current.value = Notice(System.nanoTime(), kind, message)
    }

    private fun dismiss(id: Long) {
        // Clears only if the current notice still has this id. When a newer notice has replaced
        // it, takeIf yields null, compareAndSet(null, null) fails against the non-null value, and
        // the newer notice survives.
        _current.compareAndSet(_current.value?.takeIf { it.id == id }, null)
    }

    /**
     * Draws the current notice; BaseActivity places it above every screen and AutoSizeDialog
     * above its dialog window. Of the hosts in composition only the newest draws, so a notice
     * raised while a dialog is open shows above the dialog.
     */
    @Composable
    fun Host() {
        // The token's identity stands for this Host instance. It is compared with !== so each host
        // is told apart even though all tokens are equal-looking Any objects.
        val token = remember { Any() }
        // Adding on enter and removing on dispose keeps hosts in composition order, so the most
        // recently entered host is last.
        DisposableEffect(token) {
            hosts.add(token)
            onDispose { hosts.remove(token) }
        }
        val notice by current.collectAsStateWithLifecycle()
        val shown = notice ?: return
        // Keyed by id, so a new notice cancels the old timer and starts a fresh 2.5s one. The
        // timer is launched before the draw check, so hosts that do not draw still dismiss;
        // repeated dismiss calls for one id change nothing.
        LaunchedEffect(shown.id) {
            delay(DISPLAY_MILLIS)
            dismiss(shown.id)
        }
        // Only the newest host draws. For example, with an activity host and a dialog host both
        // present, only the dialog's host shows the banner.
        if (hosts.lastOrNull() !== token) return
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            Text(
                text = shown.message,
                color = Color.White,
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .padding(top = 40.sdp())
                    .widthIn(max = 900.sdp())
                    .background(shown.kind.background, RoundedCornerShape(16.sdp()))
                    .padding(horizontal = 32.sdp(), vertical = 18.sdp()),
            )
        }
    }
}
