/*
 * Keeps an in-memory snapshot of employee records for the current shop scope, filled from the
 * local Room database after remote payloads are written there. applyRemotePayload captures the
 * scope token and has an EmployeeSnapshotWriter store the payload. It may then record a per-shop
 * ready flag before calling refreshCache, which reads the employees and that flag in one
 * transaction and publishes the result under publicationLock. Each read takes a number from
 * readSequence, so clearMemoryCache or a newer read can cause a slower, older read to be dropped.
 * Readers such as availablePosEmployees see only a snapshot whose token matches the current scope,
 * and an empty list otherwise.
 */
package com.selvero.xyxpos.core.data.staff

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import java.util.concurrent.atomic.AtomicLong

object EmployeeInfoManager {
    private data class Snapshot(
        val token: ShopDataScopeToken,
        val sequence: Long,
        val employees: List<EmployeeUserEntity>,
        val ready: Boolean
    )

    @Volatile
    private var snapshot: Snapshot? = null
    private val readSequence = AtomicLong()
    /**
     * Not volatile, because it is read and written only while holding publicationLock.
     */
    private var clearedSequence = 0L
    private val publicationLock = Any()

    fun applyRemotePayload(body: JSONObject): EmployeeInfoApplyResult {
        val token = ShopDataScope.captureToken()
        val database = CoreDatabaseManager.database
        val writer = EmployeeSnapshotWriter(database, token)
        fun publish() {
            // The ready flag is written only when the writer stored rows or reports a complete
            // snapshot, so an empty partial payload leaves the flag as it was.
            if (writer.rowCount > 0 || writer.completeSnapshot) {
                writer.step("snapshot ready") {
                    ShopDataScope.withUnchanged(token) { markSnapshotCommitted(database, token.shopId) }
                }
            }
            writer.step("publish employees") {
                refreshCache(token, database)
            }
        }
        try {
            writer.apply(body) { record -> record.toEmployeeUserEntity(token.shopId) }
        } catch (e: Throwable) {
            // Publishing still runs after a failed apply; its own errors are kept as suppressed ones.
            try {
                publish()
            } catch (suppressed: Throwable) {
                e.addSuppressed(suppressed)
            }
            // The original failure is rethrown, so callers get no result object when apply throws.
            throw e
        }
        publish()
        return EmployeeInfoApplyResult(
            rowCount = writer.rowCount,
            changed = writer.rowCount > 0,
            failures = writer.failures
        )
    }

    fun clearMemoryCache() {
        synchronized(publicationLock) {
            // Any read already numbered, up to this value, is rejected when it later tries to
            // publish. For example, if read 5 is in flight when the cache is cleared,
            // clearedSequence becomes 5, read 5 is dropped, and read 6 may publish.
            clearedSequence = readSequence.get()
            snapshot = null
        }
    }

    fun refreshCache(
        token: ShopDataScopeToken = ShopDataScope.captureToken(),
        database: CoreRoomDatabase = CoreDatabaseManager.database
    ) {
        ShopDataScope.requireUnchanged(token)
        val loaded = database.runInTransaction<Snapshot> {
            ShopDataScope.requireUnchanged(token)
            val employees = database.employeeUserDao().getAll(token.shopId)
            val ready = database.coreKeyValueDao().getByKey(snapshotReadyKey(token.shopId))?.value == "true"
            Snapshot(
                token = token,
                sequence = readSequence.incrementAndGet(),
                employees = employees,
                ready = isEmployeeSnapshotReady(employees.isNotEmpty(), ready)
            )
        }
        ShopDataScope.withUnchanged(token) {
            synchronized(publicationLock) {
                // Skip reads older than the last clear or than a newer snapshot of the same scope.
                if (loaded.sequence <= clearedSequence || snapshot?.let { current ->
                        current.token == token && current.sequence > loaded.sequence
                    } == true
                ) {
                    return@withUnchanged
                }
                // Login staff accounts are replaced only from snapshots judged ready, and this
                // happens under the same lock as the publication itself.
                if (loaded.ready) {
                    PosStaffSession.replaceLoginStaffAccountsFromAuthoritativeEmployees(
                        token = token,
                        employees = loaded.employees
                    )
                }
                snapshot = loaded
            }
        }
    }

