package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.core.DeviceControlRequestContext
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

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

/**
 * The master state is saved only while the publication that asked for it is still active and its
 * request is still current.
 */
internal fun validateSaveMasterState(
    publicationContext: CoroutineContext,
    request: DeviceControlRequestContext,
) {
    publicationContext.ensureActive()
    request.requireCurrent()
}
