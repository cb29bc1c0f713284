/*
 * Opens ActivationActivity as the only activity of a cleared task, so no earlier screen stays
 * reachable by Back; NEW_TASK permits the launch from the application context.
 */
package com.selvero.xyxpos.ordersystem

import android.content.Intent
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity

internal suspend fun openActivationForIncompleteIdentity(application: PosApplication) {
    application.startActivity(
        Intent(application, ActivationActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
}
