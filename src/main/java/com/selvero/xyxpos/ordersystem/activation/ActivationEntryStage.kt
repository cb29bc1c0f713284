/*
 * Names the five stages of the activation entry flow.
 */
package com.selvero.xyxpos.ordersystem.activation

enum class ActivationEntryStage {
    PRECHECK,
    LANGUAGE_SELECTION,
    WAITING_FOR_NETWORK,
    ACTIVATION,
    NORMAL
}
