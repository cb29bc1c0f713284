/*
 * Marks every listed practice as enabled via GoodsPracticeStatusUpdater.updateAll.
 */
package com.selvero.xyxpos.pos.goods

internal suspend fun enableGoodsPractices(practicesToEnable: List<Long>) {
    GoodsPracticeStatusUpdater.updateAll(practicesToEnable, true)
}
