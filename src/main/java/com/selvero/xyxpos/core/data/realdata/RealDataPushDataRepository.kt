/*
 * Turns a backend DATA push message into a local database update for the current shop. sync
 * resolves the message to a registered route and checks the action and the shop scope token. It
 * then picks one branch: call-number rules go to a committer prepared by PickupRuntime, stalls to
 * ShopInfoManager, goods and packages to GoodsInfoManager, and desk records and desk status to
 * BackendDeskProjectionStore. Every other route is wrapped and handed to RealDataSyncRepository.
 * Most branches first fetch their payload over HTTP through fetchPayload, and ShopDataScope
 * re-checks the token around each fetch and write; a failed raw-snapshot invalidation is logged
 * and kept in the result's failures instead of aborting the write.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInfoApplyResult
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.order.requireCurrentBackendProjectionAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.push.BackendPushActionType
import com.selvero.xyxpos.core.network.push.BackendPushMessage
import com.selvero.xyxpos.core.network.push.BackendPushMessageType
import com.selvero.xyxpos.core.pickup.PickupJson
import com.selvero.xyxpos.core.pickup.PickupRuntime
import com.selvero.xyxpos.core.util.DeskInfoUtil
import io.reactivex.Single
import java.util.concurrent.CancellationException

/**
 * 定向数据拉取的数据仓库。
 *
 * 它只处理 DATA 消息：按注册表找到接口，调用接口拿 data/rows，再交给同步仓库写库。
 */
