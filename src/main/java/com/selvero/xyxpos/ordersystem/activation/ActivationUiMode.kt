/*
 * Activation page display modes: still checking, inactive, or fetch failed.
 */
package com.selvero.xyxpos.ordersystem.activation

/**
 * 激活状态展示模式。
 */
enum class ActivationUiMode {
    CHECKING,
    INACTIVE,
    FETCH_FAILED,
}
