/*
 * Adapts toggleCartItemSelected into a two-argument function taking a String key and a Boolean,
 * both passed unchanged to the bound activity.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class ToggleCartItemSelectedRef(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    SelfOrderActivity::class.java,
    "toggleCartItemSelected",
    "toggleCartItemSelected(Ljava/lang/String;Z)V",
    0
), Function2<String, Boolean, Any?> {
    override fun invoke(key: String, selected: Boolean) {
        (receiver as SelfOrderActivity).toggleCartItemSelected(key, selected)
    }
}
