/*
 * Sends the user back to ActivationActivity in a fresh task with the earlier screens cleared;
 * NEW_TASK is required when launching from an Application context.
 */
package com.selvero.xyxpos.ordersystem

import android.content.Intent
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity

internal suspend fun openActivationAfterShopChange(application: PosApplication) {
    application.startActivity(
        Intent(application, ActivationActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
}
