/*
 * Reads positive Long identifiers from numbers or numeric strings. optional returns null only for
 * an absent or null value, required rejects that too, and readableForSelection turns any invalid
 * value into null instead of throwing.
 */
package com.selvero.xyxpos.core.data.ad

import com.alibaba.fastjson.JSON

object AdRowIdentity {

    fun optional(row: Map<String, Any?>, key: String): Long? {
        val value = row[key] ?: return null
        // Other types, non-numeric strings, fractions such as "3.5" and values beyond the Long
        // range all become null here and fail the check below; 0 and negatives fail too.
        val identity = try {
            when (value) {
                is Number, is String -> value.toString().toBigDecimalOrNull()?.longValueExact()
                else -> null
            }
        } catch (error: ArithmeticException) {
            null
        }
        require(identity != null && identity > 0L) {
            "Invalid advertisement identity field=$key value=$value raw=${JSON.toJSONString(row)}"
        }
        return identity
    }

    fun required(row: Map<String, Any?>, key: String): Long =
        requireNotNull(optional(row, key)) {
            "Missing advertisement identity field=$key raw=${JSON.toJSONString(row)}"
        }

    fun readableForSelection(row: Map<String, Any?>, key: String): Long? =
        try {
            optional(row, key)
        } catch (error: IllegalArgumentException) {
            null
        }
}
