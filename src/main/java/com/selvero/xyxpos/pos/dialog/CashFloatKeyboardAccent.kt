/*
 * Accent kinds for cash float keyboard keys, chosen per key.
 */
package com.selvero.xyxpos.pos.dialog

enum class CashFloatKeyboardAccent {
    Normal,
    Shortcut,
    Danger
}
