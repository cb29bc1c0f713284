package com.selvero.xyxpos.core.data.permission

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreResponseBodyParser

/**
 * One blank code fails the whole parse; codes are trimmed, so whitespace-only variants collapse.
 * An empty array gives an empty set.
 */
fun parsePosRolePermissions(raw: String): Set<String> {
    val data = CoreResponseBodyParser.requireSuccess(raw).body.getJSONArray("data")
        ?: throw IllegalArgumentException("角色权限响应缺少 data")
    return data.map { item ->
        require(item is String && item.isNotBlank()) { "角色权限编码格式无效" }
        item.trim()
    }.toSet()
}

fun parsePosRoleIds(raw: String): Set<Long> {
    val data = CoreResponseBodyParser.requireSuccess(raw).body.getJSONArray("data")
        ?: throw IllegalArgumentException("App 角色列表缺少 data")
    return data.map { item ->
        val role = item as? JSONObject
            ?: throw IllegalArgumentException("App 角色列表项格式无效")
        // A numeric or string roleId is accepted; zero, negative or non-numeric ids reject the
        // list.
        role.get("roleId")?.toString()?.toLongOrNull()?.takeIf { it > 0 }
            ?: throw IllegalArgumentException("App 角色列表缺少有效 roleId")
    }.toSet()
}
