/*
 * Value holder whose data-class equality compares all eight fields: connection flags, both version
 * strings, binding generation, source identity and start revision.
 */
package com.selvero.xyxpos.core.update

internal data class CoreAppUpdateTrigger(
    val ownConnected: Boolean?,
    val host: Boolean?,
    val masterConnected: Boolean?,
    val localVersion: String,
    val masterVersion: String?,
    val bindingGeneration: Long,
    val sourceIdentity: Any? = null,
    val startRevision: Long = 0L
)
