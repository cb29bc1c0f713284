/*
 * Callable object that returns the shared CoreDatabaseManager database, matching the
 * databaseProvider parameter type.
 */
package com.selvero.xyxpos.core.data.staff

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase

internal class LoadCurrentLoginSessionDatabaseProvider : () -> CoreRoomDatabase {
    override fun invoke(): CoreRoomDatabase = CoreDatabaseManager.getDatabase()
}
