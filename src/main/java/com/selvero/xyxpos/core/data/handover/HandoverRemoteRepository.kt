/*
 * Sends a stored handover report to the remote service and turns the reply into an accepted or
 * rejected result. submitHandOverReport reads the request body saved in the record and checks that
 * it matches the record's shop, staff, begin time and end time. It runs the origin and master
 * checks before and around the network call, then passes the raw reply to acceptResponse.
 * acceptResponse confirms the shop scope has not changed before it marks the record accepted in
 * the database.
 */
package com.selvero.xyxpos.core.data.handover

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.order.MasterBusinessNetworkRequest
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.LazyThreadSafetyMode

object HandoverRemoteRepository {
    private const val TAG = "mHandover"
    /**
     * The service is created on first use, with the base URL current at that moment, and reused
     * after that.
     */
    private val apiService: HandoverApiService by lazy(LazyThreadSafetyMode.NONE) {
        CoreNetwork.createService(HandoverApiService::class.java, CoreNetwork.currentBaseUrl())
    }

    internal fun getApiService(): HandoverApiService = apiService

    internal fun acceptResponse(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
        rawBody: String,
    ): HandoverRemoteSubmitResult {
        val response = CoreResponseBodyParser.parse(rawBody)
        // This check runs after parsing and before any logging or database write, so a shop scope
        // change during the request stops the record update.
        ShopDataScope.requireUnchanged(token)
        val resolvedBeginTime = record.beginTimeText
        val resolvedEndTime = record.endTimeText
        CoreLogger.i(
            TAG,
            "交班报表提交返回 empId=${record.staffId} beginTime=$resolvedBeginTime endTime=$resolvedEndTime code=${response.code} ok=${response.ok} success=${response.success} msg=${response.msg}"
        )
        // Completion needs both the success flag and data holding a persisted id, so the
        // requireNotNull below relies on canComplete having passed.
        if (HandoverReceiptPolicy.canComplete(response.success, response.body["data"])) {
            val persistedId = requireNotNull(HandoverReceiptPolicy.persistedId(response.body["data"]))
            val updated = HandoverRecoveryStore.markRemoteAccepted(database, record, persistedId, token)
            return HandoverRemoteSubmitResult.Accepted(updated)
        }
        // An explicit failure becomes Rejected, using the server message or the default text when
        // that message is blank.
        if (!response.success) {
            return HandoverRemoteSubmitResult.Rejected(
                response.msg.ifBlank { "交班接口明确拒绝本次提交" }
            )
        }
        // A success reply without a usable persisted id is neither accepted nor rejected and
        // throws instead.
        val data = response.body["data"]
        CoreLogger.e(TAG, "交班未返回有效落库凭据 data=$data shiftId=${record.shiftId}")
        throw IllegalStateException("交班成功响应缺少落库主键，需核对原请求结果")
    }

    suspend fun submitHandOverReport(
        database: CoreRoomDatabase,
        record: HandoverRecoveryRecord,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
    ): HandoverRemoteSubmitResult {
        // A record whose shop differs from the token's shop fails here, before any IO work.
        require(record.shopId == token.shopId)
        return withContext(Dispatchers.IO) {
            validateOrigin()
            ShiftBusinessCommands.requireMaster(token)
            // The saved body is sent as stored, not rebuilt, so it must still match the four
            // record fields; for example, deptId 12 against shopId 13 fails the require.
            val frozenBody = checkNotNull(JSON.parseObject(record.reportRequestJson)) {
                "持久化交班请求正文为空"
            }
            require(
                frozenBody.getLongValue("deptId") == record.shopId &&
                    frozenBody.getLongValue("empId") == record.staffId &&
                    frozenBody.getString("beginTime").orEmpty() == record.beginTimeText &&
                    frozenBody.getString("endTime").orEmpty() == record.endTimeText
            ) { "持久化交班请求与固定幂等四元组不一致" }
            val requestBody = CoreRequestBodyFactory.json(frozenBody)
            // Checked again just before sending, since parsing and validation happen in between.
            validateOrigin()
            MasterBusinessNetworkRequest.execute(
                call = getApiService().submitHandOverReport(requestBody),
                validateOrigin = {
                    validateOrigin()
                    ShiftBusinessCommands.requireMaster(token)
                },
                requestContext = { "record=${HandoverRecoveryStore.encode(record)}" },
            ) { rawBody ->
                acceptResponse(database, record, token, rawBody)
            }
        }
    }
}
