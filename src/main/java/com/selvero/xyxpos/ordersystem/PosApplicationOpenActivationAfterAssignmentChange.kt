/*
 * Restarts the app at ActivationActivity: NEW_TASK allows the launch from the Application context,
 * and CLEAR_TASK discards the screens already in the task.
 */
package com.selvero.xyxpos.ordersystem

import android.content.Intent
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity

internal suspend fun openActivationAfterAssignmentChange(application: PosApplication) {
    application.startActivity(
        Intent(application, ActivationActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    )
}
