/*
 * Lists the KDS stage tabs, from waiting for garnish through to completed.
 */
package com.selvero.xyxpos.kds.bean

enum class KdsStageTabType {
    WAIT_GARNISH,
    WAIT_COOKING,
    WAIT_PASS,
    COMPLETED
}
