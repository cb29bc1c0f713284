/*
 * Holds an import title and an optional progress value that defaults to null.
 */
package com.selvero.xyxpos.ordersystem.activation

data class ActivationImportState(
    val title: String,
    val progress: Float? = null
)
