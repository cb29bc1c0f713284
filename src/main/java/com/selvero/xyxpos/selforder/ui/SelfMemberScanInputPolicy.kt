/*
 * Decides whether a key event should be captured by the scan screen instead of being passed on as
 * typed input. The check uses the event's soft-keyboard flag, device id, scan code and source.
 */
package com.selvero.xyxpos.selforder.ui

import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent

import com.selvero.xyxpos.core.log.CoreLogger

/**
 * 自助扫码采用“事件捕获优先”策略：扫枪键盘事件先由当前扫码界面截获并消费，默认不在 UI 上显示明文。
 */
internal object SelfMemberScanInputPolicy {
    private const val TAG = "SelfMemberScan"
    private const val SCAN_FORWARDED_SOURCE = InputDevice.SOURCE_KEYBOARD

    fun shouldCaptureKeyEvent(event: KeyEvent): Boolean {
        // Kotlin's infix `and` binds tighter than `!=`, so this tests the masked flag bit.
        val softKeyboard = event.flags and KeyEvent.FLAG_SOFT_KEYBOARD != 0
        // deviceId=-1 的事件仅在带真实扫描码且来自键盘源时放行。
        val forwardedHardware = event.scanCode > 0 && event.isFromSource(SCAN_FORWARDED_SOURCE)
        // An event is captured only when it is not soft-keyboard input and comes either from a
        // real device or from the virtual device with forwarded hardware data.
        val capture = !softKeyboard && (
            event.deviceId != KeyCharacterMap.VIRTUAL_KEYBOARD ||
                forwardedHardware
            )
        // Logging fires only on Enter key-down or ACTION_MULTIPLE, not on every character.
        if ((event.action == KeyEvent.ACTION_DOWN && (
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                    event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                )) || event.action == KeyEvent.ACTION_MULTIPLE) {
            CoreLogger.i(
                TAG,
                "input capture=$capture softKeyboard=$softKeyboard forwardedHardware=$forwardedHardware event=$event"
            )
        }
        return capture
    }

    /**
     * Always returns empty, so the scanned text is never shown on screen.
     */
    fun visibleInputAfterScan(): String = ""
}
