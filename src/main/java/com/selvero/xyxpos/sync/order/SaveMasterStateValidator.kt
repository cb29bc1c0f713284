package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlin.coroutines.CoroutineContext

/**
 * Captures the context and request so the same check can be rerun as a plain function.
 */
internal class SaveMasterStateValidator(
    private val publicationContext: CoroutineContext,
    private val request: DeviceControlRequestContext
) : () -> Unit {
    override fun invoke() {
        validateSaveMasterState(publicationContext, request)
    }

}
