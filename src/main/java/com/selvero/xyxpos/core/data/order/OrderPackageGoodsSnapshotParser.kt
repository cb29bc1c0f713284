/*
 * Converts the sub-goods of a package to and from a JSON array string. encode checks each Item and
 * writes it as an object with six keys. requireValidCanonical reads that form back strictly and
 * throws IllegalArgumentException on a blank string, an empty array, a non-object element, an
 * extra key or a bad value. parse is the lenient reader for showing history: it logs failures and
 * drops bad elements instead of throwing. The private number helpers accept ids and quantities
 * only as JSON numbers, but accept price as a number or a string.
 */
package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.log.diagnosticOrNull
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

object OrderPackageGoodsSnapshotParser {
    /**
     * These are the only keys requireValidCanonical allows in an element, and they match the keys
     * encode writes.
     */
    private val CANONICAL_FIELDS = setOf(
        "id",
        "goodsId",
        "goodsName",
        "quantity",
        "price",
        "stallId"
    )

    data class Item(
        val relationId: Long,
        val goodsId: Long,
        val goodsName: String,
        val quantity: Int,
        val price: BigDecimal,
        val stallId: Long? = null
    )

    /**
     * An empty list gives null, not "[]". Any invalid item throws from require before anything is
     * returned.
     */
    fun encode(items: List<Item>): String? {
        if (items.isEmpty()) return null

        return JSONArray().also { array ->
            items.forEachIndexed { index, subGoods ->
                require(subGoods.relationId > 0L) {
                    "套餐子菜缺少有效关系 ID index=$index"
                }
                require(subGoods.goodsId > 0L) {
                    "套餐子菜缺少有效菜品 ID index=$index"
                }
                require(subGoods.quantity > 0) { "套餐子菜数量无效 index=$index" }
                require(subGoods.price.signum() >= 0) { "套餐子菜价格无效 index=$index" }
                require(subGoods.stallId == null || subGoods.stallId > 0L) {
                    "套餐子菜档口 ID 无效 index=$index"
                }
                // In org.json, putting a null value removes the key, so a null stallId is left out
                // of the output. requireValidCanonical reads a missing stallId as null.
                array.put(
                    JSONObject()
                        .put("id", subGoods.relationId)
                        .put("goodsId", subGoods.goodsId)
                        .put("goodsName", subGoods.goodsName)
                        .put("quantity", subGoods.quantity)
                        .put("price", subGoods.price)
                        .put("stallId", subGoods.stallId)
                )
            }
        }.toString()
    }

    /**
     * context is put at the front of every error message so the caller can tell which record
     * failed.
     */
    fun requireValidCanonical(rawValue: String?, context: String): List<Item> {
        val value = rawValue?.trim().orEmpty()
        require(value.isNotEmpty()) { "$context 缺少套餐子菜快照" }
        val array = try {
            JSONArray(value)
        } catch (error: Throwable) {
            throw IllegalArgumentException("$context 套餐子菜快照不是合法 JSON 数组", error)
        }
        require(array.length() > 0) { "$context 套餐子菜快照不能为空数组" }

        return buildList(array.length()) {
            for (index in 0 until array.length()) {
                val itemObject = array.optJSONObject(index)
                    ?: throw IllegalArgumentException("$context 套餐子菜快照必须由对象组成 index=$index")
                // For example, an element that has a "remark" key fails with fields=[remark].
                val extraFields = itemObject.keys().asSequence()
                    .filterNot { it in CANONICAL_FIELDS }
                    .toList()
                require(extraFields.isEmpty()) {
                    "$context 套餐子菜包含非 AssPackageGoods 快照字段 " +
                        "index=$index fields=$extraFields"
                }
                // Ids must be JSON numbers above zero. A string such as "12" gives null here, so
                // the read throws.
                val relationId = itemObject.opt("id").toCanonicalPositiveLong()
                    ?: throw IllegalArgumentException("$context 套餐子菜缺少有效关系 ID index=$index")
                val goodsId = itemObject.opt("goodsId").toCanonicalPositiveLong()
                    ?: throw IllegalArgumentException("$context 套餐子菜缺少有效菜品 ID index=$index")
                // If goodsName is missing or is not a string, it becomes an empty string rather
                // than an error.
                val goodsName = itemObject.opt("goodsName") as? String ?: ""
                val quantity = itemObject.opt("quantity")
                    .toCanonicalPositiveInt()
                    ?: throw IllegalArgumentException("$context 套餐子菜数量无效 index=$index")
                // Price may be a number or a string, so "12.50" reads as 12.50. A value of -1
                // gives null and the read throws.
                val price = itemObject.opt("price")
                    .toCanonicalNonNegativeBigDecimal()
                    ?: throw IllegalArgumentException("$context 套餐子菜价格无效 index=$index")
                // A missing or JSON-null stallId gives null. A stallId that is present but is 0 or
                // a string throws.
                val stallId = if (
                    itemObject.has("stallId") && !itemObject.isNull("stallId")
                ) {
                    itemObject.opt("stallId").toCanonicalPositiveLong()
                        ?: throw IllegalArgumentException(
                            "$context 套餐子菜档口 ID 无效 index=$index"
                        )
                } else {
                    null
                }
                add(
                    Item(
                        relationId = relationId,
                        goodsId = goodsId,
                        goodsName = goodsName,
                        quantity = quantity,
                        price = price,
                        stallId = stallId
                    )
                )
            }
        }
    }

