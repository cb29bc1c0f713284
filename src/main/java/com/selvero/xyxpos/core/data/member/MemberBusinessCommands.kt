/*
 * Runs member operations either on this device or through a remote master, based on the order
 * mutation authority for the current shop scope. remote packs an operation name and fields into
 * JSON, captures a shop scope token, and either calls execute or hands the request to submit.
 * execute sends read operations through MasterBusinessHandoff.executeRead and all others through
 * executeBusiness, and both paths end in executeCaptured. executeCaptured checks the scope and
 * authority, dispatches to the member repositories, and wraps the result with the token's shopId.
 * remote then rejects any response whose shopId differs from the token's.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.MasterBusinessHandoff
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork
import org.json.JSONObject

object MemberBusinessCommands {
    /**
     * The tracking label lists only the field names, so field values never appear in it.
     */
    internal suspend fun remote(
        operation: String,
        vararg fields: Pair<String, Any?>
    ) = CoreAppUpdateBusinessWork.trackSuspending("member-command operation=$operation fields=${fields.map { it.first }}") {
        remoteWithOriginalSource(operation, *fields)
    }

    private suspend fun remoteWithOriginalSource(
        operation: String,
        vararg fields: Pair<String, Any?>
    ): com.alibaba.fastjson.JSONObject? {
        // One token is captured and reused for every later check, so a shop switch during the call
        // is detected.
        val token = ShopDataScope.captureToken()
        // The operation is put first, so a field named "operation" would overwrite it; the
        // fastjson object is serialized and reparsed into an org.json object.
        val request = JSONObject(
            com.alibaba.fastjson.JSONObject().apply {
                put("operation", operation)
                for ((key, value) in fields) put(key, value)
            }.toJSONString()
        )
        // LOCAL_AUTHORITY runs the command here, REMOTE_AUTHORITY forwards it, and any other mode
        // fails.
        val response = when (OrderSyncBridge.resolveOrderMutationAuthority(token)) {
            // Already inside a business execution on this device: nothing is returned
            OrderMutationAuthorityMode.LOCAL_AUTHORITY -> if (MasterBusinessHandoff.isExecutingBusiness()) return null else execute(
                request,
                token
            )

            // When submit has not been set, this throws IllegalArgumentException rather than the
            // IllegalStateException of the fallback branch.
            OrderMutationAuthorityMode.REMOTE_AUTHORITY -> submit?.invoke(request, token)
                ?: throw IllegalArgumentException("MASTER_UNAVAILABLE")

            else -> throw IllegalStateException("MASTER_UNAVAILABLE")
        }
        // Whichever path produced the response, the shop scope must still match the captured
        // token.
        ShopDataScope.requireUnchanged(token)
        // The reply must carry the same shopId as the token; for example, token shop 7 with a
        // reply of {"shopId":7,...} passes, but shop 8 throws.
        require(response.getLong("shopId") == token.shopId)
        return JSON.parseObject(response.toString())
    }

    /**
     * Remote transport hook, null until assigned; REMOTE_AUTHORITY calls fail while it is null.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null

    suspend fun execute(
        input: JSONObject,
        token: ShopDataScopeToken
    ): JSONObject {
        // These operations go through executeRead; every other operation, including PROMOTIONS and
        // VERIFY_PASSWORD, goes through executeBusiness.
        return if (input.getString("operation") in setOf(
                "REGISTER_URL",
                "LIST",
                "BY_ID",
                "BY_KEYWORD",
                "PROFILE",
                "BALANCE_LIST",
                "BALANCE_HISTORY",
            )
        ) {
            MasterBusinessHandoff.executeRead {
                executeCaptured(input, token).also {
                    // Authority is checked again after the read, so a result is not returned if
                    // this device stopped being master while it ran.
                    check(
                        OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                                OrderMutationAuthorityMode.LOCAL_AUTHORITY
                    ) { "MASTER_CHANGED" }
                }
            }
        } else MasterBusinessHandoff.executeBusiness {
            executeCaptured(input, token)
        }
    }

    private suspend fun executeCaptured(
        input: JSONObject,
        token: ShopDataScopeToken
    ): JSONObject {
        // Both guards run before any repository call, so a changed scope or authority fails
        // without side effects.
        ShopDataScope.requireUnchanged(token)
        check(
            OrderSyncBridge.resolveOrderMutationAuthority(token) ==
                    OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) { "MASTER_CHANGED" }
        val command = JSON.parseObject(input.toString())
        // The fastjson getIntValue and getLongValue calls yield 0 for missing keys, while
        // getString yields null.
        val value: Any? = when (command.getString("operation")) {
            "REGISTER_URL" -> MemberRemoteRepository.fetchMemberRegisterUrl()
            "LIST" -> MemberRemoteRepository.fetchMemberList(
                command.getIntValue("current"),
                command.getIntValue("size"),
                command.getString("keyword"),
            )

            "BY_ID" -> MemberRemoteRepository.fetchMemberById(command.getLongValue("memberId"))
            "BY_KEYWORD" -> MemberRemoteRepository.fetchMemberByKeyword(command.getString("keyword"))
            "DYNAMIC_CODE" -> MemberRemoteRepository.fetchMemberByDynamicCode(command.getString("code"))
            "CREATE" -> MemberRemoteRepository.createMember(
                name = command.getString("name"),
                mobile = command.getString("mobile"),
                userNo = command.getString("userNo"),
                sex = command.getString("sex"),
                birthday = command.getString("birthday"),
                source = command.getString("source"),
                address = command.getString("address"),
                status = command.getBooleanValue("status"),
                remark = command.getString("remark"),
            )

            "UPDATE" -> {
                MemberRemoteRepository.updateMemberInfo(
                    command.getLongValue("memberId"),
                    command.getJSONObject("fields"),
                )
                // The update call's result is not used, so UPDATE always reports true when it does
                // not throw.
                true
            }

            "VERIFY_PASSWORD" -> MemberRemoteRepository.verifyMemberPassword(
                command.getLongValue("memberId"),
                command.getString("password"),
            )

            "PROMOTIONS" -> MemberPromotionRepository.refresh(token).let { refresh ->
                com.alibaba.fastjson.JSONObject().apply {
                    // Rows are read from the local database for the token's shop after the
                    // refresh, so they show cached settings even if parts of the refresh failed.
                    put("rows", JSON.toJSON(CoreDatabaseManager.database.memRechargeSettingDao().getAll(token.shopId)))
                    // Refresh failures are returned as stack-trace strings instead of being
                    // thrown.
                    put("failures", refresh.failures.map { it.stackTraceToString() })
                }
            }

            "PROFILE" -> MemberRemoteRepository.fetchMemberProfileById(command.getLongValue("memberId"))
            "EMAIL_CODE" -> MemberRemoteRepository.requestMemberEmailCode(
                command.getString("email"),
                command.getString("codeType"),
            )

            "SET_EMAIL" -> MemberRemoteRepository.setMemberEmail(
                command.getLongValue("memberId"),
                command.getString("email"),
                command.getString("code"),
            )

            "VERIFY_EMAIL" -> MemberRemoteRepository.verifyMemberEmailCode(
                command.getString("email"),
                command.getString("code"),
                command.getString("codeType"),
            )

            "BALANCE_LIST" -> MemberRemoteRepository.fetchMemberBalanceList(
                command.getIntValue("current"),
                command.getIntValue("size"),
                command.getLong("vipId"),
                command.getString("type"),
                command.getString("beginDate"),
                command.getString("endDate"),
                command.getString("action"),
            )

            "BALANCE_HISTORY" -> MemberRemoteRepository.fetchMemberBalanceHistorySummary(command.getLongValue("memberId"))
            else -> error("MEMBER_OPERATION_INVALID")
        }
        // The check is repeated after the repository call, because the scope may change while it
        // suspends.
        ShopDataScope.requireUnchanged(token)
        return JSONObject(
            com.alibaba.fastjson.JSONObject().apply {
                // shopId is included so the caller's check in remoteWithOriginalSource can compare
                // it against its own token.
                put("shopId", token.shopId)
                put("value", JSON.toJSON(value))
            }.toJSONString()
        )
    }
}
