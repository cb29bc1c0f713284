/*
 * Downloads master data task by task from the backend, passes each body to the writer for that
 * task, and saves the raw body and a status record in the key-value table. syncTasks normalizes
 * the task list and runs each task inside runBlocking. Each task first passes the admission check
 * and the shop-scope check, then goes through runTask, which fetches, checks again, reuses a
 * matching status or applies and records. The restore, push and queue entry points call the same
 * fetch, apply and invalidate helpers and share apiService, admissionValidation and the database.
 * A Single does nothing until it is subscribed, and it then blocks the subscribing thread.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.ad.AdvertisementShopTimeZoneStore
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.desk.DeskRuntimeRecoveryBaseline
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfigManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.ADManagerUtil
import com.selvero.xyxpos.core.util.DeskInfoUtil
import io.reactivex.Single
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody

/**
 * 主数据下载引擎：按任务从后台拉取主数据，交给各自的写入器落库。
 *
 * 每个任务成功后在 key-value 表里记录原始数据（K.raw）与状态（K.status：行数与请求指纹），K 为
 * storageKeyForShop；同一内容再次下载时复用行数、跳过写库。
 * admissionValidation 在每个任务开始和写库前执行，抛出即拒绝本任务。
 */
class RealDataSyncRepository(
    private val apiService: RealDataApiService = CoreNetwork.createService(RealDataApiService::class.java),
    private val admissionValidation: () -> Unit = {},
) {
    // APPLY_VERSION is written into every status record and passed to the reuse check.
    // SHOP_INFO_VO_KEY marks the shop-setting endpoint whose object body is merged as it is
    // instead of being wrapped.
    private companion object {
        const val TAG = "RealDataSyncRepository"
        const val APPLY_VERSION = 1
        const val SHOP_INFO_VO_KEY = "shopInfoVO"
    }

    /**
     * 下载 tasks；onStarted 在每个任务开始前调用，onTaskFinished 在每个任务结束后调用。
     */
    fun syncTasks(
        tasks: List<RealDataSyncTask>,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        onStarted: suspend (RealDataSyncTask) -> Unit = {},
        onTaskFinished: suspend (RealDataSyncTaskResult) -> Unit = {},
    ): Single<RealDataSyncSummary> = Single.fromCallable {
        // Taken before runBlocking, so the summary's start time covers the whole batch.
        val startedAt = System.currentTimeMillis()
        val results = runBlocking {
            executeRealDataSyncTasks(RealDataSyncTask.normalizeTasks(tasks)) { task ->
                admissionValidation()
                ShopDataScope.requireUnchanged(expectedShopToken)
                onStarted(task)
                val result = try {
                    runTask(task, expectedShopToken)
                } catch (error: Exception) {
                    // Kotlin's coroutine CancellationException is this JVM class, so cancellation
                    // is rethrown and never reported as a task failure.
                    if (error is java.util.concurrent.CancellationException) throw error
                    CoreLogger.e(TAG, "real data task failed task=${task.logName}", error)
                    // Checked again after the failure so that a shop switch escapes as an
                    // exception instead of being reported as an ordinary failed task.
                    ShopDataScope.requireUnchanged(expectedShopToken)
                    // A blank message falls back to the class name, for example
                    // "IllegalStateException" when the exception has no message.
                    RealDataSyncTaskResult(
                        task = task,
                        success = false,
                        message = error.message.orEmpty().ifBlank { error::class.java.simpleName },
                    )
                }
                // Called for successful and failed results alike, always after onStarted for the
                // same task.
                onTaskFinished(result)
                result
            }
        }
        RealDataSyncSummary(results = results, startedAtMillis = startedAt)
    }

    /** 以当前桌台运行态为基线重新下载桌台数据，只恢复下载期间未被本地改动的桌台。 */
    fun restoreDeskRuntimeFromBackend(expectedShopToken: ShopDataScopeToken): Single<RealDataSyncTaskResult> =
        Single.fromCallable {
            admissionValidation()
            val database = CoreDatabaseManager.database
            // The baseline is captured before the network wait, and admission is checked again
            // after it. The remote desks are then applied against that baseline.
            val baseline = DeskRuntimeRecoveryBaseline.capture(database, expectedShopToken)
            val body = fetchData(apiService.fetchDeskData()) as JSONObject
            admissionValidation()
            val applied = DeskInfoUtil.syncRemoteDeskPayloadBlocking(body, baseline, expectedShopToken, database)
            // Deleting the status makes the next regular DESK_DATA sync write again instead of
            // reusing the row count.
            invalidateTaskSnapshot(RealDataSyncTask.DESK_DATA, "desk_runtime_restore")
            toTaskResult(RealDataSyncTask.DESK_DATA, applied.rowCount, applied.changed, applied.failures)
        }

    /** 刷新排号配置；结果只供日志与回执使用。 */
    suspend fun syncDiningQueueConfiguration(expectedShopToken: ShopDataScopeToken): RealDataSyncTaskResult {
        admissionValidation()
        // The refresh also receives admissionValidation. rowCount is 1 when something changed and
        // 0 otherwise.
        val changed = DiningQueueConfigManager.refresh(expectedShopToken, admissionValidation)
        return RealDataSyncTaskResult(
            task = RealDataSyncTask.DINING_QUEUE_CONFIG,
            success = true,
            rowCount = if (changed) 1 else 0,
            changed = changed,
        )
    }

    /** 广告屏只需要门店身份中的时区：下载门店信息并保存时区。 */
    fun refreshAdvertisementShopIdentity(expectedShopToken: ShopDataScopeToken) {
        admissionValidation()
        // Returns quietly when data is not an object. A missing timeZone is saved as an empty
        // string.
        val shopInfo = fetchData(apiService.fetchShopInfo()) as? JSONObject ?: return
        val zone = shopInfo.getString("timeZone").orEmpty()
        AdvertisementShopTimeZoneStore.save(
            CoreDatabaseManager.database,
            expectedShopToken,
            zone,
            admissionValidation,
        )
    }

    /** 删除任务的已应用状态，下一次下载必定重新写库。 */
    fun invalidateTaskSnapshot(task: RealDataSyncTask, batchNo: String) {
        // The key comes from the currently captured shop, not from a passed token. Both the raw
        // and the status entry are removed.
        val shopId = ShopDataScope.captureToken().shopId
        val base = task.storageKeyForShop(shopId)
        CoreDatabaseManager.database.coreKeyValueDao().deleteByKeys(listOf("$base.raw", "$base.status"))
        CoreLogger.i(TAG, "task snapshot invalidated task=${task.logName} shopId=$shopId batchNo=$batchNo")
    }

    /** 应用后台推送拉取到的单个接口数据（已按路由包装），并使该任务的状态失效。 */
    fun applyPushedEndpointPayload(
        task: RealDataSyncTask,
        payload: JSONObject,
        batchNo: String,
        expectedShopToken: ShopDataScopeToken,
    ): RealDataPushApplyResult {
        admissionValidation()
        ShopDataScope.requireUnchanged(expectedShopToken)
        // The apply failures are kept, and a failure to invalidate is added after the scope check,
        // so a shop switch still escapes as an exception.
        val applied = applyBody(task, payload, expectedShopToken)
        val failures = applied.failures.toMutableList()
        try {
            ShopDataScope.withUnchanged(expectedShopToken) { invalidateTaskSnapshot(task, batchNo) }
        } catch (ce: java.util.concurrent.CancellationException) {
            throw ce
        } catch (failure: Exception) {
            ShopDataScope.requireUnchanged(expectedShopToken)
            failures += failure
        }
        return RealDataPushApplyResult(applied.rowCount, applied.changed, failures)
    }

    private suspend fun runTask(task: RealDataSyncTask, token: ShopDataScopeToken): RealDataSyncTaskResult {
        // The queue config has its own refresh and never touches the raw or status keys.
        if (task == RealDataSyncTask.DINING_QUEUE_CONFIG) return syncDiningQueueConfiguration(token)
        val body = fetchTaskBody(task)
        // Checked again because the network wait may have outlasted an admission change or a shop
        // switch.
        admissionValidation()
        ShopDataScope.requireUnchanged(token)
        val database = CoreDatabaseManager.database
        val statusKey = "${task.storageKeyForShop(token.shopId)}.status"
        val rawKey = "${task.storageKeyForShop(token.shopId)}.raw"
        val status = database.coreKeyValueDao().getByKey(statusKey)?.value?.let(JSONObject::parseObject)
        // A non-null count means the stored status matches this body, so the writer is skipped and
        // the result is marked "reused".
        val reused = status?.let { RealDataTaskStatusReuse.reusableRowCount(it, body, APPLY_VERSION) }
        if (reused != null) {
            return RealDataSyncTaskResult(task = task, success = true, rowCount = reused, message = "reused")
        }
        val applied = applyBody(task, body, token)
        // Status is recorded only after a clean apply, so a task that partly failed is written
        // again on the next download.
        if (applied.failures.isEmpty()) {
            val record = JSONObject()
                .fluentPut("success", true)
                .fluentPut("applyVersion", APPLY_VERSION)
                .fluentPut("appliedPayloadHash", RealDataTaskStatusReuse.payloadFingerprint(body))
                .fluentPut("rowCount", applied.rowCount)
            // The raw and status entries are written together and only while the shop is still the
            // same.
            ShopDataScope.withUnchanged(token) {
                database.coreKeyValueDao().insertOrReplaceAll(
                    listOf(CoreKeyValueEntity(rawKey, body.toJSONString()), CoreKeyValueEntity(statusKey, record.toJSONString()))
                )
            }
        }
        return toTaskResult(task, applied.rowCount, applied.changed, applied.failures)
    }

    /** 按任务下载并包装成写入器读取的形态。 */
    private suspend fun fetchTaskBody(task: RealDataSyncTask): JSONObject = when (task) {
        // Most list endpoints are wrapped under the key their writer reads. SHOP_CONFIGURATION,
        // AD_SETTING and DESK_DATA must return an object or the cast throws.
        RealDataSyncTask.EMPLOYEE -> wrap("employees", fetchData(apiService.fetchEmployeeData()))
        RealDataSyncTask.SHOP_SETTING -> fetchShopSettingBody()
        RealDataSyncTask.SHOP_CONFIGURATION -> fetchData(apiService.fetchShopSetting()) as JSONObject
        RealDataSyncTask.SHOP_NOTES -> wrap("shopNotes", fetchData(apiService.fetchShopNotes()))
        RealDataSyncTask.MEMBER_PROMOTIONS -> wrap("memberPromotions", fetchData(apiService.fetchMemberPromotions()))
        RealDataSyncTask.AD_SETTING -> fetchData(apiService.fetchAdSetting()) as JSONObject
        RealDataSyncTask.PAYMENT_SETTING -> wrap("shopPayChannels", fetchData(apiService.fetchPaymentSetting()))
        RealDataSyncTask.GOODS_DATA -> fetchGoodsBody(GoodsDataEndpointKey.all)
        RealDataSyncTask.DESK_DATA -> fetchData(apiService.fetchDeskData()) as JSONObject
        RealDataSyncTask.GOODS_TYPES,
        RealDataSyncTask.GOODS_SUPPLIES,
        RealDataSyncTask.GOODS_ITEMS,
        RealDataSyncTask.GOODS_PACKAGES -> fetchGoodsBody(listOf(goodsEndpointKey(task)))
        // Unreachable through runTask, which returns early for this task.
        RealDataSyncTask.DINING_QUEUE_CONFIG -> error("排号配置走独立刷新")
    }

    /** 商品四个来源接口；GOODS_DATA 取全部，商品分步任务各取其一。 */
    private val goodsDataEndpoints = listOf(
        GoodsDataEndpoint(GoodsDataEndpointKey.TYPE_INFO) { apiService.fetchGoodsTypeInfo().readRaw() },
        GoodsDataEndpoint(GoodsDataEndpointKey.SUPPLIES_INFO) { apiService.fetchGoodsSuppliesInfo().readRaw() },
        GoodsDataEndpoint(GoodsDataEndpointKey.GOODS_INFO) { apiService.fetchGoodsInfo().readRaw() },
        GoodsDataEndpoint(GoodsDataEndpointKey.PACKAGE_INFO) { apiService.fetchGoodsPackageInfo().readRaw() },
    )

    /** 按 key 下载商品来源；任一来源失败则整个任务失败，不以部分数据写库。 */
    private suspend fun fetchGoodsBody(keys: List<String>): JSONObject {
        val outcomes = executeGoodsDataEndpointRequests(keys) { key ->
            parseData(goodsDataEndpoints.first { it.key == key }.fetchRawBody())
        }
        // The first failure message is thrown as IllegalStateException, so no partial goods body
        // reaches the writer.
        outcomes.firstNotNullOfOrNull { it.failureMessage }?.let { error(it) }
        return collectGoodsDataEndpointPayloads(outcomes).body
    }

    /**
     * 门店设置：店铺信息 VO 作为主体，店铺信息、备注与会员优惠按各自参数名并入；任一接口失败则整个任务失败。
     */
    private fun fetchShopSettingBody(): JSONObject {
        // The endpoints are fetched one after another. Each elapsed time includes parsing.
        val endpoints = listOf(
            ShopSettingEndpoint(SHOP_INFO_VO_KEY, "shop_info_vo") { apiService.fetchShopSetting().readRaw() },
            ShopSettingEndpoint("shopInfo", "shop_info") { apiService.fetchShopInfo().readRaw() },
            ShopSettingEndpoint("shopNotes", "shop_notes") { apiService.fetchShopNotes().readRaw() },
            ShopSettingEndpoint("memberPromotions", "member_promotions") { apiService.fetchMemberPromotions().readRaw() },
        )
        val body = JSONObject()
        // map finishes every fetch before any logging or merging, so one failing endpoint throws
        // before anything is logged.
        endpoints.map { endpoint ->
            val startedAt = System.currentTimeMillis()
            val data = parseData(endpoint.fetchRawBody())
            ShopSettingEndpointResult(endpoint.key, endpoint.name, data, System.currentTimeMillis() - startedAt)
        }.forEach { result ->
            CoreLogger.i(TAG, "shop setting endpoint name=${result.name} elapsedMillis=${result.elapsedMillis}")
            // putAll lets later endpoints overwrite keys with the same name. For example, a
            // shopNotes entry from the VO is replaced by the wrapped shopNotes result.
            body.putAll(
                if (result.key == SHOP_INFO_VO_KEY) {
                    result.body as? JSONObject ?: error("店铺信息 VO 不是对象")
                } else {
                    wrap(result.key, result.body)
                }
            )
        }
        return body
    }

    // Only called for the four goods step tasks, and GOODS_ITEMS falls into the else branch.
    private fun goodsEndpointKey(task: RealDataSyncTask): String = when (task) {
        RealDataSyncTask.GOODS_TYPES -> GoodsDataEndpointKey.TYPE_INFO
        RealDataSyncTask.GOODS_SUPPLIES -> GoodsDataEndpointKey.SUPPLIES_INFO
        RealDataSyncTask.GOODS_PACKAGES -> GoodsDataEndpointKey.PACKAGE_INFO
        else -> GoodsDataEndpointKey.GOODS_INFO
    }

    /** 把 body 交给任务对应的写入器。 */
    private fun applyBody(task: RealDataSyncTask, body: JSONObject, token: ShopDataScopeToken): RealDataApplyResult =
        when (task) {
            RealDataSyncTask.EMPLOYEE -> EmployeeInfoManager.applyRemotePayload(body)
                .let { RealDataApplyResult(it.rowCount, it.changed, it.failures) }
            RealDataSyncTask.SHOP_SETTING,
            RealDataSyncTask.SHOP_CONFIGURATION,
            RealDataSyncTask.SHOP_NOTES,
            RealDataSyncTask.MEMBER_PROMOTIONS -> ShopInfoManager.applyRemotePayload(body, token)
                .let { RealDataApplyResult(it.rowCount, it.changed, it.failures) }
            RealDataSyncTask.AD_SETTING -> ADManagerUtil.applyRemotePayload(body)
                .let { RealDataApplyResult(it.rowCount, it.changed, it.failures) }
            RealDataSyncTask.PAYMENT_SETTING -> applyPaymentSettingSnapshot(body, CoreDatabaseManager.database)
            RealDataSyncTask.GOODS_DATA -> GoodsInfoManager.applyRemotePayload(body, token)
                .let { RealDataApplyResult(it.rowCount, it.changed, it.failures) }
            // Only GOODS_PACKAGES asks the writer to supplement items from packages.
            RealDataSyncTask.GOODS_TYPES,
            RealDataSyncTask.GOODS_SUPPLIES,
            RealDataSyncTask.GOODS_ITEMS,
            RealDataSyncTask.GOODS_PACKAGES -> GoodsInfoManager
                .applyRemotePayload(body, token, supplementItemsFromPackages = task == RealDataSyncTask.GOODS_PACKAGES)
                .let { RealDataApplyResult(it.rowCount, it.changed, it.failures) }
            // The regular sync passes no baseline, unlike restoreDeskRuntimeFromBackend.
            RealDataSyncTask.DESK_DATA -> DeskInfoUtil.syncRemoteDeskPayloadBlocking(body, null, token)
                .let { RealDataApplyResult(it.rowCount, it.changed, it.failures) }
            RealDataSyncTask.DINING_QUEUE_CONFIG -> error("排号配置走独立刷新")
        }

    // success is true exactly when failures is empty. Two failures with the messages "a" and ""
    // from an IOException give "a; IOException".
    private fun toTaskResult(
        task: RealDataSyncTask,
        rowCount: Int,
        changed: Boolean,
        failures: List<Exception>,
    ): RealDataSyncTaskResult = RealDataSyncTaskResult(
        task = task,
        success = failures.isEmpty(),
        rowCount = rowCount,
        changed = changed,
        message = failures.joinToString("; ") { it.message.orEmpty().ifBlank { it::class.java.simpleName } },
    )

    /** 读取响应中的 data（或 rows）；业务失败抛出。 */
    private fun fetchData(response: Single<ResponseBody>): Any = parseData(response.readRaw())

    // Blocks until the response arrives, and use closes the body even when reading throws.
    private fun Single<ResponseBody>.readRaw(): String = blockingGet().use { it.string() }

    // requireSuccess throws on a business failure before data or rows is read.
    private fun parseData(raw: String): Any {
        val body = CoreResponseBodyParser.requireSuccess(raw).body
        // data wins over rows. A present but null data does not fall back to rows and ends in the
        // error.
        return when {
            body.containsKey("data") -> body.get("data")
            body.containsKey("rows") -> body.get("rows")
            else -> null
        } ?: error("主数据接口缺少 data/rows")
    }

    // A list such as [x] under "employees" becomes {"employees":[x]}. An object that already holds
    // the key is returned unchanged.
    private fun wrap(key: String, payload: Any): JSONObject =
        if (payload is JSONObject && payload.containsKey(key)) payload else JSONObject().fluentPut(key, payload)
}