    /**
     * Blank input gives an empty list. This reader never throws for bad data.
     */
    fun parse(rawValue: String?): List<Item> {
        val value = rawValue?.trim().orEmpty()
        if (value.isBlank()) return emptyList()

        val array = try {
            JSONArray(value)
        } catch (error: Exception) {
            // If the whole string is not a JSON array, the failure is logged and nothing is shown.
            logDisplayFailure(value, error)
            return emptyList()
        }
        // Each element is parsed separately, so one bad element is dropped while the others are
        // kept.
        return (0 until array.length()).mapNotNull { index ->
            try {
                val itemObject = array.optJSONObject(index)
                    ?: throw IllegalArgumentException("套餐子菜不是对象 index=$index")
                Item(
                    relationId = requireNotNull(
                        itemObject.opt("id").toCanonicalPositiveLong()
                    ),
                    goodsId = requireNotNull(
                        itemObject.opt("goodsId").toCanonicalPositiveLong()
                    ),
                    goodsName = itemObject.optString("goodsName").ifBlank {
                        // A blank name falls back to the id text, so goodsId 7 shows as "7".
                        // goodsId has already passed requireNotNull, so this value is not null.
                        itemObject.opt("goodsId").toCanonicalPositiveLong().toString()
                    },
                    quantity = requireNotNull(
                        itemObject.opt("quantity").toCanonicalPositiveInt()
                    ),
                    price = itemObject.opt("price")
                        .toCanonicalNonNegativeBigDecimal()
                        ?: BigDecimal.ZERO,
                    stallId = itemObject.opt("stallId").toCanonicalPositiveLong()
                )
            } catch (error: Exception) {
                // The log entry holds both the failing index and the full raw snapshot.
                logDisplayFailure("index=$index raw=$value", error)
                null
            }
        }
    }

    private fun logDisplayFailure(raw: String, failure: Exception) {
        // The error log is run through diagnosticOrNull under the key package_snapshot_display.
        diagnosticOrNull("package_snapshot_display") {
            CoreLogger.e("PackageSnapshot", "套餐历史回显失败 raw=$raw", failure)
        }
    }

    /**
     * 只接受 JSON 数字形态的正整数；字符串、小数或非数字都视为无效。
     */
    private fun Any?.toCanonicalPositiveLong(): Long? {
        // The number is turned into text and then parsed, so 3.0 gives "3.0" and fails, which
        // rejects decimals. A value of 5 stays 5.
        val value = when (this) {
            is Number -> toString().toLongOrNull()
            else -> null
        }
        // Zero and negative values give null.
        return value?.takeIf { it > 0L }
    }

    /**
     * A Long such as 3000000000 is outside the Int range, so toIntOrNull gives null.
     */
    private fun Any?.toCanonicalPositiveInt(): Int? {
        val value = when (this) {
            is Number -> toString().toIntOrNull()
            else -> null
        }
        return value?.takeIf { it > 0 }
    }

    /** NaN/Infinity 等无法转换的数值以及负数都返回 null */
    private fun Any?.toCanonicalNonNegativeBigDecimal(): BigDecimal? {
        // A Double NaN gives the text "NaN", which cannot be parsed, so the result is null.
        val value = when (this) {
            is Number -> toString().toBigDecimalOrNull()
            is String -> toBigDecimalOrNull()
            else -> null
        }
        return value?.takeIf { it.signum() >= 0 }
    }
}
