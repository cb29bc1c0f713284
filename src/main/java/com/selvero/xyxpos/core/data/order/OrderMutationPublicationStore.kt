/*
 * Builds and reads key-value rows that hold an order mutation's publication envelope, one per
 * shop, order, sourceSn and command. prepare turns a commit context into such a row, using key and
 * prefix for its name. encodeWithKitchenBaseline and read wrap and unwrap an envelope together
 * with a kitchen baseline.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope

object OrderMutationPublicationStore {
    private const val PREFIX_ROOT = "order_mutation_publication:"

    /**
     * The trailing colon keeps shop 1's prefix from matching the keys of shop 12.
     */
    fun prefix(shopId: Long): String {
        require(shopId > 0)
        return "$PREFIX_ROOT$shopId:"
    }

    fun key(shopId: Long, orderId: Long, sourceSn: String, commandId: String): String {
        require(orderId > 0 && sourceSn.isNotBlank() && commandId.isNotBlank())
        // For example, shop 7, order 42, sourceSn A and command c1 give
        // order_mutation_publication:7:[42,"A","c1"].
        return prefix(shopId) + JSON.toJSONString(
            listOf(orderId, sourceSn, commandId),
        )
    }

    fun encodeWithKitchenBaseline(envelope: String, baseline: String?): String =
        JSONObject()
            .fluentPut("envelope", envelope)
            .fluentPut("kitchenBaseline", baseline)
            .fluentPut("kitchenCaptureFailed", baseline == null)
            .toJSONString()

    data class Payload(
        val envelope: String,
        val kitchenBaseline: String?,
        val kitchenCaptureFailed: Boolean,
    )

    fun read(raw: String): Payload {
        // A JSON object with no envelope field comes back whole as the envelope, with no baseline
        // and the flag false.
        val root = requireNotNull(JSON.parseObject(raw))
        return Payload(
            envelope = root.getString("envelope") ?: raw,
            kitchenBaseline = root.getString("kitchenBaseline"),
            kitchenCaptureFailed = root.getBooleanValue("kitchenCaptureFailed"),
        )
    }

    internal fun prepare(
        context: OrderMutationCommitContext,
        shopId: Long,
    ): CoreKeyValueEntity? {
        val envelope = context.publicationEnvelope ?: return null
        ShopDataScope.requireUnchanged(shopId)
        require(envelope.isNotBlank())
        return CoreKeyValueEntity(
            key(
                shopId = shopId,
                orderId = context.orderId,
                sourceSn = context.sourceSn,
                commandId = context.commandId
            ),
            envelope,
        )
    }
}
