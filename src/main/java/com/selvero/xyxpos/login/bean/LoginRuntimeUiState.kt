/*
 * Immutable login UI snapshot; its defaults are placeholder dashes, loaded false and
 * launchDestination LOGIN.
 */
package com.selvero.xyxpos.login.bean

data class LoginRuntimeUiState(
    val loaded: Boolean = false,
    val buildInfoText: String = "V--",
    val footerIp: String = "--",
    val footerDeviceType: String = "--",
    val launchDestination: LoginLaunchDestination = LoginLaunchDestination.LOGIN
)
