/*
 * Wraps a Room database's order-process DAO so that caller blocks run between repeated validity
 * checks. Reads check the origin before and after the block. Writes move to the IO dispatcher,
 * open a transaction and run the block inside MasterBusinessHandoff.executeBusiness and
 * ShopDataScope.withUnchanged. Cancellation, the shop binding and the origin are re-checked at
 * every step. The transaction is marked successful only after the block and its final check both
 * pass.
 */
package com.selvero.xyxpos.core.data.order

import android.annotation.SuppressLint
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

internal class OrderProcessUploadLocalStore(
    private val database: CoreRoomDatabase,
    private val token: ShopDataScopeToken,
    private val validateOrigin: () -> Unit,
) {
    private val dao = database.orderProcessPersistenceDao()

    /**
     * If the second check throws, the block's result is discarded; reads use no transaction.
     */
    fun <T> read(block: (OrderProcessPersistenceDao) -> T): T {
        validateOrigin()
        val result = block(dao)
        validateOrigin()
        return result
    }

    @SuppressLint("RestrictedApi")
    suspend fun <T> write(block: (OrderProcessPersistenceDao) -> T): T = withContext(Dispatchers.IO) {
        val context = coroutineContext
        // Checks cancellation, the published shop binding and the origin before each step.
        val validate = {
            context.ensureActive()
            ShopDataScope.requirePublishedBinding(token)
            validateOrigin()
        }
        validate()
        // Reading writableDatabase opens the database before the transaction starts.
        database.openHelper.writableDatabase
        validate()
        database.beginTransaction()
        var ended = false
        try {
            validate()
            // Dropping the interceptor makes runBlocking execute undispatched work on this IO
            // thread, the one holding the transaction.
            runBlocking(context.minusKey(ContinuationInterceptor)) {
                MasterBusinessHandoff.executeBusiness {
                    validate()
                    ShopDataScope.withUnchanged(token) {
                        try {
                            validate()
                            val result = block(dao)
                            validate()
                            database.setTransactionSuccessful()
                            result
                        } finally {
                            // Set before endTransaction, so the outer finally never ends the
                            // transaction twice, even if this call throws.
                            ended = true
                            database.endTransaction()
                        }
                    }
                }
            }
        } finally {
            // Ends the transaction when the inner block never reached its own cleanup.
            if (!ended) database.endTransaction()
        }
    }
}
