package com.selvero.xyxpos.core.background

import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent

/**
 * Context wrapper that fails loudly when the system refuses to start a service,
 * instead of silently returning null.
 */
class CheckedServiceLaunchContext(
    context: Context,
) : ContextWrapper(context) {
    // Returns itself so callers that go through the application context still get the checked startService.
    override fun getApplicationContext(): Context = this

    /**
     * A null result means the system did not start the service, so it becomes an
     * IllegalStateException rather than being dropped.
     */
    override fun startService(service: Intent): ComponentName = super.startService(service)
        ?: error("系统未启动后台服务 component=${service.component}")
}
