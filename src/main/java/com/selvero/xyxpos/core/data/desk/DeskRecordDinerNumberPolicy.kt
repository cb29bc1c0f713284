/*
 * Works out the diner count to store on a desk record before it is written. A positive incoming
 * count wins. Otherwise a positive count is taken from an existing record with the same id, desk
 * and store. Failing that, a record on a desk that is in a running state gets one diner.
 */
package com.selvero.xyxpos.core.data.desk

/**
 * 中文说明：维护桌台记录接入时的就餐人数不变量。
 *
 * 待写入记录自带正数人数时直接保留；否则优先沿用可合并的本地既有记录的正数人数；
 * 仍缺失时，仅对有桌台且处于运行态的记录补齐为默认单人。
 */
object DeskRecordDinerNumberPolicy {
    const val MIN_DINER_NUMBER = 1

    /**
     * 中文说明：在客户端写入前补齐就餐人数。
     *
     * @param incoming 待写入的桌台记录。
     * @param existing 本地既有记录，可为空；仅当 id、桌台和门店一致时参与人数继承。
     * @return 人数未变化时返回原记录，否则返回补齐人数后的副本。
     */
    fun normalizeIncoming(
        incoming: DeskRecordEntity,
        existing: DeskRecordEntity?,
    ): DeskRecordEntity {
        val existingDinerNumber = existing
            ?.takeIf { existingRecord -> existingRecord.canMergeWith(incoming) }
            ?.dinerNumber
            ?.takeIf { dinerNumber -> dinerNumber > 0 }
        // Each fallback is tried in turn, and if none applies the incoming value is kept. For
        // example, an incoming 0 with no matching record and no deskId stays 0.
        val resolvedDinerNumber = incoming.dinerNumber?.takeIf { dinerNumber -> dinerNumber > 0 }
            ?: existingDinerNumber
            ?: MIN_DINER_NUMBER.takeIf { incoming.deskId != null && incoming.isRuntimeActive() }
            ?: incoming.dinerNumber

        // The equality check also covers null, so an unchanged null or zero count returns incoming
        // itself and no copy is made.
        return if (resolvedDinerNumber == incoming.dinerNumber) {
            incoming
        } else {
            incoming.copy(dinerNumber = resolvedDinerNumber)
        }
    }

    /**
     * 中文说明：识别同一桌台运行记录的本地更新，避免跨记录误继承就餐人数。
     *
     * @receiver 本地既有记录。
     * @param incoming 待写入的远端或本地变更记录。
     * @return 如果两条记录的 id、桌台和门店都一致则返回 true。
     */
    private fun DeskRecordEntity.canMergeWith(incoming: DeskRecordEntity): Boolean {
        // A null id never matches, so two unsaved records can never pass a count between them.
        return id != null &&
            id == incoming.id &&
            deskId == incoming.deskId &&
            deptId == incoming.deptId
    }
}
