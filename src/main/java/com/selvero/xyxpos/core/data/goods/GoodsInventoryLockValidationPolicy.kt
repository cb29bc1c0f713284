/*
 * Guards lock owners and requests, failing with IllegalArgumentException via require.
 */
package com.selvero.xyxpos.core.data.goods

object GoodsInventoryLockValidationPolicy {
    private const val MAX_OWNER_ID_LENGTH = 256

    fun requireValidOwner(ownerId: String) {
        // A 256-character owner passes, while a 257-character or whitespace-only one fails.
        require(ownerId.isNotBlank() && ownerId.length <= MAX_OWNER_ID_LENGTH) { "库存锁 owner 无效" }
        require(ownerId.none(Char::isISOControl)) { "库存锁 owner 包含控制字符" }
    }

    fun requireValidRequests(requests: List<GoodsInventoryLockRequest>) {
        requests.forEach { request ->
            require(request.targetId > 0) { "库存锁包含无效目标" }
            // Zero counts are allowed, and an empty request list passes untouched.
            require(request.count.signum() >= 0) { "库存锁数量必须是非负数" }
        }
    }
}
