/*
 * Carries everything a commit of one order mutation needs: the command and its request
 * fingerprint, the target order and desk, the expected revision and desk record, inventory write
 * authority and the inbox event lease.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.annotation.JSONField
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority

/**
 * The validateExecution callback is excluded from fastjson serialization and deserialization, so
 * it exists only on live instances.
 */
data class OrderMutationCommitContext(
    val commandId: String,
    val sourceSn: String,
    val requestFingerprint: String,
    val type: OrderMutationType,
    val orderId: Long,
    val deskId: Long?,
    val baseOrderRevision: Int,
    val expectedDeskRecordId: Long?,
    val writeAuthority: GoodsInventoryWriteAuthority,
    val inboxEventId: String,
    val inboxLeaseReceivedAtMillis: Long,
    @get:JSONField(serialize = false, deserialize = false)
    val validateExecution: () -> Unit,
    val processOperatorId: Long? = null,
    val processOperatorName: String? = null,
    val publicationEnvelope: String? = null,
)
