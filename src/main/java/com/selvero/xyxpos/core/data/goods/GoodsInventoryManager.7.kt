package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import java.math.BigDecimal
import java.util.concurrent.CancellationException

object GoodsInventoryManager {

    /** 将一组期望锁定数量同步到指定归属上；未出现的既有锁将被释放，已有锁会被原地更新。 */
    private fun syncLockRows(
        ownerId: String,
        requests: List<GoodsInventoryLockRequest>,
        refreshLease: Boolean,
        currentShopId: Long
    ): Pair<List<GoodsInventoryLockConflict>, Boolean> {
        val existingLocks = lockDao.getByOwner(ownerId, currentShopId)
            .associateBy { cacheKey(it.targetType, it.targetId) }
        val requestedLocks = requests
            .filter { GoodsInventoryQuantity.isPositive(it.count) }
            .associateBy { cacheKey(it.targetType, it.targetId) }
        val otherOwnersLockedCount = lockDao
            .getOtherOwnerLockQuantities(ownerId, currentShopId)
            .sumByInventoryTarget()
            .associate { total -> cacheKey(total.targetType, total.targetId) to total.lockedCount.coerceAtLeast(BigDecimal.ZERO) }
        val lockConflicts = mutableListOf<GoodsInventoryLockConflict>()
        val now = nowText()
        val deleteEntities = mutableListOf<GoodsInventoryLockEntity>()
        val upsertEntities = mutableListOf<GoodsInventoryLockEntity>()
        var lockDataChanged = false

        (existingLocks.keys + requestedLocks.keys).toSet().forEach { targetKey ->
            val existing = existingLocks[targetKey]
            // Every target that is either held or requested is visited once. A held target that is
            // missing from the requests gets a desired count of zero and is released.
            val requested = requestedLocks[targetKey]
            val currentCount = existing?.lockedCount ?: GoodsInventoryQuantity.ZERO
            var desiredCount = requested?.count ?: GoodsInventoryQuantity.ZERO
            val delta = desiredCount.subtract(currentCount)

            // When the quantity is unchanged, only updateTime is refreshed. This happens only with
            // refreshLease and only for a target that is still requested, and it does not count as
            // a data change.
            if (GoodsInventoryQuantity.isZero(delta)) {
                if (refreshLease && existing != null && requested != null) {
                    upsertEntities += existing.copy(updateTime = now)
                }
                return@forEach
            }

            var lockRequest = requested
            if (delta.signum() > 0 && lockRequest != null) {
                val acquireCount = desiredCount.subtract(currentCount)
                // Only the increase is capped, never the existing hold. Example: available 10,
                // other owners hold 4, this owner holds 3 and wants 8. The cap leaves room for 6,
                // so the extra 5 is cut to 3, the total becomes 6 and a conflict is recorded.
                val capResult = capLockByAvailable(lockRequest.copy(count = acquireCount), currentCount, otherOwnersLockedCount[targetKey] ?: GoodsInventoryQuantity.ZERO, currentShopId)
                capResult?.lockConflict?.let { lockConflicts += it }
                lockRequest = capResult?.request ?: lockRequest.copy(count = acquireCount)
                desiredCount = currentCount.add(lockRequest.count)
            }

            val acceptedDelta = desiredCount.subtract(currentCount)
            // The cap can cut the increase to zero. The owner then keeps the current hold
            // unchanged instead of being reduced.
            if (GoodsInventoryQuantity.isZero(acceptedDelta)) {
                if (refreshLease && existing != null && requested != null) {
                    upsertEntities += existing.copy(updateTime = now)
                }
                return@forEach
            }

            // A non-positive desired count means release. A target that is not held has nothing to
            // delete.
            if (!GoodsInventoryQuantity.isPositive(desiredCount)) {
                if (existing == null) return@forEach
                deleteEntities += existing
                lockDataChanged = true
                return@forEach
            }

            // The stored type value is mapped back to the enum. If the value is unknown, the row
            // is skipped and left as it is.
            val targetType = lockRequest?.targetType
                ?: GoodsInventoryTargetType.entries.firstOrNull { it.value == existing?.targetType }
                ?: return@forEach

            upsertEntities += GoodsInventoryLockEntity(
                shopId = currentShopId,
                ownerId = ownerId,
                targetType = targetType.value,
                targetId = lockRequest?.targetId ?: existing?.targetId ?: return@forEach,
                lockedCount = desiredCount,
                createTime = existing?.createTime ?: now,
                updateTime = now
            )
            lockDataChanged = true
        }

        // Deletes run before inserts, so a key that is deleted and rewritten ends up present.
        if (deleteEntities.isNotEmpty()) lockDao.deleteAll(deleteEntities)
        if (upsertEntities.isNotEmpty()) lockDao.insertAll(upsertEntities)
        return lockConflicts to lockDataChanged
    }

