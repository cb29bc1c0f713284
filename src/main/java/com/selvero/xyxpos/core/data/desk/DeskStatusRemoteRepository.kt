/*
 * Reports a desk-status change to the backend. It first checks that this device may write for the
 * desk's shop, then validates any opening record that comes with the change. changeDeskStatus
 * moves the blocking work onto the IO dispatcher, while changeDeskStatusInCurrentThread does the
 * same work on the caller's thread. A false result means either the report was withheld for lack
 * of authority or the backend's success flag was false. An invalid record or status throws
 * IllegalArgumentException through require before any request is sent.
 */
package com.selvero.xyxpos.core.data.desk

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.blockingGetNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeskStatusRemoteRepository {

    private const val TAG = "mDeskStatus"
    /**
     * Built on first use against the base URL current at that moment, then kept for the object's
     * lifetime. PUBLICATION mode lets concurrent first callers each run the initializer, but only
     * the first published instance is kept.
     */
    private val apiService: DeskStatusApiService by lazy(LazyThreadSafetyMode.PUBLICATION) {
        CoreNetwork.createService(DeskStatusApiService::class.java, CoreNetwork.currentBaseUrl())
    }

    suspend fun changeDeskStatus(
        deskInfo: DeskInfoEntity,
        useStatus: DeskStatusEnum,
        deskRecord: DeskRecordEntity? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        changeDeskStatusInCurrentThread(deskInfo, useStatus, deskRecord)
    }

    internal fun changeDeskStatusInCurrentThread(
        deskInfo: DeskInfoEntity,
        useStatus: DeskStatusEnum,
        deskRecord: DeskRecordEntity? = null,
    ): Boolean {
        // Resolved once so the same shop id drives both the authority lookup and the scope check
        // after the response.
        val changeShopId = ShopDataScope.resolveIncomingShopId(deskInfo.deptId)
        val authority = GoodsInventoryWriteAuthorityRegistry.currentAuthority(changeShopId)
        // Only an explicit false from the host provider marks this device as a slave. A missing
        // provider, or one that returns true, leaves it treated as the host.
        val localIsSlave = OrderSyncBridge.isHostProvider?.invoke() == false
        // A withheld report returns false without any network call and logs that the status is
        // kept pending.
        if (!DeskStatusRemoteReportAuthorityPolicy.canSubmit(localIsSlave, authority)) {
            CoreLogger.w(
                TAG,
                "桌台状态保留待上报 deskId=${deskInfo.id} " +
                    "reason=FENCED_DESK_STATUS_GATEWAY_REQUIRED",
            )
            return false
        }
        // Runs before any request, so a bad record throws without contacting the backend.
        val validatedRecord = validateDeskRecord(
            deskInfo = deskInfo,
            useStatus = useStatus,
            deskRecord = deskRecord,
        )
        // A null validated record means no record was passed, which validation allows only for
        // statuses other than USING and DINING. In that case the record-less endpoint is called.
        val request = if (validatedRecord == null) {
            apiService.changeDeskStatus(
                deskId = deskInfo.id,
                useStatus = useStatus.remoteValue,
            ).timeout(10, TimeUnit.SECONDS)
        } else {
            apiService.changeDeskStatusWithRecord(
                deskId = deskInfo.id,
                useStatus = useStatus.remoteValue,
                deskRecord = BackendDeskRecordCodec.encode(validatedRecord),
            ).timeout(10, TimeUnit.SECONDS)
        }
        // use closes the response body once its text has been read.
        val responseText = request.blockingGetNetwork().use { body -> body.string() }
        val response = CoreResponseBodyParser.requireBooleanSuccess(responseText)
        // Checked after the network round trip, so a shop scope change during the call is caught
        // before the result is logged and returned.
        ShopDataScope.requireUnchanged(changeShopId)
        CoreLogger.i(
            TAG,
            "桌台状态上报返回 deskId=${deskInfo.id} useStatus=${useStatus.remoteValue} " +
                "recordId=${validatedRecord?.id} code=${response.code} " +
                "success=${response.success} ok=${response.ok} msg=${response.msg}",
        )
        // Only the success flag decides the result; code, ok and msg are used just for logging.
        return response.success
    }

    private fun validateDeskRecord(
        deskInfo: DeskInfoEntity,
        useStatus: DeskStatusEnum,
        deskRecord: DeskRecordEntity?,
    ): DeskRecordEntity? {
        // USING and DINING must carry a record. For example, DINING with a null record throws,
        // while EMPTY with a null record passes.
        require(useStatus !in setOf(DeskStatusEnum.USING, DeskStatusEnum.DINING) || deskRecord != null) {
            "占用状态上报缺少开台记录"
        }
        if (deskRecord == null) return null

        val recordId = deskRecord.id
        // The id must be present and positive; for example, an id of 0 throws.
        require(recordId != null && recordId > 0L) { "开台记录缺少有效记录编号" }
        val recordDeskId = deskRecord.deskId
        // The record must belong to this same desk, or the call throws with both ids in the
        // message.
        require(recordDeskId != null && recordDeskId == deskInfo.id) {
            "开台记录与桌台不匹配：deskId=${deskInfo.id}, recordDeskId=$recordDeskId"
        }
        // The returned shop id is ignored; only the call itself on the record's deptId matters
        // here.
        ShopDataScope.resolveIncomingShopId(deskRecord.deptId)
        return deskRecord
    }
}
