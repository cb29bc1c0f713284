/*
 * Picks PickupButton's colour and border scheme when colors is null.
 */
package com.selvero.xyxpos.core.ui.pickup

enum class PickupButtonStyle {
    PRIMARY,
    OUTLINE,
    SOFT,
    NEUTRAL
}
