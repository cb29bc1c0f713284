/*
 * Prefers a non-blank current name, else a non-blank snapshot name.
 */
package com.selvero.xyxpos.core.data.order

fun resolveOrderAuditHistoricalName(
    snapshotName: String?,
    currentName: () -> String?
): String? = currentName()?.takeIf(String::isNotBlank)
    ?: snapshotName?.takeIf(String::isNotBlank)