class RealDataPushDataRepository(
    private val apiService: RealDataApiService = CoreNetwork.createService(
        RealDataApiService::class.java,
        CoreNetwork.currentBaseUrl()
    ),
    private val syncRepository: RealDataSyncRepository = RealDataSyncRepository(apiService)
) {
    /**
     * Holds the log tag and the cap on how many JSON object keys toLogSummary puts into one log
     * line.
     */
    private companion object {
        const val TAG = "RealDataPushDataRepository"
        const val LOG_KEY_LIMIT = 20
    }

    /**
     * Returns a cold Single: everything except preparing the call-config committer runs on
     * subscription, and any failed require or check reaches the subscriber as onError.
     * expectedShopToken defaults to the scope captured when sync is called, and writeAuthority is
     * needed only by the two desk routes.
     */
    fun sync(
        message: BackendPushMessage,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken(),
        writeAuthority: GoodsInventoryWriteAuthority? = null
    ): Single<RealDataPushSyncResult> {
        // The call-number rules committer is prepared eagerly, when sync is called rather than on
        // subscription, with the database and shop token. If PickupRuntime has no
        // prepareRulesUpdate, sync throws at once instead of emitting an error.
        val stallRulesCommitter =
            if (RealDataPushApiRoute.resolve(message.api, message.dataId) == RealDataPushApiRoute.SHOP_CALL_CONFIG) {
                val prepareRulesUpdate = requireNotNull(PickupRuntime.prepareRulesUpdate) { "叫号配置提交器尚未装配" }
                prepareRulesUpdate(
                    CoreDatabaseManager.database,
                    expectedShopToken
                )
            } else {
                null
            }
        return Single.fromCallable {
            require(message.type == BackendPushMessageType.DATA) { "定向数据仓库只处理 DATA 消息" }
            // The route is resolved again inside the callable; an unregistered api/dataId pair
            // fails here with IllegalStateException.
            val route = checkNotNull(RealDataPushApiRoute.resolve(message.api, message.dataId)) {
                "未注册推送 API 处理器 api=${message.api}"
            }
            require(route.supports(message.action)) {
                "推送 API 不支持动作 api=${message.api} action=${message.action}"
            }
            // The token is checked before any request, so a message for a previous shop does no
            // network work. shopId is then taken from the token, not from the message.
            ShopDataScope.requireUnchanged(expectedShopToken)
            val shopId = expectedShopToken.shopId
            // Routes that need a dataId parse it from the message string; other routes ignore it
            // and pass null on.
            val dataId = if (route.requiresDataId) {
                message.dataId.toRequiredDataId()
            } else {
                null
            }
            CoreLogger.i(
                TAG,
                "stage=route_execute_begin batchNo=${message.batchNo} route=${route.name} " +
                    "action=${message.action.name} incomingApi=${message.api} dataId=${message.dataId} " +
                    "shopId=$shopId task=${route.task.name}"
            )
            // when takes the first matching branch, so the two shop routes and any route flagged
            // standaloneGoodsSnapshot are dispatched before the single-goods, package and desk
            // checks.
            val applyResult = when {
                route == RealDataPushApiRoute.SHOP_CALL_CONFIG -> {
                    val payload = fetchPayload(route, message.batchNo, null)
                    // The fetched payload is serialized back to a JSON string because
                    // PickupJson.rules parses rules from text.
                    val rules = PickupJson.rules(JSON.toJSONString(payload))
                    // The committer reports whether the stored rules changed; that is counted as
                    // one row, or zero rows when nothing changed.
                    val changed = requireNotNull(stallRulesCommitter).invoke(rules)
                    RealDataPushApplyResult(rowCount = if (changed) 1 else 0, changed = changed)
                }
                route == RealDataPushApiRoute.SHOP_STALLS -> {
                    val payload = fetchPayload(route, message.batchNo, null)
                    ShopDataScope.withUnchanged(expectedShopToken) {
                        // The SHOP_SETTING snapshot is invalidated first, inside the scope guard.
                        // Its exception is kept and merged into failures instead of stopping the
                        // stall write.
                        val invalidationFailure = try {
                            syncRepository.invalidateTaskSnapshot(
                                RealDataSyncTask.SHOP_SETTING,
                                message.batchNo
                            )
                            null
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (t: Exception) {
                            CoreLogger.e(
                                TAG,
                                "档口快照失效失败 shopId=$shopId batchNo=${message.batchNo}",
                                t
                            )
                            t
                        }
                        ShopDataScope.requireUnchanged(expectedShopToken)
                        // A null stalls payload fails here, after the invalidation has already
                        // run.
                        val shopResult = ShopInfoManager.applyRemoteStallSnapshot(requireNotNull(payload), expectedShopToken)
                        RealDataPushApplyResult(
                            shopResult.rowCount,
                            shopResult.changed,
                            shopResult.failures + listOfNotNull(invalidationFailure)
                        )
                    }
                }
                // This branch needs route.responseKey to be set; applyStandaloneGoodsRoute fails
                // without it.
                route.standaloneGoodsSnapshot -> applyStandaloneGoodsRoute(route, message, expectedShopToken)
                route == RealDataPushApiRoute.GOODS_SINGLE_INFO -> {
                    val goodsId = requireNotNull(dataId)
                    applySingleGoodsRoute(route, message, goodsId, expectedShopToken)
                }
                route == RealDataPushApiRoute.GOODS_SINGLE_PACKAGE -> {
                    val packageId = requireNotNull(dataId)
                    applySinglePackageRoute(route, message, packageId, expectedShopToken)
                }
                route == RealDataPushApiRoute.DESK_RECORDS -> {
                    val recordId = requireNotNull(dataId)
                    applyDeskRecordRoute(
                        route,
                        message,
                        recordId,
                        expectedShopToken,
                        requireNotNull(writeAuthority) { "后台开桌记录推送缺少当前主机写权" }
                    )
                }
                route == RealDataPushApiRoute.DESK_STATUS -> {
                    val deskId = requireNotNull(dataId)
                    applyDeskStatusRoute(
                        route,
                        message,
                        deskId,
                        expectedShopToken,
                        requireNotNull(writeAuthority) { "后台桌态推送缺少当前主机写权" }
                    )
                }
                // Inventory notices are only logged and consumed: nothing is fetched or written,
                // and the result reports zero rows and no change.
                route == RealDataPushApiRoute.INVENTORY_STOCK -> {
                    CoreLogger.i(
                        TAG,
                        "stage=inventory_notice_consumed authority=local_master " +
                            "shopId=$shopId batchNo=${message.batchNo} api=${message.api}"
                    )
                    RealDataPushApplyResult(rowCount = 0, changed = false)
                }
                else -> {
                    // Fallback for every remaining route: the payload is fetched with the optional
                    // dataId, normalized by wrapForRoute and written by the generic sync
                    // repository for route.task.
                    val payload = fetchPayload(route, message.batchNo, dataId)
                    val wrapped = wrapForRoute(payload, route)
                    ShopDataScope.requireUnchanged(expectedShopToken)
                    syncRepository.applyPushedEndpointPayload(
                        task = route.task,
                        payload = wrapped,
                        batchNo = message.batchNo,
                        expectedShopToken = expectedShopToken
                    )
                }
            }
            // The token is checked again after the write, so a scope change during the apply
            // surfaces as an error and the settlement notification below is skipped.
            ShopDataScope.requireUnchanged(expectedShopToken)
            // The policy sees both the route and whether anything changed; only when it agrees is
            // OrderSyncBridge told that settlement configuration changed.
            if (RealDataPushSettlementRefreshPolicy.shouldNotify(route, applyResult.changed)) {
                OrderSyncBridge.notifySettlementConfigChanged()
            }
            CoreLogger.i(
                TAG,
                "stage=route_execute_complete batchNo=${message.batchNo} route=${route.name} " +
                    "action=${message.action.name} api=${message.api} dataId=${message.dataId} " +
                    "changed=${applyResult.changed} rows=${applyResult.rowCount}"
            )
            RealDataPushSyncResult(
                route = route,
                rowCount = applyResult.rowCount,
                changed = applyResult.changed,
                failures = applyResult.failures
            )
        }
    }

    /**
     * 应用独立商品数据快照，并使商品原始快照失效。
     *
     * 快照失效失败不会中断写入，只并入结果的 failures。
     */
    private fun applyStandaloneGoodsRoute(
        route: RealDataPushApiRoute,
        message: BackendPushMessage,
        expectedShopToken: ShopDataScopeToken
    ): RealDataPushApplyResult {
        // The fetch happens before any invalidation, so a failed request leaves the goods snapshot
        // untouched.
        val payload = fetchPayload(route, message.batchNo, null)
        ShopDataScope.requireUnchanged(expectedShopToken)
        // Unlike the single-goods path, the GOODS_DATA snapshot is invalidated here before the
        // standalone payload is applied.
        val invalidationFailure = try {
            ShopDataScope.withUnchanged(expectedShopToken) {
                syncRepository.invalidateTaskSnapshot(
                    task = RealDataSyncTask.GOODS_DATA,
                    batchNo = message.batchNo
                )
            }
            null
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            CoreLogger.e(
                TAG,
                "商品快照失效失败 batchNo=${message.batchNo} shopId=${expectedShopToken.shopId}",
                t
            )
            // The scope is re-checked in the failure path: if the shop changed, this throws
            // instead of continuing with a stale token.
            ShopDataScope.requireUnchanged(expectedShopToken)
            t
        }
        requireNotNull(payload)
        val responseKey = requireNotNull(route.responseKey) {
            "商品独立快照缺少 responseKey route=${route.name}"
        }
        val result = GoodsInfoManager.applyRemoteStandalonePayload(
            payload = payload,
            responseKey = responseKey,
            batchNo = message.batchNo,
            expectedShopToken = expectedShopToken
        )
        // The invalidation failure, if any, is listed ahead of the manager's own failures.
        return result.toPushDataApplyResult().copy(
            failures = listOfNotNull(invalidationFailure) + result.failures
        )
    }

    /** 应用单商品推送；删除动作直接删除本地商品，不拉取接口数据。 */
    private fun applySingleGoodsRoute(
        route: RealDataPushApiRoute,
        message: BackendPushMessage,
        goodsId: Long,
        expectedShopToken: ShopDataScopeToken
    ): RealDataPushApplyResult {
        // A DELETE skips the network call entirely; any other action fetches the goods by id.
        val payload = if (message.action == BackendPushActionType.DELETE) {
            null
        } else {
            fetchPayload(route, message.batchNo, goodsId)
        }
        // One scope check covers both branches, after the possible fetch and before any local
        // write.
        ShopDataScope.requireUnchanged(expectedShopToken)
        val result = if (message.action == BackendPushActionType.DELETE) {
            CoreLogger.i(
                TAG,
                "stage=local_delete_begin batchNo=${message.batchNo} route=${route.name} dataId=$goodsId"
            )
            GoodsInfoManager.deleteSingleGoods(
                goodsId = goodsId,
                batchNo = message.batchNo,
                expectedShopToken = expectedShopToken
            )
        } else {
            GoodsInfoManager.applyRemoteSingleGoods(
                payload = requireNotNull(payload),
                expectedGoodsId = goodsId,
                batchNo = message.batchNo,
                expectedShopToken = expectedShopToken
            )
        }
        // Here the snapshot is invalidated only after the goods write, and a failure in that step
        // is added to the result.
        return result.toPushDataApplyResult().finishSnapshotInvalidation(
            task = RealDataSyncTask.GOODS_DATA,
            batchNo = message.batchNo,
            expectedShopToken = expectedShopToken
        )
    }

    /** 应用单套餐推送；删除动作直接删除本地套餐，不拉取接口数据。 */
    private fun applySinglePackageRoute(
        route: RealDataPushApiRoute,
        message: BackendPushMessage,
        packageId: Long,
        expectedShopToken: ShopDataScopeToken
    ): RealDataPushApplyResult {
        // Mirrors the single-goods path, with packages and packageId in place of goods.
        val payload = if (message.action == BackendPushActionType.DELETE) {
            null
        } else {
            fetchPayload(route, message.batchNo, packageId)
        }
        ShopDataScope.requireUnchanged(expectedShopToken)
        val result = if (message.action == BackendPushActionType.DELETE) {
            CoreLogger.i(
                TAG,
                "stage=local_delete_begin batchNo=${message.batchNo} route=${route.name} dataId=$packageId"
            )
            GoodsInfoManager.deleteSinglePackage(
                packageId = packageId,
                batchNo = message.batchNo,
                expectedShopToken = expectedShopToken
            )
        } else {
            GoodsInfoManager.applyRemoteSinglePackage(
                payload = requireNotNull(payload),
                expectedPackageId = packageId,
                batchNo = message.batchNo,
                expectedShopToken = expectedShopToken
            )
        }
        return result.toPushDataApplyResult().finishSnapshotInvalidation(
            task = RealDataSyncTask.GOODS_DATA,
            batchNo = message.batchNo,
            expectedShopToken = expectedShopToken
        )
    }

    /**
     * 校验接口返回的开桌记录身份与所属店铺后，在同一个店铺 token 内写入桌台投影。
     */
    private fun applyDeskRecordRoute(
        route: RealDataPushApiRoute,
        message: BackendPushMessage,
        recordId: Long,
        expectedShopToken: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority
    ): RealDataPushApplyResult {
        // Write authority is verified first. The baseline is then captured before the request, so
        // it reflects local state from before the fetch.
        requireCurrentBackendProjectionAuthority(expectedShopToken, writeAuthority)
        val baseline = BackendDeskRefreshBaseline.captureRecord(recordId, expectedShopToken)
        // For DELETE no request is made, and a null record is passed to the projection store.
        val payload = if (message.action == BackendPushActionType.DELETE) {
            null
        } else {
            fetchPayload(route, message.batchNo, recordId)
        }
        val result = ShopDataScope.withUnchanged(expectedShopToken) {
            val record = if (message.action == BackendPushActionType.DELETE) {
                null
            } else {
                val rows = payload as? JSONArray
                    ?: error("开桌记录接口 data 必须是数组")
                // Ids are compared after toString and toLongOrNull, so a numeric 7 and the string
                // "7" both match recordId 7. Two such rows give targetCount 2 and fail the
                // require, as does a target count of zero.
                val exactMatches = rows
                    .filterIsInstance<JSONObject>()
                    .filter { it.get("id")?.toString()?.toLongOrNull() == recordId }
                require(exactMatches.size == 1) {
                    "开桌记录接口目标身份缺失或重复 dataId=$recordId targetCount=${exactMatches.size}"
                }
                val record = requireNotNull(DeskInfoUtil.parseDeskRecordPayload(exactMatches.single())) {
                    "开桌记录接口目标无法解析 dataId=$recordId"
                }
                val shopId = expectedShopToken.shopId
                // The parsed record's deptId must equal the token's shopId, so a record for
                // another shop, or one with no deptId, is rejected.
                require(record.deptId == shopId) { "开桌记录接口返回跨店或缺店铺数据 recordId=$recordId" }
                record
            }
            BackendDeskProjectionStore.applyDeskRecord(
                recordId = recordId,
                incoming = record,
                expectedScope = expectedShopToken,
                writeAuthority = writeAuthority,
                baseline = baseline
            )
        }
        // This route does no snapshot invalidation. rowCount is the store's changedCount, and
        // changed is true for any count above zero.
        return RealDataPushApplyResult(
            rowCount = result.changedCount,
            changed = result.changedCount > 0
        )
    }

    /**
     * 拉取单桌状态，在店铺 token 约束内校验目标桌台后写入桌台投影；接口未返回数据时不做写入。
     */
    private fun applyDeskStatusRoute(
        route: RealDataPushApiRoute,
        message: BackendPushMessage,
        deskId: Long,
        expectedShopToken: ShopDataScopeToken,
        writeAuthority: GoodsInventoryWriteAuthority
    ): RealDataPushApplyResult {
        requireCurrentBackendProjectionAuthority(expectedShopToken, writeAuthority)
        // The baseline is captured after the authority check and before the fetch.
        val baseline = BackendDeskRefreshBaseline.capture(deskId, expectedShopToken)
        val payload = fetchPayload(route, message.batchNo, deskId)
        // A null payload means the desk is absent: authority is re-checked, the message is logged,
        // and the method returns zero rows without writing or invalidating the DESK_DATA snapshot.
        val rawDesk = if (payload == null) {
            requireCurrentBackendProjectionAuthority(expectedShopToken, writeAuthority)
            CoreLogger.i(
                TAG,
                "stage=desk_status_absent batchNo=${message.batchNo} deskId=$deskId " +
                    "shopToken=$expectedShopToken message=$message"
            )
            return RealDataPushApplyResult(rowCount = 0, changed = false)
        } else {
            // Any non-null payload must be a single JSON object.
            require(payload is JSONObject) { "单桌状态接口 data 必须是对象" }
            payload
        }
        val remote = ShopDataScope.withUnchanged(expectedShopToken) {
            // The parsed desk must carry the requested id; a parse failure and a different id both
            // fail this check.
            checkNotNull(DeskInfoUtil.parseDeskInfoPayload(rawDesk)?.takeIf { it.id == deskId }) {
                "单桌状态接口未返回目标桌台 deskId=$deskId"
            }
        }
        CoreLogger.i(
            TAG,
            "stage=desk_status_payload batchNo=${message.batchNo} deskId=$deskId " +
                "useStatus=${remote.useStatus.orEmpty()} recordId=${remote.deskRecord?.id ?: 0L} " +
                "recordClosed=${remote.deskRecord?.closeTime.isNullOrBlank().not()}"
        )
        val result = BackendDeskProjectionStore.applyDeskStatus(
            incoming = remote,
            expectedScope = expectedShopToken,
            writeAuthority = writeAuthority,
            baseline = baseline
        )
        // After the projection write, the DESK_DATA snapshot is invalidated; a failure there only
        // adds to failures.
        return RealDataPushApplyResult(
            rowCount = result.changedCount,
            changed = result.changedCount > 0
        ).finishSnapshotInvalidation(
            task = RealDataSyncTask.DESK_DATA,
            batchNo = message.batchNo,
            expectedShopToken = expectedShopToken
        )
    }

    /**
     * 提交后使任务原始快照失效；失效失败不抛出，只记入结果的 failures。
     */
    private fun RealDataPushApplyResult.finishSnapshotInvalidation(
        task: RealDataSyncTask,
        batchNo: String,
        expectedShopToken: ShopDataScopeToken
    ): RealDataPushApplyResult = try {
        // On success the receiver result is returned as it is.
        ShopDataScope.withUnchanged(expectedShopToken) {
            syncRepository.invalidateTaskSnapshot(task, batchNo)
        }
        this
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Exception) {
        CoreLogger.e(
            TAG,
            "推送提交后原始快照失效失败 task=$task batchNo=$batchNo shopId=${expectedShopToken.shopId}",
            t
        )
        // The token is re-checked before returning, so a scope change throws rather than returning
        // a result that carries the extra failure.
        ShopDataScope.requireUnchanged(expectedShopToken)
        copy(failures = failures + t)
    }

    /**
     * fetchRawBody returns the whole body as a String, so the request blocks the thread running
     * the Single. The method logs the request path, response size, elapsed milliseconds and a
     * payload summary, and returns whatever parseRealDataPushResponsePayload extracts, which can
     * be null.
     */
    private fun fetchPayload(route: RealDataPushApiRoute, batchNo: String, dataId: Long?): Any? {
        val requestPath = route.requestPath(dataId)
        val startedAt = System.currentTimeMillis()
        CoreLogger.i(
            TAG,
            "stage=http_request_begin batchNo=$batchNo route=${route.name} " +
                "requestPath=$requestPath dataId=${dataId ?: ""}"
        )
        val body = route.fetchRawBody(apiService, dataId)
        // Size is the UTF-8 byte count of the body string, which can differ from its character
        // count.
        CoreLogger.i(
            TAG,
            "stage=http_response_received batchNo=$batchNo route=${route.name} " +
                "requestPath=$requestPath dataId=${dataId ?: ""} bodyBytes=${body.toByteArray().size} " +
                "elapsedMillis=${System.currentTimeMillis() - startedAt}"
        )
        val payload = parseRealDataPushResponsePayload(body, route)
        CoreLogger.i(
            TAG,
            "stage=http_payload_parsed batchNo=$batchNo route=${route.name} " +
                "dataId=${dataId ?: ""} ${payload.toLogSummary()}"
        )
        return payload
    }

    /**
     * Normalizes a payload into the object the sync repository expects. With no responseKey, the
     * payload must already be a JSONObject. With key k, a JSONObject that already contains k
     * passes through unchanged, while an array or an object without k is wrapped as {k: payload};
     * for example, an array of 3 rows becomes an object whose k holds those 3 rows.
     */
    private fun wrapForRoute(payload: Any?, route: RealDataPushApiRoute): JSONObject {
        require(payload != null) { "推送接口[${route.name}] 缺少 data/rows" }
        return when (val key = route.responseKey) {
            null -> checkNotNull(payload as? JSONObject) {
                "推送接口[${route.name}] data/rows 必须是对象"
            }
            else -> if (payload is JSONObject && payload.containsKey(key)) {
                payload
            } else {
                JSONObject().fluentPut(key, payload)
            }
        }
    }

    /**
     * Keeps log lines bounded: arrays report only their size, objects at most the first
     * LOG_KEY_LIMIT (20) keys, and anything else its simple class name or null.
     */
    private fun Any?.toLogSummary(): String = when (this) {
        is JSONArray -> "payloadType=JSONArray itemCount=$size"
        is JSONObject -> "payloadType=JSONObject keys=${keys.take(LOG_KEY_LIMIT).joinToString()}"
        else -> "payloadType=${this?.javaClass?.simpleName ?: "null"}"
    }

    /**
     * Parses a dataId such as " 42L " by trimming it and dropping a trailing L or l, which gives
     * 42. Inputs such as "0", "-3", blank or non-numeric text all end in error, so any returned id
     * is positive.
     */
    private fun String.toRequiredDataId(): Long = trim()
        .removeSuffix("L")
        .removeSuffix("l")
        .toLongOrNull()
        ?.takeIf { it > 0 }
        ?: error("推送接口缺少有效 dataId: $this")

    /**
     * Copies rowCount, changed and failures one-to-one from the goods manager's result into the
     * push result type.
     */
    private fun GoodsInfoApplyResult.toPushDataApplyResult(): RealDataPushApplyResult =
        RealDataPushApplyResult(
            rowCount = rowCount,
            changed = changed,
            failures = failures
        )
}
