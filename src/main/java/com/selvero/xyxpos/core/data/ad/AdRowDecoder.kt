/*
 * Turns loosely typed map rows, as parsed from JSON, into AdPlanEntity and AdMaterialEntity
 * values, throwing IllegalArgumentException on any field it cannot read. Identifiers go through
 * AdRowIdentity, and numbers go through BigDecimal so that "5", 5 and 5.0 decode alike. The shop
 * id always comes from the caller, not the row. Error messages carry the key, the value and the
 * whole row serialized with fastjson.
 */
package com.selvero.xyxpos.core.data.ad

import com.alibaba.fastjson.JSON
import java.math.BigDecimal
import java.util.Locale

object AdRowDecoder {

    /**
     * Missing keys become null fields, except id, which must be present and positive.
     * expectedShopId must be positive and must match any deptId in the row.
     */
    fun plan(row: Map<String, Any?>, expectedShopId: Long): AdPlanEntity =
        AdPlanEntity(
            id = AdRowIdentity.required(row, "id"),
            positionCode = text(row, "positionCode"),
            positionName = text(row, "positionName"),
            terminalType = text(row, "terminalType"),
            targetSrc = text(row, "targetSrc"),
            planName = text(row, "planName"),
            planCode = text(row, "planCode"),
            coverUrl = text(row, "coverUrl"),
            playType = text(row, "playType"),
            playStartTime = text(row, "playStartTime"),
            playEndTime = text(row, "playEndTime"),
            status = readBoolean(row, "status"),
            deptId = shopId(row, expectedShopId),
            publish = readBoolean(row, "publish"),
            materialCount = readLong(row, "materialCount"),
            createBy = text(row, "createBy"),
            createTime = text(row, "createTime"),
            updateBy = text(row, "updateBy"),
            updateTime = text(row, "updateTime")
        )

    /**
     * Both id and planId must be present and positive. Duration and sortOrder must be whole
     * numbers that fit in an Int.
     */
    fun material(row: Map<String, Any?>, expectedShopId: Long): AdMaterialEntity =
        AdMaterialEntity(
            id = AdRowIdentity.required(row, "id"),
            planId = AdRowIdentity.required(row, "planId"),
            name = text(row, "name"),
            type = text(row, "type"),
            url = text(row, "url"),
            thumbnailUrl = text(row, "thumbnailUrl"),
            duration = integer(row, "duration"),
            linkType = text(row, "linkType"),
            linkUrl = text(row, "linkUrl"),
            linkParam = text(row, "linkParam"),
            sortOrder = integer(row, "sortOrder"),
            status = readBoolean(row, "status"),
            deptId = shopId(row, expectedShopId),
            positionCode = text(row, "positionCode"),
            createBy = text(row, "createBy"),
            createTime = text(row, "createTime"),
            updateBy = text(row, "updateBy"),
            updateTime = text(row, "updateTime")
        )

    /**
     * Returns expected rather than the row's value, so deptId is filled even when the row lacks
     * it. With expected 7, a row deptId of 7 or a missing one passes, while 8 throws.
     */
    private fun shopId(row: Map<String, Any?>, expected: Long): Long {
        require(expected > 0L) { "广告解码缺少真实店铺 shopId=$expected" }
        val actual = AdRowIdentity.optional(row, "deptId")
        require(actual == null || actual == expected) {
            "广告店铺不匹配 expected=$expected actual=$actual raw=${JSON.toJSONString(row)}"
        }
        return expected
    }

    /**
     * Nested maps and lists are kept as JSON text rather than their toString form. Any other
     * non-null value, numbers included, is stringified.
     */
    private fun text(row: Map<String, Any?>, key: String): String? {
        val value = row[key] ?: return null
        return when (value) {
            is Map<*, *>, is Collection<*> -> JSON.toJSONString(value)
            else -> value.toString()
        }
    }

    private fun number(row: Map<String, Any?>, key: String): BigDecimal? {
        val value = row[key] ?: return null
        // Booleans and other types are rejected, not converted, and a non-decimal string such as
        // "abc" also throws.
        if (value !is Number && value !is String) throw invalid(row, key)
        return value.toString().toBigDecimalOrNull() ?: throw invalid(row, key)
    }

    private fun integer(row: Map<String, Any?>, key: String): Int? =
        try {
            // intValueExact throws on a fraction or an overflow, so 2.5 or 3000000000 fail while
            // 2.0 gives 2.
            number(row, key)?.intValueExact()
        } catch (error: ArithmeticException) {
            throw invalid(row, key, error)
        }

    private fun readLong(row: Map<String, Any?>, key: String): Long? =
        try {
            // Same rule as integer, bounded by the Long range.
            number(row, key)?.longValueExact()
        } catch (error: ArithmeticException) {
            throw invalid(row, key, error)
        }

    private fun readBoolean(row: Map<String, Any?>, key: String): Boolean? {
        val value = row[key] ?: return null
        if (value is Boolean) return value
        // A numeric flag must equal 0 or 1 by value, so 1.0 is true and 2 throws. compareTo is
        // used because BigDecimal equals also compares scale.
        if (value is Number) {
            val number = requireNotNull(number(row, key))
            return when {
                number.compareTo(BigDecimal.ZERO) == 0 -> false
                number.compareTo(BigDecimal.ONE) == 0 -> true
                else -> throw invalid(row, key)
            }
        }
        if (value !is String) throw invalid(row, key)
        // Strings are trimmed and lowercased with the root locale, so " YES " reads true. Any word
        // outside these lists throws.
        return when (value.trim().lowercase(Locale.ROOT)) {
            "1", "y", "yes", "true" -> true
            "0", "n", "no", "false" -> false
            else -> throw invalid(row, key)
        }
    }

    /**
     * cause carries the ArithmeticException from the exact conversions.
     */
    private fun invalid(row: Map<String, Any?>, key: String, cause: Throwable? = null): IllegalArgumentException =
        IllegalArgumentException("广告字段无效 field=$key value=${row[key]} raw=${JSON.toJSONString(row)}", cause)
}
