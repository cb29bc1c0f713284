/*
 * Adapts the store's publishStep to a (Long) -> Any? function, so a caller that holds only a Long
 * can run one publish step with everything captured here.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

// Binds the captured publish state and forwards each record id to the store's publish step.
class DeskMutationPublicationStorePublishStep(
    val callback: () -> Unit,
    val database: CoreRoomDatabase,
    val entity: CoreKeyValueEntity,
    val payload: JSONObject,
    val authority: TableStatusSnapshotAuthority,
    val recordId: Long?,
    val deskId: Long,
    val token: ShopDataScopeToken,
    val pending: Boolean
) : (Long) -> Any? {
    /**
     * The Long from each call goes last, after the recordId fixed at construction, so publishStep
     * sees both values. The step's result is returned untyped.
     */
    override fun invoke(value: Long): Any? {
        return with(DeskMutationPublicationStore) {
            publishStep(
                callback,
                database,
                entity,
                payload,
                authority,
                recordId,
                deskId,
                token,
                pending,
                value
            )
        }
    }
}
