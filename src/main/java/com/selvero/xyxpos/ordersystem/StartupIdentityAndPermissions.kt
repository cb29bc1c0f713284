/*
 * Runs the startup steps strictly in sequence: identity check, access token fetch and database
 * initialization, and then the permission repository starts once the database is ready.
 */
package com.selvero.xyxpos.ordersystem

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.network.CoreAccessTokenStore
import com.selvero.xyxpos.ordersystem.activation.ActivationRepository

internal suspend fun startupIdentityAndPermissions(application: PosApplication) {
    ActivationRepository.awaitInitialIdentityCheck()

    // The return value is ignored, so only the call's effect matters here.
    CoreAccessTokenStore.getAccessToken(application)

    CoreDatabaseManager.awaitInitialized()

    PosRolePermissionRepository.start()
}
