/*
 * Moves role permission snapshots between a non-master terminal and the master, and republishes
 * pending permission-change notices. On a terminal without local authority, read sends a refresh
 * flag through the injected submit function and checks the reply with decodeConfirmed. On the
 * master, execute answers that request: it optionally refreshes, loads the confirmed permissions
 * and serializes them. The shop scope token is checked before and after each remote or repository
 * step, so a shop switch midway fails the call. resumePublication turns a stored pending marker
 * into a business message and then deletes the marker, and requestPublicationRecovery runs that
 * work on a background IO scope.
 */
package com.selvero.xyxpos.core.data.permission

import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.order.OrderMutationAuthorityMode
import com.selvero.xyxpos.core.data.order.OrderSyncBridge
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.CoalescingRecoveryTask
import com.selvero.xyxpos.core.log.CoreLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONObject

object RolePermissionCommands {
    internal suspend fun read(
        token: ShopDataScopeToken,
        refresh: Boolean,
        requireFresh: Boolean = false,
    ): ConfirmedRolePermissions {
        ShopDataScope.requireUnchanged(token)
        // read runs only where the master holds authority remotely; the master itself answers
        // through execute.
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.REMOTE_AUTHORITY)
        // The var is copied to a local so the null check and the call use the same function; if it
        // was never assigned, the call fails with MASTER_UNAVAILABLE.
        val submit = requireNotNull(submit) { "MASTER_UNAVAILABLE" }
        val result = submit(JSONObject().put("refresh", refresh), token)
        // The shop may have changed while the remote call was suspended, so a stale reply is
        // rejected here.
        ShopDataScope.requireUnchanged(token)
        return decodeConfirmed(result, token, requireFresh)
    }

    suspend fun execute(
        input: JSONObject,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit = {},
    ): JSONObject {
        validateOrigin()
        requireMaster(token)
        // A request without refresh reports refreshSucceeded false, so a reader that needs fresh
        // data rejects this reply.
        val refreshOk = if (input.getBoolean("refresh")) {
            PosRolePermissionRepository.refreshOnMaster(token, validateOrigin)
        } else false
        val permissions = PosRolePermissionStore.loadConfirmed(token)
        val roles = permissions.roles
        val confirmedRoleIds = permissions.confirmedRoleIds
        // The checks are repeated after the repository work, so nothing is returned if the origin
        // or shop changed meanwhile.
        validateOrigin()
        requireMaster(token)
        return JSONObject()
            .put("shopId", token.shopId)
            .put("refreshSucceeded", refreshOk)
            .put("confirmedRoleIds", confirmedRoleIds?.sorted()?.let(::JSONArray) ?: JSONObject.NULL)
            .put("roles", roles.map { (id, permissions) ->
                JSONObject().put("id", id).put("permissions", JSONArray(permissions.toList()))
            }.let(::JSONArray))
    }

    internal fun requireMaster(token: ShopDataScopeToken) {
        ShopDataScope.requireUnchanged(token)
        check(OrderSyncBridge.resolveOrderMutationAuthority(token) == OrderMutationAuthorityMode.LOCAL_AUTHORITY) { "MASTER_UNAVAILABLE" }
    }

    internal fun decodeConfirmed(
        result: JSONObject,
        token: ShopDataScopeToken,
        requireFresh: Boolean,
    ): ConfirmedRolePermissions {
        // A reply for another shop is refused.
        require(result.getLong("shopId") == token.shopId)
        if (requireFresh && !result.optBoolean("refreshSucceeded", false)) {
            error("主机未确认本轮角色权限刷新 token=$token")
        }
        val rolesJson = result.getJSONArray("roles")
        val roles = buildMap {
            repeat(rolesJson.length()) { index ->
                val roleJson = rolesJson.getJSONObject(index)
                val role = roleJson.getLong("id")
                // Role ids must be positive and unique, so a repeated id fails the whole decode.
                require(role > 0L && !containsKey(role))
                val permissionsJson = roleJson.getJSONArray("permissions")
                put(role, buildList {
                    repeat(permissionsJson.length()) {
                        // A non-string entry fails the cast, and duplicate strings collapse in
                        // toSet.
                        val permission = permissionsJson.get(it) as String
                        require(permission.isNotBlank())
                        add(permission)
                    }
                }.toSet())
            }
        }
        val confirmedRoleIds = if (result.isNull("confirmedRoleIds")) null else {
            val array = result.getJSONArray("confirmedRoleIds")
            buildList {
                repeat(array.length()) {
                    val id = array.getLong(it)
                    require(id > 0L)
                    add(id)
                }
            }.toSet()
        }
        // When a confirmed set exists, every decoded role must be in it: roles {1,2} with
        // confirmed [1] fails, while roles {1} with confirmed [1,3] passes.
        require(confirmedRoleIds == null || roles.keys.all(confirmedRoleIds::contains))
        return ConfirmedRolePermissions(roles, confirmedRoleIds)
    }

    /**
     * SupervisorJob keeps one failed recovery from cancelling later ones.
     */
    private val publicationScope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO +
            CoreCoroutineFailures.handler("RolePermissionCommands"),
    )
    private val publicationRecovery = CoalescingRecoveryTask(
        scope = publicationScope,
        failed = { error ->
            CoreLogger.e("PosRolePermission", "权限发布恢复失败，持久责任保留", error)
        },
        exhausted = {
            CoreLogger.w("PosRolePermission", "权限发布本轮结束，待下次真实恢复继续")
        },
    )

    internal fun requestPublicationRecovery(token: ShopDataScopeToken) {
        publicationRecovery.request(token) { resumePublication(token) }
    }

    suspend fun resumePublication(
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
    ) {
        // On a non-master terminal the pending marker is left untouched for a later run.
        if (OrderSyncBridge.resolveOrderMutationAuthority(token) != OrderMutationAuthorityMode.LOCAL_AUTHORITY) {
            return
        }
        val dao = CoreDatabaseManager.getDatabase().coreKeyValueDao()
        val key = "role_permission_publication:${token.shopId}"
        val entity = dao.getByKey(key) ?: return
        requireMaster(token)
        val payload = JSONObject().put("shopId", token.shopId).toString()
        val dispatchResult = OrderSyncBridge.dispatchBusinessMessage(
            BusinessMessageType.ROLE_PERMISSIONS_CHANGED,
            body = payload,
            businessKey = "role_permissions_${entity.value}",
            expectedShopId = token.shopId,
            expectedShopToken = token,
        )
        // A blank message id throws before the marker is deleted, so the publication duty survives
        // for the next recovery.
        check(dispatchResult.messageId.isNotBlank()) { "权限通知尚未保存，保留发布责任" }
        ShopDataScope.withUnchanged(token) {
            requireMaster(token)
            // Clear the pending publication only if it was not replaced in the meantime.
            CoreDatabaseManager.getDatabase().runInTransaction {
                if (dao.getByKey(key)?.value == entity.value) dao.deleteByKey(key)
            }
        }
    }

    /**
     * Transport to the master used by read; it must be assigned before read is called.
     */
    var submit: (suspend (JSONObject, ShopDataScopeToken) -> JSONObject)? = null
}
