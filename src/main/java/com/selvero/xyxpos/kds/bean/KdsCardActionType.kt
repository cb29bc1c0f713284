/*
 * Enum with exactly two card action kinds: ADVANCE and ROLLBACK.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsCardActionType {
    ADVANCE,
    ROLLBACK,
}
