/*
 * Stores each shop's role permission sets and a confirmed role id list as JSON rows in a key-value
 * table, and every key for a shop shares one prefix. Reads parse each row defensively: a malformed
 * row is logged and skipped, and the shop scope token is checked before and after the read. Every
 * write goes through mutate, which runs the change in a database transaction and checks the scope
 * token and the caller's isCurrent callback on both sides of it. save and retainRoles also refresh
 * a publication marker when they change something.
 */
package com.selvero.xyxpos.core.data.permission

import com.alibaba.fastjson.JSON
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.UUID

object PosRolePermissionStore {
    /**
     * For example, shop 7 and role 3 give the key "pos.role_permission.7.3". The list key shares
     * this prefix, so prefix queries return it along with the role rows.
     */
    private fun prefix(shopId: Long): String = "pos.role_permission.$shopId."

    private fun listKey(shopId: Long): String = "${prefix(shopId)}confirmed_list"

    /**
     * Both reads run in one transaction, so the roles and the confirmed ids reflect the same
     * database state.
     */
    fun loadConfirmed(token: ShopDataScopeToken): ConfirmedRolePermissions =
        CoreDatabaseManager.getDatabase().runInTransaction<ConfirmedRolePermissions> {
            ConfirmedRolePermissions(
                roles = load(token),
                confirmedRoleIds = loadConfirmedRoleIds(token)
            )
        }

    /**
     * confirmedRoleIds defaults to the received role ids. Passing null adds no list row to the
     * rows written here.
     */
    fun replaceConfirmed(
        token: ShopDataScopeToken,
        roles: Map<Long, Set<String>>,
        confirmedRoleIds: Set<Long>? = roles.keys,
        isCurrent: () -> Boolean
    ): ConfirmedRolePermissions {
        mutate(token, isCurrent) {
            // If a list is given, every received role must appear in it, or require throws inside
            // the transaction.
            confirmedRoleIds?.let { confirmed ->
                require(roles.keys.all(confirmed::contains))
            }
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            // Permissions are sorted so the same set always serializes to the same string. Without
            // this, a reordering would look like an edit in the comparison below.
            val rows = roles.map { (roleId, permissions) ->
                require(roleId > 0 && permissions.all(String::isNotBlank))
                CoreKeyValueEntity(
                    key = prefix(token.shopId) + roleId,
                    value = JSON.toJSONString(
                        mapOf(
                            "shopId" to token.shopId,
                            "roleId" to roleId,
                            "permissions" to permissions.sorted()
                        )
                    )
                )
            } + listOfNotNull(confirmedRoleIds?.let {
                CoreKeyValueEntity(listKey(token.shopId), JSON.toJSONString(it.sorted()))
            })
            val current = dao.getByKeyPrefix(prefix(token.shopId))
            val retained = retainedRolePermissionCacheRows(token.shopId, current, rows)
            // The new rows come after the retained ones, so in the associate below a new row wins
            // over a retained row with the same key.
            val merged = retained + rows
            // This compares key-to-value maps, so resending identical content leaves the table
            // untouched.
            val changed = current.associate { it.key to it.value } !=
                    merged.associate { it.key to it.value }
            if (changed) {
                // Deleting by prefix first drops every stored row that is not in merged, including
                // roles that were neither received nor retained.
                dao.deleteByKeyPrefix(prefix(token.shopId))
                dao.insertOrReplaceAll(merged)
            }
            CoreLogger.i(
                "PosRolePermission",
                "\u4e3b\u673a\u6743\u9650\u7f13\u5b58\u5408\u5e76 shopId=${token.shopId} " +
                    "confirmedRoleIds=$confirmedRoleIds receivedRoles=${roles.keys} retainedKeys=${retained.map(CoreKeyValueEntity::key)}"
            )
        }
        // The result is re-read after the transaction, so it holds only what load accepts when
        // parsing.
        return loadConfirmed(token)
    }

    /**
     * Returns null when no list row exists or the row cannot be parsed. Every entry must be a
     * positive long: ["3","5"] gives {3, 5}, while a single 0 or non-numeric entry discards the
     * whole list.
     */
    fun loadConfirmedRoleIds(token: ShopDataScopeToken): Set<Long>? {
        ShopDataScope.requireUnchanged(token)
        val entity = CoreDatabaseManager.getDatabase().coreKeyValueDao().getByKey(listKey(token.shopId)) ?: return null
        return try {
            requireNotNull(JSON.parseArray(entity.value)).map {
                requireNotNull(it?.toString()?.toLongOrNull()?.takeIf { id -> id > 0 })
            }.toSet().also { ShopDataScope.requireUnchanged(token) }
        } catch (e: Exception) {
            CoreLogger.e(
                "PosRolePermission",
                "\u6062\u590d\u89d2\u8272\u5217\u8868\u5931\u8d25 key=${entity.key} raw=${entity.value}",
                e
            )
            // The scope is checked again on failure, so a changed scope throws instead of
            // returning null.
            ShopDataScope.requireUnchanged(token)
            null
        }
    }

