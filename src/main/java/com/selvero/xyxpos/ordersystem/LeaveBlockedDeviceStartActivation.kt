/*
 * Launches ActivationActivity from the application context inside
 * ShopDataScope.withActiveBindingGeneration, keyed by the generation in exitGeneration.
 */
package com.selvero.xyxpos.ordersystem

import android.content.Intent
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.ordersystem.activation.ActivationActivity
import kotlin.jvm.internal.Ref

internal fun startActivationInGeneration(
    application: PosApplication,
    exitGeneration: Ref.LongRef,
) {
    ShopDataScope.withActiveBindingGeneration(exitGeneration.element) {
        // NEW_TASK is required when starting an activity from a non-Activity context, and
        // CLEAR_TASK removes the existing task's activities so activation starts alone.
        application.startActivity(
            Intent(
                application,
                ActivationActivity::class.java,
            ).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
            ),
        )
    }
}
