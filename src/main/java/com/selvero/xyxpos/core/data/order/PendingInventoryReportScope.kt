/*
 * Collects the (target type, target id) inventory targets that a pending plan touches for one
 * shop, from INVENTORY requests and from guard queries that read goods_inventory. Each entry is
 * parsed on its own: a malformed or other-shop entry goes to failed and is skipped, cancellation
 * is rethrown, and other request kinds or tables add nothing.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import java.util.concurrent.CancellationException

internal object PendingInventoryReportScope {
    /**
     * Captures everything after WHERE up to the end of the query, so columns are only searched for
     * in the goods_inventory condition.
     */
    private val inventoryWhere =
        Regex("\\bFROM\\s+\"?goods_inventory\"?\\s+WHERE\\s+(.+)$", RegexOption.IGNORE_CASE)

    fun targets(
        shopId: Long,
        plan: JSONObject,
        failed: (Any?, Exception) -> Unit,
    ): Set<Pair<String, Long>> {
        require(shopId > 0 && plan.getLongValue("shopId") == shopId)
        return buildSet {
            plan.getJSONArray("requests").orEmpty().mapNotNull { requestValue ->
                try {
                    val request = requestValue as JSONObject
                    if (request.getString("kind") != "INVENTORY") return@mapNotNull emptySet<Pair<String, Long>>()
                    val body = requireNotNull(request.getJSONObject("body"))
                    require(body.getLongValue("deptId") == shopId)
                    setOf(target(body.getString("type"), body.getLongValue("id")))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed(requestValue, e)
                    null
                }
            }.forEach(::addAll)
            plan.getJSONArray("guards").orEmpty().mapNotNull { guardValue ->
                try {
                    val guard = requireNotNull((guardValue as JSONObject).getString("query"))
                    val located = inventoryWhere.find(guard) ?: return@mapNotNull emptySet<Pair<String, Long>>()
                    val where = located.groupValues[1]
                    // Example: WHERE dept_id IS 7 AND target_type IS 'SPECIFICATION' AND target_id
                    // IS 42 with shopId 7 yields (SPEC, 42).
                    require(number(where, "dept_id") == shopId)
                    val type = requireNotNull(
                        Regex("\"?target_type\"?\\s+IS\\s+'([^']+)'", RegexOption.IGNORE_CASE)
                            .find(where)?.groupValues?.get(1),
                    )
                    setOf(target(type, number(where, "target_id")))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed(guardValue, e)
                    null
                }
            }.forEach(::addAll)
        }
    }

    /**
     * The lookahead needs whitespace or end of text after the digits, so "dept_id IS 7)" does not
     * match. No match, or a number too large for Long, throws IllegalArgumentException, which
     * targets passes to failed.
     */
    private fun number(where: String, column: String): Long =
        requireNotNull(
            Regex("\"?$column\"?\\s+IS\\s+(\\d+)(?=\\s|$)", RegexOption.IGNORE_CASE)
                .find(where)?.groupValues?.get(1)?.toLongOrNull(),
        )

    private fun target(type: String?, id: Long): Pair<String, Long> {
        // SPECIFICATION is turned into SPEC before the check against GoodsInventoryTargetType
        // values, so both spellings give the same pair.
        val normalized = if (type == "SPECIFICATION") "SPEC" else type
        require(GoodsInventoryTargetType.entries.any { it.value == normalized } && id > 0)
        return requireNotNull(normalized) to id
    }
}
