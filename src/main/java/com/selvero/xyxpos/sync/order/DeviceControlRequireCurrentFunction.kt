package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument function that calls requireCurrent() on receiver; a receiver of any other type
 * makes invoke throw ClassCastException.
 */
internal class DeviceControlRequireCurrentFunction(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    DeviceControlRequestContext::class.java,
    "requireCurrent",
    "requireCurrent()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as DeviceControlRequestContext).requireCurrent()
    }
}
