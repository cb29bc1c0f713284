/*
 * Loads the decimal setting on the IO dispatcher after awaiting core database initialization.
 */
package com.selvero.xyxpos.setting

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingActivity.readDecimalSetting(): BigDecimal {
    // This wait happens on the caller's context, before switching to IO.
    CoreDatabaseManager.awaitInitialized()
    return withContext(Dispatchers.IO) {
        loadDecimalSetting()
    }
}
