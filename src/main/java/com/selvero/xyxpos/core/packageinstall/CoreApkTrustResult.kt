package com.selvero.xyxpos.core.packageinstall

/**
 * 安装包校验结果；不可信时 failureReason 说明原因（可能为空串）。
 */
data class CoreApkTrustResult(
    val trusted: Boolean,
    val packageName: String?,
    val versionCode: Long,
    val failureReason: String?
)

/**
 * SHA-256 fingerprints of a package's signing certificates: the current signers and, for a single
 * signer, its rotation history (which includes the current one).
 */
data class CoreApkSignerIdentity(
    val currentSigners: Set<String>,
    val historicalSigners: Set<String>,
    val multipleSigners: Boolean
)

/**
 * 签名信任规则：多签名必须完全一致；单签名时候选包的当前证书相同，或其轮换历史包含受信证书。
 */
object CoreApkSignerPolicy {
    fun isTrusted(candidate: CoreApkSignerIdentity, trusted: CoreApkSignerIdentity): Boolean {
        if (candidate.currentSigners.isEmpty() || trusted.currentSigners.isEmpty()) return false
        if (candidate.multipleSigners || trusted.multipleSigners) {
            return candidate.currentSigners == trusted.currentSigners
        }
        return candidate.currentSigners == trusted.currentSigners ||
            candidate.historicalSigners.containsAll(trusted.currentSigners)
    }
}
