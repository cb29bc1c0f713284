/*
 * Carries one payload from the fromSn device for a shop, with optional target, version fields,
 * HMAC fields defaulting to empty, and the current environment.
 */
package com.selvero.xyxpos.sync.model

import com.selvero.xyxpos.core.data.sync.CoreSyncEnvironment
import com.selvero.xyxpos.sync.CredentialReceipt

data class SyncMessage(
    val fromSn: String,
    val shopId: Long,
    val toSn: String?,
    val payload: SyncPayload,
    val businessProtocolVersion: Int = 0,
    val masterDataVersion: Long = 0L,
    val businessHmacKeyId: String = "",
    val businessHmac: String = "",
    val environment: String = CoreSyncEnvironment.current
) {
    /**
     * The JVM transient marker keeps this receipt out of serializers that honor it, and, being
     * outside the constructor, out of equals and copy.
     */
    @Transient
    internal var credentialReceipt: CredentialReceipt? = null
}
