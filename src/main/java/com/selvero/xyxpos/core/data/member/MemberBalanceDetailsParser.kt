/*
 * Extracts one member's split balance from a details response and merges it into a MemUserEntity;
 * withBalanceDetails accepts the nullable result of toMemberBalanceDetails directly.
 */
package com.selvero.xyxpos.core.data.member

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * 会员拆分余额响应中的 **本会员** [MemBalanceEntity]。
 *
 * - `data` 必须为数组（每元素一条扁平 JSON），否则抛错。
 * - 每条记录使用字段：`id`、`money`、`presented`、`points`、`version` 及创建/更新信息。
 * - 若没有 `id` 与当前会员一致的记录：返回 null。
 */
fun JSONObject.toMemberBalanceDetails(expectedMemberId: Long): MemBalanceEntity? {
    // Null or missing data also throws, quoting the whole body.
    val list = when (val d = this["data"]) {
        is JSONArray -> d
        else -> null
    } ?: run {
        throw IllegalStateException(
            "会员拆分余额响应 data 必须为数组 memberId=$expectedMemberId body=$this"
        )
    }
    // Skips non-objects; ids are parsed from their text, so 42 and "42" both match; the first
    // match wins.
    val first = list.mapNotNull { it as? JSONObject }.firstOrNull { o ->
        val idLong = o["id"]?.toString()?.toLongOrNull()
        idLong != null && idLong == expectedMemberId
    } ?: return null

    val money = MemberAmountParser.parse(first["money"])
    val presented = MemberAmountParser.parse(first["presented"])
    // Decimal text like 10.5 leaves points null.
    val points = first["points"]?.toString()?.toLongOrNull()
    val version = first["version"]?.toString()?.toIntOrNull()
    return MemBalanceEntity(
        id = expectedMemberId,
        money = money,
        presented = presented,
        points = points,
        version = version,
        createTime = first.getString("createTime"),
        createBy = first.getString("createBy"),
        updateTime = first.getString("updateTime"),
        updateBy = first.getString("updateBy")
    )
}

fun MemUserEntity.withBalanceDetails(balance: MemBalanceEntity?): MemUserEntity {
    // A null balance or a balance for another member leaves the entity unchanged.
    if (balance == null || balance.id != id) return this
    // E.g. money 80 and presented 20 give 100; if either is null the old totalAmount stays, yet
    // money and presented are still overwritten.
    val mergedTotal = resolveMemberAccountBalance(balance.money, balance.presented, totalAmount)
    return copy(
        totalAmount = mergedTotal,
        money = balance.money,
        presented = balance.presented,
        points = balance.points ?: points
    )
}