    /**
     * 按库存表当前可用量与其它归属的锁定量，限制当前归属本次可追加的锁定量；
     * 查询不到库存、可用量为负或无需限制时返回 null。
     */
    private fun capLockByAvailable(
        request: GoodsInventoryLockRequest,
        currentOwnerLockedCount: BigDecimal,
        otherOwnersLockedCount: BigDecimal,
        shopId: Long
    ): LockCapResult? {
        val row = dao.getById(request.targetType.value, request.targetId, shopId) ?: return null
        val setCount = row.count ?: GoodsInventoryQuantity.UNLIMITED
        val actualAvailable = GoodsInventoryBalancePolicy.available(
            setCount, row.inventoryMode, row.dailyLimit, row.deductCount, row.remainToday
        )
        // A negative availability disables capping rather than blocking the lock.
        if (actualAvailable.signum() < 0) return null

        val availableIncludingCurrentOwner = GoodsInventoryQuantity.normalize(
            actualAvailable.subtract(otherOwnersLockedCount).coerceAtLeast(BigDecimal.ZERO)
        )
        val desiredOwnerTotal = GoodsInventoryQuantity.normalize(
            currentOwnerLockedCount.add(request.count)
        )
        // A null result means no cap. This happens when the inventory row is missing, availability
        // is negative, or the wanted total fits. The caller then keeps the full increase.
        if (desiredOwnerTotal <= availableIncludingCurrentOwner) return null

        val allowedExtra = GoodsInventoryQuantity.normalize(
            availableIncludingCurrentOwner.subtract(currentOwnerLockedCount).coerceAtLeast(BigDecimal.ZERO)
        )
        CoreLogger.w(
            "GoodsInv",
            "锁库存冲突 ${request.targetType.value}:${request.targetId} " +
                "setCount=$setCount available=$actualAvailable " +
                "selfLocked=$currentOwnerLockedCount otherLocked=$otherOwnersLockedCount " +
                "availableIncludingSelf=$availableIncludingCurrentOwner desiredTotal=$desiredOwnerTotal " +
                "actualLockable=$availableIncludingCurrentOwner actualDelta=$allowedExtra"
        )
        return LockCapResult(
            request = request.copy(count = allowedExtra),
            lockConflict = GoodsInventoryLockConflict(
                targetType = request.targetType,
                targetId = request.targetId,
                requestedLockCount = desiredOwnerTotal,
                lockedCount = availableIncludingCurrentOwner,
                otherOwnersLockedCount = otherOwnersLockedCount
            )
        )
    }

    private fun publishLockOccupancyBestEffort(token: ShopDataScopeToken) {
        runCatching {
            refreshLockOccupancyCache(CoreDatabaseManager.database, token)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(
                "GoodsInv",
                "inventory lock cache publication failed shopId=${token.shopId} generation=${token.generation}",
                error
            )
        }
    }

    private fun mergeLockRequests(
        requests: List<GoodsInventoryLockRequest>
    ): Collection<GoodsInventoryLockRequest> {
        // Insertion order is the first appearance of each target. Duplicates are summed, so 2 and
        // 3 for one target become one request for 5. The last request supplies the other fields.
        // Non-positive counts are dropped.
        val merged = linkedMapOf<String, GoodsInventoryLockRequest>()
        requests.filter { GoodsInventoryQuantity.isPositive(it.count) }.forEach { request ->
            val key = cacheKey(request.targetType, request.targetId)
            val currentCount = merged[key]?.count ?: GoodsInventoryQuantity.ZERO
            merged[key] = request.copy(
                count = GoodsInventoryQuantity.normalize(currentCount.add(request.count))
            )
        }
        return merged.values
    }

