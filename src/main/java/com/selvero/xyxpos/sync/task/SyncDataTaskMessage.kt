/*
 * Carries one task message: a kind tag plus four optional payload fields, each defaulting to null.
 */
package com.selvero.xyxpos.sync.task

data class SyncDataTaskMessage(
    val kind: SyncDataTaskMessageKind,
    val meta: SyncDataTaskMeta? = null,
    val chunk: SyncDataTaskChunk? = null,
    val complete: SyncDataTaskComplete? = null,
    val result: SyncDataTaskResult? = null,
)
