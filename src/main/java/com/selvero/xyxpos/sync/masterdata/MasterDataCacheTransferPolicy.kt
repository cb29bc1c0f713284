/*
 * Decides which master-data cache keys a shop may import and filters incoming cache rows against
 * them. Keys come from each sync task's per-shop storage key with .raw and .status suffixes, plus
 * a shop business-time key for the shop-setting and shop-configuration tasks. The ad-setting task
 * is left out of every key set. incomingRows first rejects rows one by one, then drops every other
 * row sharing a task prefix with a rejected row. Each rejection goes to the failed callback, which
 * rethrows by default.
 */
package com.selvero.xyxpos.sync.masterdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature
import com.selvero.xyxpos.core.data.realdata.RealDataSyncTask
import java.util.concurrent.CancellationException

/** 主数据缓存键白名单与行筛选。 */
internal object MasterDataCacheTransferPolicy {
    /**
     * A linked set keeps declaration order, and ad setting is left out even when it is enabled by
     * default.
     */
    fun defaultTaskNames(): Set<String> =
        RealDataSyncTask.entries.filter { it.enabledByDefault && it != RealDataSyncTask.AD_SETTING }.mapTo(linkedSetOf()) { it.name }

    fun keys(shopId: Long, taskNames: Set<String>): List<String> {
        require(shopId > 0L) { "主数据缓存缺少真实店铺 shopId=$shopId" }
        // An unknown task name fails the whole call instead of being skipped.
        require(taskNames.all { taskName -> RealDataSyncTask.entries.any { it.name == taskName } }) {
            "主数据缓存任务无效 tasks=$taskNames"
        }
        return RealDataSyncTask.entries
            .filter { it.name in taskNames && it != RealDataSyncTask.AD_SETTING }
            .flatMap { task ->
                val key = task.storageKeyForShop(shopId)
                // Both tasks add the same business-time key, so asking for both yields it twice
                // (for shopId 7, "real_data.shop_business_time.7.raw" appears twice). incomingRows
                // collapses it with toSet.
                val businessTimeKeys = if (task == RealDataSyncTask.SHOP_SETTING || task == RealDataSyncTask.SHOP_CONFIGURATION) {
                    listOf("real_data.shop_business_time.$shopId.raw")
                } else {
                    emptyList()
                }
                listOf("$key.raw", "$key.status") + businessTimeKeys
            }
    }

    /** 与 keys 相同，但不含营业时间缓存键。 */
    fun invalidationKeys(shopId: Long, taskNames: Set<String>): List<String> =
        keys(shopId, taskNames).filterNot { it == "real_data.shop_business_time.$shopId.raw" }

    /** 业务设备全量同步使用默认任务，其余模式沿用声明的任务。 */
    fun incomingTaskNames(mode: MasterDataSyncMode, declared: Set<String>): Set<String> =
        if (mode == MasterDataSyncMode.FULL_FOR_BUSINESS_DEVICE) defaultTaskNames() else declared

    /** Default tasks whose tables (other than core_key_value) belong to one of the given domains. */
    fun tasksDependingOnDomains(unappliedDomains: Set<String>): Set<String> =
        RealDataSyncTask.entries
            .filter { it.name in defaultTaskNames() }
            .filter { task ->
                MasterDataDistributionScopes.forTasks(listOf(task)).tableNames
                    .filterNot { it == "core_key_value" }
                    .any { table ->
                        with(MasterDataIsolationPolicy) { unappliedDomains.contains(domain(table)) }
                    }
            }
            .mapTo(linkedSetOf()) { it.name }

    /** Default tasks that use any of the given tables (other than core_key_value). */
    fun tasksAffectedByTables(appliedTableNames: Set<String>): Set<String> =
        RealDataSyncTask.entries
            .filter { it.name in defaultTaskNames() }
            .filter { task ->
                MasterDataDistributionScopes.forTasks(listOf(task)).tableNames
                    .any { table -> table != "core_key_value" && table in appliedTableNames }
            }
            .mapTo(linkedSetOf()) { it.name }

