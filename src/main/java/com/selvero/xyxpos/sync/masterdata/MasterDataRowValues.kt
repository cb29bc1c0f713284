/*
 * Reads typed values from a loosely typed row, trying each key name in order. decimal is the
 * shared numeric path: long, integer and the number branch of boolean all go through it. Any value
 * that cannot be read exactly throws IllegalArgumentException naming the first key, instead of
 * being dropped.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import java.math.BigDecimal

object MasterDataRowValues {
    /**
     * 按顺序返回第一个存在于行中的键对应的值；所有键都不存在时返回 null。
     */
    fun value(row: Map<String, Any?>, vararg keys: String): Any? {
        // A key that is present with a null value wins over later keys, so the result is null
        // rather than the next key's value.
        val key = keys.firstOrNull(row::containsKey)
        return if (key == null) null else row[key]
    }

    fun text(row: Map<String, Any?>, vararg keys: String): String? {
        val value = value(row, *keys) ?: return null
        // Maps and collections become JSON text, and everything else uses toString.
        return when (value) {
            is Map<*, *>, is Collection<*> -> JSON.toJSONString(value)
            else -> value.toString()
        }
    }

    fun decimal(row: Map<String, Any?>, vararg keys: String): BigDecimal? {
        val value = value(row, *keys) ?: return null
        // Numbers are parsed through their string form, so a Double 1.5 becomes 1.5, while NaN
        // fails to parse and throws.
        return when (value) {
            is BigDecimal -> value
            is Number, is String -> value.toString().toBigDecimalOrNull()
                ?: throw invalid(keys.first(), value)
            else -> throw IllegalArgumentException("主数据字段不是数值 field=${keys.first()} value=$value")
        }
    }

    fun long(row: Map<String, Any?>, vararg keys: String): Long? = decimal(row, *keys)
        ?.let { decimal ->
            try {
                // Fractions and out-of-range values throw; for example 2.5 fails, while 2.0 gives
                // 2.
                decimal.longValueExact()
            } catch (error: ArithmeticException) {
                throw invalid(keys.first(), value(row, *keys), error)
            }
        }

    fun integer(row: Map<String, Any?>, vararg keys: String): Int? = decimal(row, *keys)?.let { decimal ->
        try {
            decimal.intValueExact()
        } catch (error: ArithmeticException) {
            throw invalid(keys.first(), value(row, *keys), error)
        }
    }

    fun boolean(row: Map<String, Any?>, vararg keys: String): Boolean? {
        val value = value(row, *keys) ?: return null
        return when (value) {
            is Boolean -> value
            is Number -> {
                val decimal = requireNotNull(decimal(row, *keys))
                // Only numeric 0 and 1 count as booleans, so 2 or 0.5 throws.
                when {
                    decimal.signum() == 0 -> false
                    decimal.compareTo(BigDecimal.ONE) == 0 -> true
                    else -> throw invalid(keys.first(), value)
                }
            }
            is String -> when (value.trim().lowercase()) {
                "1", "true", "y", "yes" -> true
                "0", "false", "n", "no" -> false
                else -> throw invalid(keys.first(), value)
            }
            else -> throw invalid(keys.first(), value)
        }
    }

    private fun invalid(field: String, value: Any?, cause: Throwable? = null): IllegalArgumentException =
        IllegalArgumentException("主数据字段格式无效 field=$field value=$value", cause)
}
