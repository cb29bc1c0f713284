/*
 * Starts recovery for one stored publication row. If a row exists for the key, one
 * RoleDataConvergenceRecovery is shared per task key and source identity. That recovery is given a
 * single "notices" step, which runs publishCommittedMutationNotices, and any step failure is
 * logged with the raw payload.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger

internal suspend fun scheduleCommittedMutationPublicationKeyRecovery(
    validate: () -> Unit,
    database: CoreRoomDatabase,
    key: String,
    taskKey: com.selvero.xyxpos.sync.order.CommittedMutationPublicationKey,
    source: CommittedMutationPublicationSource,
    token: ShopDataScopeToken,
) {
    validate()
    val dao = database.coreKeyValueDao()
    val row = dao.getByKey(key)
    validate()
    // A missing row means nothing is left to publish, so no recovery entry is created.
    if (row == null) return
    val recoveryKey = taskKey to source.identity
    // getOrPut reuses the recovery already stored for the same pair. The notice step removes it
    // only if this instance is still the one mapped.
    val recovery = OrderSyncTaskService.mutationPublicationRecoveries.getOrPut(
        recoveryKey
    ) {
        RoleDataConvergenceRecovery()
    }
    recovery.recover(
        key = key,
        steps = listOf(
            "notices" to suspend {
                publishCommittedMutationNotices(
                    row,
                    token,
                    key,
                    database,
                    validate,
                    source,
                    recoveryKey,
                    recovery,
                    dao
                )
            }
        ),
        validate = validate
    ) { step, error ->
        CoreLogger.e(
            "OrderSyncTaskService",
            "订单附属通知恢复失败 step=$step key=$key token=$token originalRole=${source.originalRole} payload=${row.value}",
            error
        )
    }
}
