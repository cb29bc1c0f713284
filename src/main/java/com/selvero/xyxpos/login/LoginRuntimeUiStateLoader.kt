/*
 * Builds the login screen's runtime state by starting four lookups on the IO dispatcher at once
 * and awaiting each into a LoginRuntimeUiState marked loaded. Inside coroutineScope, if any lookup
 * throws, the others are cancelled and the exception reaches the caller.
 */
package com.selvero.xyxpos.login

import android.content.Context

import com.selvero.xyxpos.core.util.AppBuildInfoFormatter
import com.selvero.xyxpos.login.bean.LoginRuntimeUiState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 在 IO 线程并行聚合登录页运行时信息。
 */
private suspend fun LoginActivity.loadLoginRuntimeUiState(context: Context): LoginRuntimeUiState {
    return coroutineScope {
        // Only the application context goes to the background tasks, so none keeps the passed-in
        // context.
        val appContext = context.applicationContext
        val buildInfoDeferred = async(Dispatchers.IO) {
            AppBuildInfoFormatter.resolve(appContext)
        }
        val ipDeferred = async(Dispatchers.IO) {
            resolveDeviceIpv4Address()
        }
        val deviceTypeDeferred = async(Dispatchers.IO) {
            resolveCurrentDeviceTypeText(appContext)
        }
        val launchDestinationDeferred = async(Dispatchers.IO) {
            resolveLaunchDestination()
        }
        LoginRuntimeUiState(
            loaded = true,
            buildInfoText = buildInfoDeferred.await(),
            footerIp = ipDeferred.await(),
            footerDeviceType = deviceTypeDeferred.await(),
            launchDestination = launchDestinationDeferred.await(),
        )
    }
}
