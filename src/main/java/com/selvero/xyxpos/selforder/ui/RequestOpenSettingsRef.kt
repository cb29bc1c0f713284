/*
 * Binds requestOpenSettings of a SelfOrderActivity into a parameterless function, so a caller can
 * trigger it without holding the activity type.
 */
package com.selvero.xyxpos.selforder.ui

import kotlin.jvm.internal.FunctionReferenceImpl

private class RequestOpenSettingsRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    SelfOrderActivity::class.java,
    "requestOpenSettings",
    "requestOpenSettings()V",
    0
), Function0<Any?> {
    override fun invoke() {
        (receiver as SelfOrderActivity).requestOpenSettings()
    }
}
