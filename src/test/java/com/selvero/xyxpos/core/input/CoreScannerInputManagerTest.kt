/*
 * Feeds text into CoreScannerInputManager.dispatchKeyEvent as key events from the virtual keyboard
 * map, ending with Enter down and up, and checks what the registered listeners receive. The
 * manager is reached statically and shared, so each test removes its listener in finally to keep
 * it from seeing later tests' keys.
 */
package com.selvero.xyxpos.core.input

import android.view.KeyCharacterMap
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A barcode scanner types like a keyboard; the keys become a parsed self-pay order QR. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreScannerInputManagerTest {
    /**
     * Returns the consumed flag of every event in order, the two Enter events included.
     */
    private fun type(text: String): List<Boolean> {
        val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).toList() +
            listOf(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER), KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        return keys.map { CoreScannerInputManager.dispatchKeyEvent(it) }
    }

    @Test
    fun scannedKeysBecomeASelfPayOrderQr() {
        val results = mutableListOf<SelfPayOrderQrParseResult>()
        val listener = CoreScannerInputManager.OrderQrListener { results += it }
        CoreScannerInputManager.addOrderQrListener(listener)
        try {
            // Three scans give three results: a number after the prefix gives Valid(4217), a
            // non-numeric suffix gives Invalid, and another prefix gives NotMatched.
            type("Self-PayByPos-4217")
            type("Self-PayByPos-x")
            type("TABLE-9")
        } finally {
            CoreScannerInputManager.removeOrderQrListener(listener)
        }
        assertEquals(
            listOf(SelfPayOrderQrParseResult.Valid(4217L), SelfPayOrderQrParseResult.Invalid, SelfPayOrderQrParseResult.NotMatched),
            results
        )
    }

    @Test
    fun aScanListenerTakesTheCodeAndConsumesTheKeys() {
        val codes = mutableListOf<String>()
        val listener = CoreScannerInputManager.Listener { codes += it }
        CoreScannerInputManager.addListener(listener)
        // Every key of the scan is consumed while the listener is registered. After removal, a
        // lone key A is not consumed.
        val consumed = try { type("6901234567892") } finally { CoreScannerInputManager.removeListener(listener) }
        assertEquals(listOf("6901234567892"), codes)
        assertTrue(consumed.all { it })
        assertFalse(CoreScannerInputManager.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)))
    }
}
