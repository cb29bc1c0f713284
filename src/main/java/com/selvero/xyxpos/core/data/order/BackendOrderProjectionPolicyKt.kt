/*
 * Classifies backend-projection failures as retryable or not, and checks that the caller still
 * holds the current inventory write authority for its shop. The retry decision walks the whole
 * cause chain. Any non-lock SQLite error vetoes a retry, while a single transient cause permits
 * one. The two fence checks compare the given authority with the registry's current authority for
 * that shop.
 */
@file:JvmName("BackendOrderProjectionPolicyKt")

package com.selvero.xyxpos.core.data.order

import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteTableLockedException

import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthorityRegistry
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreNetworkErrorType
import com.selvero.xyxpos.core.network.CoreNetworkException

import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap

import retrofit2.HttpException

/**
 * 沿异常因果链判断是否值得重试；链上出现非锁类 SQLite 错误时一律不可重试。
 */
fun canRetryBackendProjectionFailure(error: Throwable): Boolean {
    var cursor: Throwable? = error
    // Identity comparison plus the visited set stops the loop on a cyclic cause chain.
    val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
    var retryable = false
    while (cursor != null && visited.add(cursor)) {
        // The veto holds even if an outer cause was already transient. An IOException wrapping a
        // non-lock SQLite error is not retried.
        if (cursor is SQLiteException && !isRetryableSqliteLock(cursor)) return false
        retryable = retryable || isTransientBackendProjectionFailure(cursor)
        cursor = cursor.cause
    }
    return retryable
}

private fun isRetryableSqliteLock(error: Throwable): Boolean =
    error is SQLiteDatabaseLockedException || error is SQLiteTableLockedException

private fun isTransientBackendProjectionFailure(error: Throwable): Boolean = when (error) {
    is SQLiteException -> isRetryableSqliteLock(error)
    is IOException,
    is PendingLocalMutationException,
    -> true
    is CoreNetworkException -> when (error.errorType) {
        CoreNetworkErrorType.CONNECT,
        CoreNetworkErrorType.TIMEOUT,
        -> true
        // A null HTTP code is treated as 0, so it is not retryable. Only 429 or codes of 500 and
        // above are retryable.
        CoreNetworkErrorType.HTTP -> error.code == 429 || (error.code ?: 0) >= 500
        else -> false
    }
    is HttpException -> error.code() == 429 || error.code() >= 500
    else -> false
}

/**
 * A shop mismatch throws IllegalArgumentException. An authority that no longer equals the
 * registry's current one throws IllegalStateException.
 */
internal fun requireCurrentBackendProjectionAuthority(
    expectedShopToken: ShopDataScopeToken,
    authority: GoodsInventoryWriteAuthority,
) {
    require(authority.shopId == expectedShopToken.shopId) { "后台投影 leader fence 店铺不匹配" }
    check(GoodsInventoryWriteAuthorityRegistry.currentAuthority(authority.shopId) == authority) {
        "后台投影主机身份已改变"
    }
}

/**
 * Repeats only the registry comparison, skipping the shop-token check.
 */
internal fun requireExactBackendProjectionFenceInCurrentTransaction(
    authority: GoodsInventoryWriteAuthority,
) {
    check(GoodsInventoryWriteAuthorityRegistry.currentAuthority(authority.shopId) == authority) {
        "后台投影事务主机身份已改变"
    }
}
