package com.selvero.xyxpos.core.input

import android.view.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 扫码枪输入分发：扫码枪作为键盘逐键输入，回车结束；整段扫码内容交给当前监听方。
 *
 * A screen or dialog that reads codes registers a [Listener]; the most recently added one gets each
 * code. With no such listener, the code is parsed as a self-pay order code and the result goes to
 * the most recently added [OrderQrListener]. Activities feed their key events through
 * [dispatchKeyEvent]. Keys are consumed only while a [Listener] is registered; order QR listeners
 * only observe them, so the page underneath still gets its keys.
 */
object CoreScannerInputManager {
    fun interface Listener {
        fun onScan(code: String)
    }

    fun interface OrderQrListener {
        fun onOrderQr(result: SelfPayOrderQrParseResult)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val orderQrListeners = CopyOnWriteArrayList<OrderQrListener>()
    private val keyInput = CoreScannerKeyInput()

    /** Adding a listener again moves it to the top. */
    fun addListener(listener: Listener) {
        listeners.remove(listener)
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun addOrderQrListener(listener: OrderQrListener) {
        orderQrListeners.remove(listener)
        orderQrListeners.add(listener)
    }

    fun removeOrderQrListener(listener: OrderQrListener) {
        orderQrListeners.remove(listener)
    }

    /**
     * Returns true when the key was consumed as scanner input. Soft-keyboard keys are never taken,
     * so typing on screen still reaches text fields.
     */
    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (listeners.isEmpty() && orderQrListeners.isEmpty()) {
            keyInput.clear()
            return false
        }
        if (event.flags and KeyEvent.FLAG_SOFT_KEYBOARD != 0) return false
        // Read before dispatching: a listener may remove itself while handling the code.
        val consume = listeners.isNotEmpty()
        return keyInput.dispatch(event, ::deliver) && consume
    }

    private fun deliver(code: String) {
        val listener = listeners.lastOrNull()
        if (listener != null) {
            listener.onScan(code)
            return
        }
        val orderQrListener = orderQrListeners.lastOrNull() ?: return
        orderQrListener.onOrderQr(SelfPayOrderQrParser.parse(code))
    }
}