    fun load(token: ShopDataScopeToken): Map<Long, Set<String>> {
        ShopDataScope.requireUnchanged(token)
        return CoreDatabaseManager.getDatabase().coreKeyValueDao().getByKeyPrefix(prefix(token.shopId)).mapNotNull { entity ->
            if (entity.key == listKey(token.shopId)) return@mapNotNull null
            try {
                val json = JSON.parseObject(entity.value)
                val roleId = requireNotNull(json["roleId"]?.toString()?.toLongOrNull()?.takeIf { it > 0 })
                // The row must name this shop and sit under its own role key. A row stored under
                // another role's key is rejected.
                require(json["shopId"]?.toString()?.toLongOrNull() == token.shopId)
                require(entity.key == prefix(token.shopId) + roleId)
                val permissions = requireNotNull(json.getJSONArray("permissions"))
                // A single non-string or blank permission rejects the whole row.
                require(permissions.all { it is String && it.isNotBlank() })
                roleId to permissions.map { it as String }.toSet()
            } catch (e: Exception) {
                CoreLogger.e(
                    "PosRolePermission",
                    "\u6062\u590d\u89d2\u8272\u6743\u9650\u5931\u8d25 key=${entity.key} raw=${entity.value}",
                    e
                )
                null
            }
        }.toMap().also { ShopDataScope.requireUnchanged(token) }
    }

    fun save(
        token: ShopDataScopeToken,
        roleId: Long,
        permissions: Set<String>,
        isCurrent: () -> Boolean
    ) {
        // Validation runs before the transaction, so bad input throws without touching the
        // database.
        require(roleId > 0 && permissions.all(String::isNotBlank))
        val value = JSON.toJSONString(
            mapOf(
                "shopId" to token.shopId,
                "roleId" to roleId,
                "permissions" to permissions.sorted()
            )
        )
        mutate(token, isCurrent) {
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            val key = prefix(token.shopId) + roleId
            // An unchanged value skips both the write and the publication marker.
            val changed = dao.getByKey(key)?.value != value
            if (changed) {
                dao.insertOrReplace(CoreKeyValueEntity(key, value))
                markPublication(token)
            }
        }
    }

    /**
     * Deletes every role row of the shop whose id is not in roleIds, then stores roleIds as the
     * confirmed list. An empty set removes all role rows and stores "[]".
     */
    fun retainRoles(
        token: ShopDataScopeToken,
        roleIds: Set<Long>,
        isCurrent: () -> Boolean
    ) {
        mutate(token, isCurrent) {
            val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
            require(roleIds.all { it > 0 })
            val retainedKeys = roleIds.mapTo(hashSetOf()) { prefix(token.shopId) + it }
            retainedKeys += listKey(token.shopId)
            val removed = dao.getByKeyPrefix(prefix(token.shopId))
                .filter { it.key !in retainedKeys }
            removed.forEach { dao.deleteByKey(it.key) }

            val listValue = JSON.toJSONString(roleIds.sorted())
            val listChanged = dao.getByKey(listKey(token.shopId))?.value != listValue
            if (listChanged) {
                dao.insertOrReplace(CoreKeyValueEntity(listKey(token.shopId), listValue))
            }
            // The marker is refreshed only if a row was removed or the list value changed.
            if (removed.isNotEmpty() || listChanged) {
                markPublication(token)
            }
        }
    }

    /**
     * Under local authority, each change stores a fresh random UUID, so the marker's value differs
     * after every publication.
     */
    private fun markPublication(token: ShopDataScopeToken) {
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) ==
            OrderMutationAuthorityMode.LOCAL_AUTHORITY
        ) {
            CoreDatabaseManager.getDatabase().coreKeyValueDao().insertOrReplace(
                CoreKeyValueEntity(
                    key = "role_permission_publication:${token.shopId}",
                    value = UUID.randomUUID().toString()
                )
            )
        }
    }

    private fun mutate(
        token: ShopDataScopeToken,
        isCurrent: () -> Boolean,
        action: () -> Unit
    ) {
        CoreDatabaseManager.getDatabase().runInTransaction {
            // Checking before the action avoids working on a stale scope. Checking after it makes
            // a scope or refresh change during the action throw inside the transaction.
            ShopDataScope.requireUnchanged(token)
            if (!isCurrent()) error("\u89d2\u8272\u6743\u9650\u5237\u65b0\u5df2\u5931\u6548 shopId=${token.shopId}")
            action()
            ShopDataScope.requireUnchanged(token)
            if (!isCurrent()) error("\u89d2\u8272\u6743\u9650\u5237\u65b0\u5df2\u5931\u6548 shopId=${token.shopId}")
        }
    }
}
