/*
 * Builds one CoreKeyValueEntity from a raw cache row map, requiring string key and value fields
 * and an updatedAt value. Any missing or mistyped field is rethrown with the whole row serialized,
 * nulls included, and the original exception kept as its cause.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity

internal object MasterDataCacheRowDecoder {
    fun decode(row: Map<String, Any?>): CoreKeyValueEntity = try {
        CoreKeyValueEntity(
            key = requireNotNull(row["key"] as? String) { "缓存 key 缺失或类型错误" },
            value = requireNotNull(row["value"] as? String) { "缓存 value 缺失或类型错误" },
            updatedAt = requireNotNull(MasterDataRowValues.long(row, "updatedAt", "updated_at")) { "缓存 updatedAt 缺失" },
        )
    } catch (error: IllegalArgumentException) {
        throw IllegalArgumentException("主数据缓存字段无效: ${error.message} raw=${JSON.toJSONString(row, SerializerFeature.WriteMapNullValue)}", error)
    }
}
