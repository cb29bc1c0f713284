/*
 * Pairs a desk id with its table name.
 */
package com.selvero.xyxpos.core.kds

data class KdsNoticeMoveTarget(
    val deskId: Long,
    val tableName: String
)
