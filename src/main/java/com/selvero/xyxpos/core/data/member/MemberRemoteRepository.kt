/*
 * Fronts member operations for the point of sale. Most public calls first try
 * MemberBusinessCommands.remote with a command name and key/value pairs, and fall back to a direct
 * path on Dispatchers.IO only when that call returns null. Looked-up members are cached in
 * memberProfileRequests by shop id and member id, and profile writes drop the cached entry.
 * ShopDataScope checks surround cache and network work, so a result gathered under one shop is
 * rejected once the active shop has changed. The JSON extensions at the bottom turn fastjson
 * bodies into entities and drop records that lack a usable id or shop.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.systemconfig.SystemConfigRemoteRepository
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.awaitNetworkText
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MemberRemoteRepository {
    private const val TAG = "mMember"
    private const val MEMBER_BALANCE_HISTORY_PAGE_SIZE = 200
    private const val MEMBER_BALANCE_HISTORY_MAX_PAGES = 100
    /**
     * Entries are keyed by shop id and then member id, so the same member id under two shops is
     * cached twice, independently.
     */
    internal val memberProfileRequests = MemberProfileRequestStore<MemUserEntity>()
    /**
     * Built once, on first use, from the base URL current at that moment; a later change of base
     * URL does not rebuild this instance.
     */
    internal val apiService: MemberApiService by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CoreNetwork.createService(
            MemberApiService::class.java,
            CoreNetwork.currentBaseUrl()
        )
    }

    // Caches the confirmed member under the current shop scope; fails if the scope changed meanwhile.
    private suspend fun rememberConfirmedMember(
        member: MemUserEntity?,
        shopId: Long
    ): MemUserEntity? {
        // This checks the shop that the response named; a mismatch with the current shop throws
        // before anything is cached.
        ShopDataScope.requireUnchanged(shopId)
        // The token is taken after the check, so put stores under the current scope's shop id; a
        // null member passes through uncached.
        val token = ShopDataScope.captureToken()
        if (member != null) memberProfileRequests.put(token.shopId, member.id, member)
        // Rechecking after put makes a shop switch during caching throw rather than return a
        // member for a stale shop.
        ShopDataScope.requireUnchanged(token)
        return member
    }

    /**
     * The entry is dropped under the token's shop. The checks on both sides make a switch around
     * the call throw instead of silently touching another shop's cache.
     */
    internal suspend fun invalidateProfile(token: ShopDataScopeToken, memberId: Long) {
        ShopDataScope.requireUnchanged(token)
        memberProfileRequests.invalidate(token.shopId, memberId)
        ShopDataScope.requireUnchanged(token)
    }

    /**
     * Reads only the cache, with no network call. The id comparison rejects a cached entry stored
     * under this key for a different member.
     */
    fun peekMemberIdentity(shopId: Long, memberId: Long): MemUserEntity? {
        ShopDataScope.requireUnchanged(shopId)
        return memberProfileRequests.peekIdentity(shopId, memberId)?.takeIf { it.id == memberId }
    }

    /**
     * The remote command's "value" string wins. Otherwise the URL is built from the prefix and the
     * shop, so prefix P and shop 12 give "P/home/12".
     */
    suspend fun fetchMemberRegisterUrl(): String {
        MemberBusinessCommands.remote("REGISTER_URL")?.let { return it.getString("value") }
        val shopId = ShopDataScope.requireCurrentShopId()
        val prefix = SystemConfigRemoteRepository.fetchUrlPrefix()
        // fetchUrlPrefix suspends, so the shop may change meanwhile; this check keeps an old shop
        // id out of the URL.
        ShopDataScope.requireUnchanged(shopId)
        return "$prefix/home/$shopId"
    }

    /**
     * The remote path reads the new id from "value"; the direct create runs only when remote
     * returns null.
     */
    suspend fun createMember(
        name: String,
        mobile: String,
        userNo: String = "",
        sex: String = "MAN",
        birthday: String = "",
        source: String = "POS",
        address: String = "",
        status: Boolean = false,
        remark: String = ""
    ): Long? = MemberBusinessCommands.remote(
        "CREATE",
        "name" to name,
        "mobile" to mobile,
        "userNo" to userNo,
        "sex" to sex,
        "birthday" to birthday,
        "source" to source,
        "address" to address,
        "status" to status,
        "remark" to remark
    )?.getLongValue("value") ?: withContext(Dispatchers.IO) {
        createMemberRemote(name, mobile, userNo, sex, birthday, source, address, status, remark)
    }

    suspend fun updateMemberInfo(memberId: Long, changedFields: Map<String, Any>) {
        MemberBusinessCommands.remote(
            "UPDATE",
            "memberId" to memberId,
            "fields" to changedFields
        )?.let {
            // A remote update leaves the cached profile stale, so it is invalidated and the next
            // profile read refetches it.
            invalidateProfile(ShopDataScope.captureToken(), memberId)
            return
        }

        withContext(Dispatchers.IO) {
            updateMemberInfoDirect(changedFields, memberId)
        }
    }

    /**
     * requireNotNull makes the whole call throw if any record fails to decode, instead of
     * returning a shorter list.
     */
    suspend fun fetchMemberList(
        current: Int,
        size: Int,
        keyword: String? = null
    ): List<MemUserEntity> = MemberBusinessCommands.remote(
        "LIST",
        "current" to current,
        "size" to size,
        "keyword" to keyword
    )?.let { response ->
        response.getJSONArray("value").map { requireNotNull(MemberCommandResultCodec.member(it as JSONObject)) }
    } ?: withContext(Dispatchers.IO) { fetchMemberListPage(current, size, keyword) }

    /**
     * The member is cached under the shopId that the response reports, and rememberConfirmedMember
     * throws if that is not the current shop.
     */
    suspend fun fetchMemberByDynamicCode(dynamicCode: String): MemUserEntity? {
        MemberBusinessCommands.remote("DYNAMIC_CODE", "code" to dynamicCode)?.let { response ->
            return rememberConfirmedMember(
                MemberCommandResultCodec.member(response.getJSONObject("value")),
                response.getLongValue("shopId")
            )
        }
        return withContext(Dispatchers.IO) { fetchMemberByDynamicCodeRemote(dynamicCode) }
    }

    /**
     * Follows the same remote-then-direct pattern as the dynamic-code lookup; only the command
     * name and the fallback differ.
     */
    suspend fun fetchMemberById(memberId: Long): MemUserEntity? {
        MemberBusinessCommands.remote("BY_ID", "memberId" to memberId)?.let { response ->
            return rememberConfirmedMember(
                MemberCommandResultCodec.member(response.getJSONObject("value")),
                response.getLongValue("shopId")
            )
        }
        return withContext(Dispatchers.IO) { fetchMemberByIdDirect(memberId) }
    }

    suspend fun fetchMemberByKeyword(keyword: String): MemUserEntity? {
        MemberBusinessCommands.remote("BY_KEYWORD", "keyword" to keyword)?.let { response ->
            return rememberConfirmedMember(
                MemberCommandResultCodec.member(response.getJSONObject("value")),
                response.getLongValue("shopId")
            )
        }
        return withContext(Dispatchers.IO) { fetchMemberByKeywordDirect(keyword) }
    }

    suspend fun fetchMemberProfileById(memberId: Long): MemUserEntity? {
        MemberBusinessCommands.remote("PROFILE", "memberId" to memberId)?.let { response ->
            return rememberConfirmedMember(
                MemberCommandResultCodec.member(response.getJSONObject("value")),
                response.getLongValue("shopId")
            )
        }
        return withContext(Dispatchers.IO) { fetchMemberProfileByIdDirect(memberId) }
    }

    internal suspend fun fetchMemberProfileByIdFromNetwork(memberId: Long, shopId: Long): MemUserEntity? {
        // The token is captured before the request so that the check after the await can detect a
        // shop switch during the network call.
        val token = ShopDataScope.captureToken()
        ShopDataScope.requireUnchanged(shopId)
        val payload = awaitNetworkText(apiService.getMemberById(memberId))
        ShopDataScope.requireUnchanged(token)
        // findMemberObject gives null when "data" is missing or not an object, and the method then
        // returns null.
        val data = CoreResponseBodyParser
            .requireSuccess(payload)
            .body
            .findMemberObject()
        return data?.toMemUserEntity(shopId)
    }

    /**
     * Unlike the member list, decoded balance records are not null-checked here.
     */
    suspend fun fetchMemberBalanceList(
        current: Int,
        size: Int,
        vipId: Long? = null,
        type: String? = null,
        beginDate: String? = null,
        endDate: String? = null,
        action: String? = null
    ): List<MemberBalanceRecordEntity> = MemberBusinessCommands.remote(
        "BALANCE_LIST",
        "current" to current,
        "size" to size,
        "vipId" to vipId,
        "type" to type,
        "action" to action,
        "beginDate" to beginDate,
        "endDate" to endDate
    )?.let { response ->
        response.getJSONArray("value").map { MemberCommandResultCodec.balance(it as JSONObject) }
    } ?: withContext(Dispatchers.IO) {
        fetchMemberBalanceListRemote(
            current,
            size,
            vipId,
            type,
            beginDate,
            endDate,
            action
        )
    }

    /**
     * fastjson's getBooleanValue gives false for a missing "value", so a remote reply without it
     * reads as failure, not as fallback.
     */
    suspend fun requestMemberEmailCode(email: String, codeType: String = "UPDATE"): Boolean =
        MemberBusinessCommands.remote(
            "EMAIL_CODE",
            "email" to email,
            "codeType" to codeType
        )?.getBooleanValue("value") ?: withContext(Dispatchers.IO) {
            requestMemberEmailCodeDirect(email, codeType)
        }

    suspend fun verifyMemberEmailCode(
        email: String,
        code: String,
        codeType: String = "LOGIN"
    ): Boolean = MemberBusinessCommands.remote(
        "VERIFY_EMAIL",
        "email" to email,
        "code" to code,
        "codeType" to codeType
    )?.getBooleanValue("value") ?: withContext(Dispatchers.IO) {
        verifyMemberEmailCodeDirect(email, code, codeType)
    }

    suspend fun verifyMemberPassword(memberId: Long, password: String): Boolean =
        MemberBusinessCommands.remote(
            "VERIFY_PASSWORD",
            "memberId" to memberId,
            "password" to password
        )?.getBooleanValue("value") ?: withContext(Dispatchers.IO) {
            verifyMemberPasswordDirect(memberId, password)
        }

    /**
     * The profile is invalidated only when the remote reports success; a false result leaves the
     * cache as it was.
     */
    suspend fun setMemberEmail(memberId: Long, email: String, code: String): Boolean {
        MemberBusinessCommands.remote(
            "SET_EMAIL",
            "memberId" to memberId,
            "email" to email,
            "code" to code
        )?.let {
            val success = it.getBooleanValue("value")
            if (success) invalidateProfile(ShopDataScope.captureToken(), memberId)
            return success
        }
        return withContext(Dispatchers.IO) {
            setMemberEmailDirect(email, memberId, code)
        }
    }

    /**
     * Parses the envelope, logs its code, ok, success and msg flags with the action name and
     * suffix, then returns the success flag.
     */
    internal fun requireMemberActionSuccess(
        rawBody: String,
        actionName: String,
        logSuffix: String
    ): Boolean {
        val response = CoreResponseBodyParser.requireSuccess(rawBody)
        CoreLogger.i(
            TAG,
            "会员接口返回 action=$actionName code=${response.code} ok=${response.ok} success=${response.success} msg=${response.msg} $logSuffix"
        )
        return response.success
    }

    /**
     * Same as requireMemberActionSuccess, but parsing goes through requireBooleanSuccess;
     * dataSuccess=true is written literally, logged only after that call returns.
     */
    internal fun requireMemberBooleanSuccess(
        rawBody: String,
        actionName: String,
        logSuffix: String
    ): Boolean {
        val response = CoreResponseBodyParser.requireBooleanSuccess(rawBody)
        CoreLogger.i(
            TAG,
            "会员接口返回 action=$actionName code=${response.code} ok=${response.ok} success=${response.success} dataSuccess=true msg=${response.msg} $logSuffix"
        )
        return response.success
    }

    /**
     * Needs the shape {"data":{"records":[...]}}. If data is not an object or records is not an
     * array, for example records null, it throws with the raw body.
     */
    internal fun com.alibaba.fastjson.JSONObject.findMemberArray(): com.alibaba.fastjson.JSONArray =
        (this["data"] as? com.alibaba.fastjson.JSONObject)?.get("records") as? com.alibaba.fastjson.JSONArray
            ?: throw IllegalArgumentException("会员分页响应缺少 data.records body=${this}")

    /**
     * Gives null rather than throwing when data is absent or holds a non-object such as an array.
     */
    internal fun com.alibaba.fastjson.JSONObject.findMemberObject(): com.alibaba.fastjson.JSONObject? =
        this["data"] as? com.alibaba.fastjson.JSONObject

    /**
     * The value goes through toString, so 15 and "15" both give 15; zero, negatives and
     * non-numeric values give null.
     */
    internal fun com.alibaba.fastjson.JSONObject.extractMemberId(): Long? =
        longValue("data")?.takeIf { it > 0L }

    internal fun com.alibaba.fastjson.JSONObject.findMemberBalanceRecordArray(): com.alibaba.fastjson.JSONArray =
        (this["data"] as? com.alibaba.fastjson.JSONObject)?.get("records") as? com.alibaba.fastjson.JSONArray
            ?: throw IllegalArgumentException("会员流水分页响应缺少 data.records body=${this}")

    suspend fun fetchMemberBalanceHistorySummary(memberId: Long): MemberBalanceHistorySummary {
        // The remote path returns both totals as they arrive; the memberId check below applies
        // only to the direct fallback.
        MemberBusinessCommands.remote("BALANCE_HISTORY", "memberId" to memberId)?.let { response ->
            response.getJSONObject("value").let {
                return MemberBalanceHistorySummary(
                    it.getBigDecimal("cumulativeTopUpAmount"),
                    it.getBigDecimal("cumulativeGiftAmount")
                )
            }
        }
        require(memberId > 0) { "会员 ID 无效" }
        return withContext(Dispatchers.IO) {
            fetchMemberBalanceHistorySummaryRemote(memberId)
        }
    }

    internal fun com.alibaba.fastjson.JSONObject.toMemUserEntity(shopId: Long): MemUserEntity? {
        // A missing, non-numeric or non-positive id drops the whole record.
        val memberId = longValue("id")
            ?.takeIf { it > 0L }
            ?: return null
        // The declared shop is reconciled with the expected shop; a null result means the record
        // is not used for this shop and is dropped.
        val resolvedShopId = MemberResponseShopIdParser.resolveApiDeptId(
            MemberResponseShopIdParser.declaredShopId(this),
            shopId
        ) ?: return null
        return MemUserEntity(
            memberId,
            stringValue("name"),
            stringValue("mobile"),
            stringValue("userNo"),
            stringValue("email"),
            stringValue("avatar"),
            stringValue("idcard"),
            stringValue("startTime"),
            stringValue("endTime"),
            stringValue("sex"),
            stringValue("birthday"),
            stringValue("source"),
            stringValue("password"),
            stringValue("address"),
            memberStatusBoolean(),
            stringValue("remark"),
            resolvedShopId,
            stringValue("shopName"),
            decimalValue("totalAmount"),
            null,
            null,
            null,
            null,
            stringValue("createTime"),
            stringValue("createBy"),
            stringValue("updateTime"),
            stringValue("updateBy")
        )
    }

    internal fun com.alibaba.fastjson.JSONObject.toMemberBalanceRecordEntity(
        shopId: Long
    ): MemberBalanceRecordEntity? {
        // Unlike members, record ids are not required to be positive; any parsable long is
        // accepted.
        val recordId = longValue("id") ?: return null
        val resolvedShopId = MemberResponseShopIdParser.resolveApiDeptId(
            MemberResponseShopIdParser.declaredShopId(this),
            shopId
        ) ?: return null
        return MemberBalanceRecordEntity(
            resolvedShopId,
            recordId,
            longValue("mid"),
            stringValue("createBy"),
            stringValue("createTime"),
            stringValue("source"),
            stringValue("payNo"),
            stringValue("action"),
            stringValue("type"),
            decimalValue("amount"),
            stringValue("remark"),
            stringValue("shopName"),
            getJSONObject("memUser")
                ?.toMemUserEntity(shopId),
            stringValue("balanceBucket")
        )
    }

    /**
     * Only real String values count: "  A " becomes "A", while a blank string or a number becomes
     * null.
     */
    private fun com.alibaba.fastjson.JSONObject.stringValue(key: String): String? {
        val value = this[key] as? String ?: return null
        return value.trim().takeIf { it.isNotBlank() }
    }

    /**
     * Only a JSON boolean is accepted; "true" as a string, or 1, gives null.
     */
    internal fun com.alibaba.fastjson.JSONObject.memberStatusBoolean(): Boolean? =
        this["status"] as? Boolean

    /**
     * 12 and "12" both parse to 12, while "12.5" or a non-numeric value gives null.
     */
    private fun com.alibaba.fastjson.JSONObject.longValue(key: String): Long? =
        this[key]?.toString()?.toLongOrNull()

    private fun com.alibaba.fastjson.JSONObject.decimalValue(key: String): BigDecimal? =
        MemberAmountParser.parse(this[key])
}
