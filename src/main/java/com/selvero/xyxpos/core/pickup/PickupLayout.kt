/*
 * Names the screen layouts, and PickupJson uses FULL when the layout is absent.
 */
package com.selvero.xyxpos.core.pickup

enum class PickupLayout {
    FULL,
    LEFT,
    RIGHT,
}