    /** 叠加当前业务归属的锁定量，不释放同一归属以前已经持有的锁。 */
    fun lock(ownerId: String, requests: List<GoodsInventoryLockRequest>) {
        // An empty list returns before validation, so the owner id is not checked in that case.
        if (requests.isEmpty()) return
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        GoodsInventoryLockValidationPolicy.requireValidRequests(requests)
        val token = ShopDataScope.captureToken()
        ShopDataScope.withUnchanged(token) {
            val shopId = token.shopId
            val changed = CoreDatabaseManager.database.runInTransaction<Boolean> {
                val now = nowText()
                val existingLocks = lockDao.getByOwner(ownerId, shopId).associateBy { cacheKey(it.targetType, it.targetId) }
                // The new count is added on top of the existing hold with no check against
                // availability, unlike syncLockRows.
                val entities = mergeLockRequests(requests).map { request ->
                    val existing = existingLocks[cacheKey(request.targetType, request.targetId)]
                    val desiredCount = GoodsInventoryQuantity.normalize(
                        (existing?.lockedCount ?: GoodsInventoryQuantity.ZERO).add(request.count)
                    )
                    GoodsInventoryLockEntity(
                        shopId = shopId,
                        ownerId = ownerId,
                        targetType = request.targetType.value,
                        targetId = request.targetId,
                        lockedCount = desiredCount,
                        createTime = existing?.createTime ?: now,
                        updateTime = now
                    )
                }
                // Nothing is written or published when every request had a non-positive count.
                if (entities.isEmpty()) return@runInTransaction false
                lockDao.insertAll(entities)
                true
            }
            // Publishing runs after the transaction has finished, still under the same shop token.
            if (changed) publishLockOccupancyBestEffort(token)
        }
    }

    /** 只减少当前归属的锁定量；不会清理其它归属对同一商品的锁。 */
    fun unlock(ownerId: String, requests: List<GoodsInventoryLockRequest>) {
        if (requests.isEmpty()) return
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        GoodsInventoryLockValidationPolicy.requireValidRequests(requests)
        val token = ShopDataScope.captureToken()
        ShopDataScope.withUnchanged(token) {
            val shopId = token.shopId
            val changed = CoreDatabaseManager.database.runInTransaction<Boolean> {
                val existingLocks = lockDao.getByOwner(ownerId, shopId).associateBy { cacheKey(it.targetType, it.targetId) }
                val now = nowText()
                val deleteEntities = mutableListOf<GoodsInventoryLockEntity>()
                val upsertEntities = mutableListOf<GoodsInventoryLockEntity>()
                mergeLockRequests(requests).forEach { request ->
                    val key = cacheKey(request.targetType, request.targetId)
                    // Releasing a target this owner does not hold is ignored.
                    val existing = existingLocks[key] ?: return@forEach
                    // Over-releasing is clamped. Holding 3 and releasing 5 gives 0, and the row is
                    // deleted.
                    val nextCount = GoodsInventoryQuantity.normalize(
                        existing.lockedCount.subtract(request.count).coerceAtLeast(BigDecimal.ZERO)
                    )
                    if (GoodsInventoryQuantity.isZero(nextCount)) {
                        deleteEntities += existing
                    } else {
                        upsertEntities += existing.copy(lockedCount = nextCount, updateTime = now)
                    }
                }
                if (deleteEntities.isEmpty() && upsertEntities.isEmpty()) {
                    return@runInTransaction false
                }
                if (deleteEntities.isNotEmpty()) lockDao.deleteAll(deleteEntities)
                if (upsertEntities.isNotEmpty()) lockDao.insertAll(upsertEntities)
                true
            }
            if (changed) publishLockOccupancyBestEffort(token)
        }
    }

    /** 粗粒度清理某个业务归属下的全部锁，不影响其它归属。 */
    fun clearLocksByOwner(
        ownerId: String,
        expectedShopToken: ShopDataScopeToken = ShopDataScope.captureToken()
    ) {
        GoodsInventoryLockValidationPolicy.requireValidOwner(ownerId)
        ShopDataScope.withUnchanged(expectedShopToken) {
            val shopId = expectedShopToken.shopId
            // A single delete with no transaction. The cache is published even if nothing was
            // deleted.
            lockDao.deleteByOwner(ownerId, shopId)
            publishLockOccupancyBestEffort(expectedShopToken)
        }
    }
}
