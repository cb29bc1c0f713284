/*
 * Yields the encoded completion message as a single DATA payload, but only after validateExecution
 * returns; if it throws, nothing is yielded.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.sync.model.SyncPayload
import com.selvero.xyxpos.sync.model.SyncPayloadType
import kotlin.sequences.SequenceScope

internal suspend fun SequenceScope<SyncPayload>.resendTaskCompleteSend(
    validateExecution: () -> Unit,
    encodedComplete: String
) {
    validateExecution()
    yield(
        SyncPayload(
            SyncPayloadType.DATA,
            encodedComplete
        )
    )
}
