package com.selvero.xyxpos.core.app

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.hjq.toast.Toaster
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreErrorLogStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process basics shared by the app's processes: logging, the error log and crash record, toasts,
 * and optionally the language and the network monitor.
 */
object CoreApplicationInitializer {
    private const val TAG = "CoreAppInit"

    /**
     * @param crashProcessSuffix names this process's error log
     * @param initLanguage applies the stored language to the application's resources
     * @param registerNetworkMonitor starts the connectivity monitor after the first frame
     */
    fun initSharedBasics(
        context: Context,
        crashProcessSuffix: String,
        initLanguage: Boolean,
        registerNetworkMonitor: Boolean,
    ) {
        val application = context.applicationContext as Application
        val debuggable = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        CoreLogger.init(application, debuggable)
        CoreErrorLogStore.init(application, crashProcessSuffix)
        recordCrashes()
        Toaster.init(application)
        if (initLanguage) {
            LanguageManager.applyStoredLanguage(application)
        }
        if (registerNetworkMonitor) {
            CoroutineScope(SupervisorJob() + Dispatchers.Main + CoreCoroutineFailures.handler(TAG)).launchIsolated {
                CoreFirstFrameGate.awaitFirstFrame()
                CoreConnectivityMonitor.start(application)
            }
        }
    }

    /** Writes an uncaught crash to the error log before the previous handler runs. */
    private fun recordCrashes() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            CoreLogger.e(TAG, "uncaught crash thread=${thread.name}", error)
            previous?.uncaughtException(thread, error)
        }
    }
}
