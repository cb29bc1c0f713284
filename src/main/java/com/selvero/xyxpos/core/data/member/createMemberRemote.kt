/*
 * Creates a member on the server for the current shop and returns the new member id. Trimmed
 * fields go into a JSON body, and empty sex and source fall back to MAN and POS, so those two keys
 * always stay in it. The body is sent with a blocking network call, and the reply is parsed only
 * after the shop is confirmed unchanged.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreRequestBodyFactory
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork

internal suspend fun createMemberRemote(
    name: String,
    mobile: String,
    userNo: String,
    sex: String,
    birthday: String,
    source: String,
    address: String,
    status: Boolean,
    remark: String
): Long {
    // The shop id is captured before the request so the later check can compare against it.
    val shopId = ShopDataScope.requireCurrentShopId()
    // Blank string fields are left out of the request body.
    val body = mapOf(
        "shopId" to shopId,
        "name" to name.trim(),
        "mobile" to mobile.trim(),
        "userNo" to userNo.trim(),
        "sex" to sex.trim().ifBlank { "MAN" },
        "birthday" to birthday.trim(),
        "source" to source.trim().ifBlank { "POS" },
        "address" to address.trim(),
        "status" to status,
        "remark" to remark.trim()
    ).filterValues { value ->
        value !is String || value.isNotBlank()
    }
    val responseText = MemberRemoteRepository.apiService
        .createMember(CoreRequestBodyFactory.json(body))
        .blockingGetNetwork()
        .string()
    // Fails here if the current shop switched while the request was in flight, before anything is
    // parsed.
    ShopDataScope.requireUnchanged(shopId)
    val envelope = CoreResponseBodyParser.requireSuccess(responseText)
    // A success reply without an id becomes an error, using the server msg when it is not blank
    // and a fixed text otherwise.
    val memberId = with(MemberRemoteRepository) { envelope.body.extractMemberId() } ?: error(
        envelope.msg.orEmpty().ifBlank { "创建会员返回数据为空" }
    )
    CoreLogger.i(
        "mMember",
        "创建会员返回 code=${envelope.code} ok=${envelope.ok} success=${envelope.success} msg=${envelope.msg} mobile=${mobile.trim()} memberId=$memberId"
    )
    return memberId
}
