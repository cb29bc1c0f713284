/*
 * Emits firstPayload and then drains payloadIterator in order, so the resulting sequence always
 * has at least one element.
 */
package com.selvero.xyxpos.sync

import com.selvero.xyxpos.sync.model.SyncPayload

import kotlin.sequences.SequenceScope

private suspend fun SequenceScope<SyncPayload>.yieldNonEmptyPayloads(
    firstPayload: SyncPayload,
    payloadIterator: Iterator<SyncPayload>,
) {
    yield(firstPayload)
    while (payloadIterator.hasNext()) {
        yield(payloadIterator.next())
    }
}
