/*
 * Decides how a backend order snapshot is projected onto local data: whether it applies as new,
 * newer or refreshed, is unchanged, or is ignored as stale, and whether inventory must be
 * rewritten. decideSnapshot compares a stored digest with one produced by canonicalDigest. That
 * digest hashes canonicalJson, so reordered object keys, or reordered arrays of id-bearing
 * objects, give the same digest. The stock-shape check reduces local entities and incoming JSON to
 * one comparable shape, so a payment reconciliation cannot change dishes or packages without going
 * through the inventory path.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

import java.math.BigDecimal
import java.security.MessageDigest

object BackendOrderProjectionPolicy {
    /**
     * Entering any of these lifecycles from a different lifecycle forces inventory processing.
     * Repeating the same closing lifecycle does not.
     */
    private val INVENTORY_CLOSING_LIFECYCLES = setOf(
        OrderLifecycleStatus.REFUSE,
        OrderLifecycleStatus.CANCEL,
        OrderLifecycleStatus.RETURN,
    )

    /**
     * 新建、库存形态变化或进入新的不可逆关闭态时必须按库存重写处理；
     * 其余更新不需要库存处理。
     */
    fun requiresInventoryForUnclassifiedUpdate(
        localOrderExists: Boolean,
        localLifecycle: OrderLifecycleStatus,
        incomingLifecycle: OrderLifecycleStatus,
        stockShapeUnchanged: Boolean,
    ): Boolean = !localOrderExists ||
        !stockShapeUnchanged ||
        (incomingLifecycle in INVENTORY_CLOSING_LIFECYCLES && incomingLifecycle != localLifecycle)

    /**
     * True only for the three apply decisions. UNCHANGED and IGNORE_STALE return false.
     */
    fun requiresApplicationGuards(decision: BackendSameRevisionDecision): Boolean =
        decision == BackendSameRevisionDecision.APPLY_NEW ||
            decision == BackendSameRevisionDecision.APPLY_NEWER ||
            decision == BackendSameRevisionDecision.APPLY_REFRESH

    fun decideSnapshot(
        storedDigest: String?,
        incomingDigest: String,
        localOrderExists: Boolean,
        localStatus: String? = null,
        incomingStatus: String? = null,
    ): BackendSameRevisionDecision = when {
        // Branch order matters: reopening and terminal-advance checks run before the digest test,
        // so a status change wins even when the digests match.
        !localOrderExists -> BackendSameRevisionDecision.APPLY_NEW
        BackendOrderLifecycleRecoveryPolicy.isReopening(localStatus, incomingStatus) ->
            BackendSameRevisionDecision.IGNORE_STALE
        BackendOrderLifecycleRecoveryPolicy.isTerminalAdvance(localStatus, incomingStatus) ->
            BackendSameRevisionDecision.APPLY_NEWER
        // A null stored digest never counts as UNCHANGED. It falls through to APPLY_REFRESH even
        // when the incoming digest is present.
        storedDigest != null && storedDigest == incomingDigest -> BackendSameRevisionDecision.UNCHANGED
        else -> BackendSameRevisionDecision.APPLY_REFRESH
    }

    /**
     * A null, zero or negative id fails the first check. For example, ids [3, 5, 3] pass it, then
     * fail the second because three ids collapse to two distinct values.
     */
    fun requireUniquePositiveIds(ids: List<Long?>, childName: String) {
        require(ids.all { it != null && it > 0L }) { "后台完整订单${childName}缺少有效主键" }
        require(ids.size == ids.distinct().size) { "后台完整订单包含重复${childName}主键" }
    }

    /**
     * Kotlin's toHexString defaults to lowercase, so the SHA-256 result is always 64 lowercase hex
     * characters.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun canonicalDigest(snapshot: JSONObject): String =
        MessageDigest.getInstance("SHA-256")
            .digest(canonicalJson(snapshot).toByteArray(Charsets.UTF_8))
            .toHexString()

    /**
     * Throws IllegalArgumentException when the stock shape differs, blocking the payment
     * reconciliation path from editing order items.
     */
    fun requirePaymentReconciliationStockShapeUnchanged(
        localGoods: List<OrderGoodsItemEntity>,
        localPackages: List<OrderPackageItemEntity>,
        incomingGoods: JSONArray,
        incomingPackages: JSONArray,
    ) {
        require(
            isPaymentReconciliationStockShapeUnchanged(
                localGoods = localGoods,
                localPackages = localPackages,
                incomingGoods = incomingGoods,
                incomingPackages = incomingPackages,
            ),
        ) { "支付对账入口不能旁路库存投影修改订单菜品" }
    }

    fun isPaymentReconciliationStockShapeUnchanged(
        localGoods: List<OrderGoodsItemEntity>,
        localPackages: List<OrderPackageItemEntity>,
        incomingGoods: JSONArray,
        incomingPackages: JSONArray,
    ): Boolean {
        // BigDecimal equality counts scale, so quantities are stripped of trailing zeros, making
        // 2.00 and 2.0 both 2. A null or non-positive specId becomes 0, a null refund becomes
        // zero, and sorting by id makes list order irrelevant.
        val current = BackendOrderStockShape(
            goods = localGoods.map { item ->
                GoodsStockShape(
                    id = item.id,
                    detailId = item.detailId,
                    targetId = item.goodsId,
                    specId = item.specId?.takeIf { it > 0L } ?: 0L,
                    quantity = item.quantity?.stripTrailingZeros(),
                    refundCount = (item.refundCount ?: BigDecimal.ZERO).stripTrailingZeros(),
                )
            }.sortedBy { it.id },
            packages = localPackages.map { item ->
                PackageStockShape(
                    id = item.id,
                    detailId = item.detailId,
                    targetId = item.packageId,
                    quantity = item.quantity,
                    refundCount = item.refundCount ?: 0,
                )
            }.sortedBy { it.id },
        )
        // A null element fails with its index instead of being skipped. Any other element must be
        // a JSON object.
        val incoming = BackendOrderStockShape(
            goods = (0 until incomingGoods.size).map { index ->
                val item = requireNotNull(incomingGoods.getJSONObject(index)) {
                    "支付对账订单菜品结构无效 index=$index"
                }
                // The JSON field goodsId maps to targetId. Normalization is identical to the local
                // side, so equal data yields equal shapes.
                GoodsStockShape(
                    id = item.getLong("id"),
                    detailId = item.getLong("detailId"),
                    targetId = item.getLong("goodsId"),
                    specId = item.getLong("specId")?.takeIf { it > 0L } ?: 0L,
                    quantity = item.getBigDecimal("quantity")?.stripTrailingZeros(),
                    refundCount = (item.getBigDecimal("refundCount") ?: BigDecimal.ZERO)
                        .stripTrailingZeros(),
                )
            }.sortedBy { it.id },
            packages = (0 until incomingPackages.size).map { index ->
                val item = requireNotNull(incomingPackages.getJSONObject(index)) {
                    "支付对账订单套餐结构无效 index=$index"
                }
                // Package quantities are integers and are compared as-is. Only a missing
                // refundCount is defaulted to 0.
                PackageStockShape(
                    id = item.getLong("id"),
                    detailId = item.getLong("detailId"),
                    targetId = item.getLong("packageId"),
                    quantity = item.getInteger("quantity"),
                    refundCount = item.getInteger("refundCount") ?: 0,
                )
            }.sortedBy { it.id },
        )
        // Every normalized field has to match, including each item's id and detailId.
        return current == incoming
    }

    /**
     * Recursively renders a value with object keys sorted, so the text, and hence the digest, does
     * not depend on key insertion order.
     */
    internal fun canonicalJson(value: Any?): String = when (value) {
        null -> "null"
        is JSONObject -> value.keys.sorted().joinToString(prefix = "{", postfix = "}") { key ->
            "${JSON.toJSONString(key)}:${canonicalJson(value[key])}"
        }
        is JSONArray -> (0 until value.size).map { value[it] }.let { arrayValues ->
            // 只有全部元素都是带 id 的对象时才按 id 规整顺序。
            if (arrayValues.all { it is JSONObject && it.getLong("id") != null }) {
                // Sorts by id, then by canonical text, so elements sharing an id still order
                // deterministically. For example, [{id:2},{id:1}] renders as [{"id":1},{"id":2}].
                arrayValues.sortedWith(
                    compareBy<Any?> { (it as JSONObject).getLongValue("id") }
                        .thenBy(::canonicalJson),
                )
            } else {
                // If any element is not an object with an id, the original order is kept. So [1,2]
                // and [2,1] produce different text and different digests.
                arrayValues
            }
        }.joinToString(prefix = "[", postfix = "]") { canonicalJson(it) }
        is Number, is Boolean, is String -> JSON.toJSONString(value)
        else -> JSON.toJSONString(value)
    }
}
