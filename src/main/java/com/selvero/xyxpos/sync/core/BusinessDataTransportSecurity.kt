/*
 * Per-shop signing material. The defaults give master data version 0, a blank key id and no key.
 */
package com.selvero.xyxpos.sync.core

data class BusinessDataTransportSecurity(
    val masterDataVersion: Long = 0,
    val keyId: String = "",
    val hmacKey: ByteArray? = null
)