    /** 筛选可导入的缓存行；无效行交给 failed 处理后剔除。 */
    fun incomingRows(
        table: MasterDataTableSnapshot,
        shopId: Long,
        taskNames: Set<String> = defaultTaskNames(),
        blockedTaskNames: Set<String> = emptySet(),
        failed: (Map<String, Any?>, Exception) -> Unit = { _, error -> throw error },
    ): List<Map<String, Any?>> {
        require(shopId > 0L) { "主数据缓存缺少真实店铺 shopId=$shopId" }
        // Ad-setting rows are matched on their own so they can be dropped without being reported
        // as disallowed keys.
        val adKeys = RealDataSyncTask.AD_SETTING.storageKeyForShop(shopId).let { setOf("$it.raw", "$it.status") }
        val allowed = keys(shopId, taskNames).toSet()
        // Only blocked tasks that were also requested count. The business-time key is never held
        // back, because invalidationKeys leaves it out.
        val invalidationKeys = invalidationKeys(
            shopId = shopId,
            taskNames = blockedTaskNames.intersect(taskNames),
            ).toSet()
        // Conflicts are looked for only among allowed keys. A key conflicts when it has several
        // rows whose decoded entities are not all equal, or when any of those rows fails to
        // decode.
        val candidates = table.rows.filter { row -> row["key"] in allowed }
        val conflictingKeys = candidates.groupBy { row -> row["key"] }
            .filterValues { rows ->
                rows.size > 1 && try {
                    rows.map(MasterDataCacheRowDecoder::decode).distinct().size > 1
                } catch (error: IllegalArgumentException) {
                    true
                }
            }

        // 同一任务前缀下任一缓存项失败时，其余缓存项一并隔离；只记录首个失败原因。
        val failedTaskPrefixes = linkedMapOf<String, Exception>()
        // Checks run in a fixed order, so a row reports the first rule it breaks: conflict, then
        // allowed key with a string value, then decoding, then the blocked-task hold. Identical
        // copies pass, and distinctBy keeps the first one.
        val isolatedRows = table.rows.mapNotNull { row ->
            try {
                if (row["key"] in adKeys) {
                    null
                } else {
                    require(row["key"] !in conflictingKeys) {
                        "主数据缓存同键副本冲突 shopId=$shopId key=${row["key"]} raw=${JSON.toJSONString(conflictingKeys[row["key"]], SerializerFeature.WriteMapNullValue)}"
                    }
                    require(row["key"] in allowed && row["value"] is String) {
                        "主数据缓存键或正文无效 shopId=$shopId raw=${JSON.toJSONString(row, SerializerFeature.WriteMapNullValue)}"
                    }
                    MasterDataCacheRowDecoder.decode(row)
                    require(row["key"] !in invalidationKeys) {
                        "主数据任务正式数据尚未应用，保留关联缓存 shopId=$shopId raw=${JSON.toJSONString(row, SerializerFeature.WriteMapNullValue)}"
                    }
                    row
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                val key = row["key"] as? String
                if (key in allowed) {
                    // The prefix is the key with its last dot segment cut off, so K.raw and
                    // K.status both give K. The key cannot be null here, because allowed holds
                    // only strings.
                    val taskPrefix = requireNotNull(key).substringBeforeLast('.')
                    // Only the first failure for each prefix is kept as the cause.
                    if (failedTaskPrefixes[taskPrefix] == null) {
                        failedTaskPrefixes[taskPrefix] = error
                    }
                }
                failed(row, error)
                null
            }
        }.distinctBy { row -> row["key"] }

        // In the second pass, a row whose prefix had any failure is reported with that first cause
        // and dropped. For example, K.status is dropped when K.raw failed.
        return isolatedRows.mapNotNull { row ->
            try {
                // The cast holds because only allowed string keys get through the first pass.
                val outputPrefix = (row["key"] as String).substringBeforeLast('.')
                failedTaskPrefixes[outputPrefix]?.let { cause ->
                    throw IllegalArgumentException(
                        "主数据缓存关联项失败，保留本机任务缓存 shopId=$shopId task=$outputPrefix raw=${JSON.toJSONString(row, SerializerFeature.WriteMapNullValue)}",
                        cause,
                    )
                }
                row
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                failed(row, error)
                null
            }
        }
    }
}
