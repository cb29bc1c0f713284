/*
 * Runs a block inside a Room write transaction tied to a shop data scope token. Before opening,
 * before and after beginning, and around the block, it re-checks the token's published binding and
 * a caller-supplied origin check. The block runs inside ShopDataScope.withUnchanged. run wraps the
 * whole sequence in CoreAppUpdateBusinessWork.track, and runTracked traces each step through
 * CoreFlowTrace. The inner finally ends the transaction once the block's lambda has been entered;
 * otherwise the outer finally ends it.
 */
package com.selvero.xyxpos.core.data.db

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.update.CoreAppUpdateBusinessWork

/** Fails before and during every transaction attempt when the shop scope changes. */
internal object ShopScopedDatabaseTransaction {
    /**
     * The tracked label carries the token and the database's identity hash, so separate database
     * instances can be told apart.
     */
    fun <T> run(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        block: () -> T,
    ): T = CoreAppUpdateBusinessWork.track("shop-transaction token=$token database=${System.identityHashCode(database)}") {
        runTracked(database, token, validateOrigin, block)
    }

    private fun validate(token: ShopDataScopeToken, validateOrigin: () -> Unit) {
        ShopDataScope.requirePublishedBinding(token)
        validateOrigin()
    }

    private fun <T> runTracked(
        database: CoreRoomDatabase,
        token: ShopDataScopeToken,
        validateOrigin: () -> Unit,
        block: () -> T,
    ): T {
        validate(token, validateOrigin)
        val dbId = System.identityHashCode(database)
        val metadata = "token=$token database=$dbId"
        // Forces the writable connection open here, so its cost is traced under db.open, apart
        // from db.transaction.acquire.
        CoreFlowTrace.sync("db.open", metadata) { database.openHelper.writableDatabase }
        // nested is read before beginTransaction, so it shows whether an outer transaction was
        // already active.
        val transactionMetadata = "$metadata nested=${database.inTransaction()}"
        // Checks again because the scope may have changed while the database was opening.
        validate(token, validateOrigin)
        CoreFlowTrace.sync("db.transaction.acquire", transactionMetadata) {
            database.beginTransaction()
        }
        // True only once the inner finally has started, not when the block succeeded; it chooses
        // which finally ends the transaction.
        var succeeded = false
        try {
            validate(token, validateOrigin)
            CoreFlowTrace.current()?.event("db.binding.wait", transactionMetadata)
            return ShopDataScope.withUnchanged(token) {
                CoreFlowTrace.current()?.event("db.binding.enter", transactionMetadata)
                try {
                    validateOrigin()
                    val value = CoreFlowTrace.sync("db.transaction.block", transactionMetadata, block)
                    // If this second origin check throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls the block's writes back.
                    validateOrigin()
                    database.setTransactionSuccessful()
                    value
                } finally {
                    // Marked before ending so the outer finally never ends the transaction a second time.
                    succeeded = true
                    CoreFlowTrace.sync("db.transaction.finish", transactionMetadata) {
                        database.endTransaction()
                    }
                }
            }
        } finally {
            // Reached when validate or withUnchanged threw before the inner lambda ran; ending
            // without setTransactionSuccessful rolls back.
            if (!succeeded) {
                CoreFlowTrace.sync("db.transaction.rollback", transactionMetadata) {
                    database.endTransaction()
                }
            }
        }
    }
}
