/*
 * Names three table relation badge kinds: merged, linked and shared.
 */
package com.selvero.xyxpos.pos.table

enum class TableRelationBadgeType {
    MERGED,
    LINKED,
    SHARED
}
