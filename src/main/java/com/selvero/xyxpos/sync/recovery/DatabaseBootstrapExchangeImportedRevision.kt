/*
 * Replaces one shop's local replica with a downloaded snapshot file. Invoking it rechecks the
 * origin, compares the captured local revision with a fresh read, prepares the database for
 * replacement and then imports the file, returning the import's Long? result.
 */
package com.selvero.xyxpos.sync.recovery

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.reset.BusinessDataResetManager
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.data.sync.ReplicaReplacementBaseline

import java.io.File

internal class DatabaseBootstrapExchangeImportedRevision(
    private val validateVersionOrigin: () -> Unit,
    private val token: ShopDataScopeToken,
    private val localRevision: Long,
    private val database: CoreRoomDatabase,
    private val version: DatabaseSnapshotVersion,
    private val file: File,
) {
    suspend operator fun invoke(): Long? {
        validateVersionOrigin()
        // This comes after the origin check and before any reset, so a revision change since the
        // baseline is detected before prepareReplicaReplacement touches the database.
        ReplicaReplacementBaseline.requireUnchanged(
            token.shopId,
            localRevision,
            DatabaseSnapshotVersionStore.localRevision(token, validateVersionOrigin),
        )
        val prepared = BusinessDataResetManager.prepareReplicaReplacement(
            database,
            token,
            version.minimumRequestVersion,
            localRevision,
        )
        // The origin check is passed into the import as well, together with the snapshot's minimum
        // request version and revision.
        return InitialOrderDatabaseSnapshot.import(
            file,
            token,
            prepared,
            validateVersionOrigin,
            version.minimumRequestVersion,
            version.revision,
        )
    }
}
