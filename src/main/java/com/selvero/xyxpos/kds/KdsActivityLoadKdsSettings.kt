/*
 * Returns the timeout and station settings as a pair, timeout first, once the database manager
 * reports it is initialized.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.kds.KdsStationSettings
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsTimeoutSettings
import com.selvero.xyxpos.core.kds.KdsTimeoutSettingsStore

internal suspend fun KdsActivity.loadKdsSettings(): Pair<KdsTimeoutSettings, KdsStationSettings> {
    // Suspends first so neither store is read before initialization completes.
    CoreDatabaseManager.awaitInitialized()
    return KdsTimeoutSettingsStore.read(this) to KdsStationSettingsStore.read(this)
}
