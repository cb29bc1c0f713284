/*
 * Registry entry for one kitchen device; its bound stalls default to empty.
 */
package com.selvero.xyxpos.core.kds

data class KdsWorkDevice(
    val shopId: Long,
    val sn: String,
    val displayName: String,
    val responsibilities: Set<KdsWorkResponsibility>,
    val boundStallIds: Set<Long> = emptySet()
)
