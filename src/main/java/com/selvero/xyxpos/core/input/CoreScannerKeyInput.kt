package com.selvero.xyxpos.core.input

import android.os.SystemClock
import android.view.KeyEvent

/**
 * 扫码枪按键输入缓冲：扫码枪像键盘一样逐键输入，回车结束一次扫码。
 *
 * Printable keys are collected on key-down; Enter hands the collected text to the callback. A gap
 * longer than [maxKeyGapMillis] between keys starts a new code, so stray keys typed by hand do not
 * prefix the next scan. A scanner that sends the whole text as one ACTION_MULTIPLE event is
 * accepted too.
 */
class CoreScannerKeyInput(
    private val maxKeyGapMillis: Long = 500L
) {
    private val buffer = StringBuilder()
    private var lastKeyAtMillis = 0L
    private var enterDownConsumed = false

    /**
     * Returns true when the event belongs to a scan (a printable key or Enter, down or up) and was
     * consumed; other keys pass through untouched.
     */
    fun dispatch(event: KeyEvent, onCode: (String) -> Unit): Boolean {
        if (event.action == KeyEvent.ACTION_MULTIPLE && event.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            val characters = event.characters ?: return false
            buffer.append(characters.trimEnd('\r', '\n'))
            lastKeyAtMillis = SystemClock.uptimeMillis()
            if (characters.endsWith('\n') || characters.endsWith('\r')) complete(onCode)
            return true
        }
        if (isEnter(event.keyCode)) {
            if (event.action != KeyEvent.ACTION_DOWN) {
                // The key-up is consumed only when its key-down ended a scan.
                val consumed = enterDownConsumed
                enterDownConsumed = false
                return consumed
            }
            // Enter with nothing collected is an ordinary key press.
            enterDownConsumed = buffer.isNotEmpty()
            if (enterDownConsumed) complete(onCode)
            return enterDownConsumed
        }
        val character = event.unicodeChar
        if (character == 0 || Character.isISOControl(character)) return false
        if (event.action == KeyEvent.ACTION_DOWN) {
            val now = event.eventTime.takeIf { it > 0L } ?: SystemClock.uptimeMillis()
            if (buffer.isNotEmpty() && now - lastKeyAtMillis > maxKeyGapMillis) buffer.setLength(0)
            buffer.appendCodePoint(character)
            lastKeyAtMillis = now
        }
        return true
    }

    fun clear() {
        buffer.setLength(0)
        lastKeyAtMillis = 0L
        enterDownConsumed = false
    }

    private fun complete(onCode: (String) -> Unit) {
        val code = buffer.toString().trim()
        buffer.setLength(0)
        if (code.isNotEmpty()) onCode(code)
    }

    private fun isEnter(keyCode: Int): Boolean =
        keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
}