    fun markSnapshotCommitted(database: CoreRoomDatabase, shopId: Long) {
        ShopDataScope.requireUnchanged(shopId)
        database.coreKeyValueDao().insertOrReplace(
            CoreKeyValueEntity(key = snapshotReadyKey(shopId), value = "true")
        )
    }

    private fun snapshotReadyKey(shopId: Long): String = "employee.snapshot.ready.$shopId"

    fun ensureCacheReady(token: ShopDataScopeToken = ShopDataScope.captureToken()) {
        val loaded = snapshot
        // Even after this refresh the cache may still not be ready, because refreshCache can skip
        // publishing or load a snapshot that is not ready.
        if (loaded == null || loaded.token != token || !loaded.ready) {
            refreshCache(token)
        }
    }

    fun isCacheReady(): Boolean {
        val token = ShopDataScope.captureTokenOrNull() ?: return false
        val loaded = snapshot
        return loaded != null && loaded.token == token && loaded.ready
    }

    fun availablePosEmployees(): List<EmployeeUserEntity> {
        return currentEmployees()
            .filter { it.isAvailable() && it.supportsPos() }
    }

    fun employeesForHistoryPresentation(): List<EmployeeUserEntity> = currentEmployees()

    private fun currentEmployees(): List<EmployeeUserEntity> {
        val token = ShopDataScope.captureTokenOrNull() ?: return emptyList()
        val loaded = snapshot
        // A snapshot left over from another scope is hidden rather than returned.
        return loaded?.takeIf { it.token == token }?.employees.orEmpty()
    }

    private fun JSONObject.toEmployeeUserEntity(expectedShopId: Long): EmployeeUserEntity {
        val role = getJSONObject("sysRole")
        val id = getLongValue("userId")
        val username = getString("username")
        // The raw lockFlag string is stored only when UserState.fromValue recognises it; otherwise
        // lockFlag is null.
        val lockFlag = UserState.fromValue(getString("lockFlag"))?.value
        val passwordExpireFlag = getString("passwordExpireFlag")
        val phone = getString("phone")
        val avatar = getString("avatar")
        val nickname = getString("nickname")
        val name = getString("name")
        val shortPassword = getString("shortPassword")
        val email = getString("email")
        return EmployeeUserEntity(
            userId = id,
            shopId = expectedShopId,
            username = username,
            lockFlag = lockFlag,
            passwordExpireFlag = passwordExpireFlag,
            phone = phone,
            avatar = avatar,
            nickname = nickname,
            name = name,
            shortPassword = shortPassword,
            email = email,
            roleId = role?.getLong("roleId"),
            roleName = role?.getString("roleName"),
            roleCode = role?.getString("roleCode"),
            roleDesc = role?.getString("roleDesc"),
            dsType = role?.getInteger("dsType"),
            dsScope = role?.getString("dsScope"),
            roleType = role?.getString("roleType"),
            deptId = getLong("deptId")
                ?: getLong("dept_id")
                ?: role?.getLong("deptId")
                ?: role?.getLong("dept_id"),
            supportTerminalCodes = readSupportTerminalCodes(role),
            roleCreateBy = role?.getString("createBy"),
            roleCreateTime = role?.getString("createTime")
        )
    }

    /**
     * Prefers a non-blank top-level string, then one on the role, then joins the role's
     * supportTerminals array. For example, [" POS ", "", "APP"] becomes "POS,APP".
     */
    private fun JSONObject.readSupportTerminalCodes(role: JSONObject?): String? {
        val direct = getString("supportTerminalCodes")
        if (!direct.isNullOrBlank()) return direct

        val roleDirect = role?.getString("supportTerminalCodes")
        if (!roleDirect.isNullOrBlank()) return roleDirect

        return role?.getJSONArray("supportTerminals")
            ?.mapNotNull { it?.toString()?.trim()?.takeIf(String::isNotBlank) }
            ?.joinToString(",")
    }
}
