/*
 * Holds one local image storage entry: path, name, directory flag, and optional storage kind.
 */
package com.selvero.xyxpos.core.storage

data class CoreLocalImageEntry(
    val path: String,
    val name: String,
    val directory: Boolean,
    val storageKind: CoreLocalImageStorageKind? = null
)
