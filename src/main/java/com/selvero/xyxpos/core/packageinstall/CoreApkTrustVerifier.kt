/*
 * Decides whether a downloaded APK may be handed to the installer, by reading the package name and
 * signing certificates from the archive and comparing them with an installed reference. The
 * private verify runs its checks in a fixed order and returns trusted = false at the first one
 * that fails. The checks are: a non-empty file, a parseable archive, a non-blank and matching
 * package name, a reference lookup, readable candidate signers, and then CoreApkSignerPolicy. The
 * reference is the installed app with the same package name. For a first install, the public
 * verify uses the manager app itself as the reference, while verifyCatalogApk uses none.
 * Certificates are compared as sets of lowercase SHA-256 hex fingerprints.
 */
package com.selvero.xyxpos.core.packageinstall

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest
import kotlin.jvm.JvmStatic

/**
 * 安装包信任校验器。
 *
 * 下载完成只代表文件已落地，真正调起系统安装界面前还需要确认：
 *  - 文件是可解析的 Android 安装包；
 *  - 包名与当前更新任务目标一致；
 *  - 证书与当前已安装版本一致，阻断同名但签名不同的替换安装。
 */
object CoreApkTrustVerifier {
    private const val SHA_256 = "SHA-256"

    /**
     * A null or blank expectedPackageName skips the package-name match, because that check only
     * runs for a non-empty trimmed value.
     */
    @JvmStatic
    fun verify(
        context: Context,
        apkPath: String,
        expectedPackageName: String? = null
    ): CoreApkTrustResult = verify(
        context = context,
        apkPath = apkPath,
        expectedPackageName = expectedPackageName,
        requireManagerSignerForFirstInstall = true
    )

    /**
     * 校验目录应用安装包：首次安装时不要求与当前管理应用签名一致，
     * 已安装时仍需与已安装应用签名一致。
     */
    fun verifyCatalogApk(
        context: Context,
        apkPath: String,
        expectedPackageName: String
    ): CoreApkTrustResult {
        // Checked here because the shared verify treats a blank expected name as no constraint;
        // without this, a catalog APK with any package name would pass that step.
        if (expectedPackageName.isBlank()) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = null,
                versionCode = 0L,
                failureReason = "目录应用包名为空"
            )
        }
        return verify(
            context = context,
            apkPath = apkPath,
            expectedPackageName = expectedPackageName,
            requireManagerSignerForFirstInstall = false
        )
    }

    private fun verify(
        context: Context,
        apkPath: String,
        expectedPackageName: String?,
        requireManagerSignerForFirstInstall: Boolean
    ): CoreApkTrustResult {
        val appContext = context.applicationContext
        val file = File(apkPath)
        // Missing paths, directories and zero-length files stop here, before PackageManager parses
        // anything.
        if (!file.isFile || file.length() <= 0L) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = null,
                versionCode = 0L,
                failureReason = ""
            )
        }

        val packageManager = appContext.packageManager
        // getArchivePackageInfo swallows every parse error, so any failure shows up here as null.
        val archiveInfo = getArchivePackageInfo(packageManager, file.absolutePath)
            ?: return CoreApkTrustResult(
                trusted = false,
                packageName = null,
                versionCode = 0L,
                failureReason = "无法解析 APK 包信息"
            )
        val packageName = archiveInfo.packageName.orEmpty()
        if (packageName.isBlank()) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = null,
                versionCode = 0L,
                failureReason = ""
            )
        }
        val expected = expectedPackageName?.trim().orEmpty()
        // Only the expected name is trimmed; the archive's name is compared as read. versionCode
        // stays 0 on every failure, and only the trusted result carries the archive's version.
        if (expected.isNotEmpty() && packageName != expected) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = packageName,
                versionCode = 0L,
                failureReason = "APK 包名与任务目标不一致"
            )
        }

        // getInstalledPackageInfo maps "not installed" to null. Any other exception leaves the
        // install state unknown, and the APK is rejected rather than treated as a first install.
        val installedPackageInfo = try {
            getInstalledPackageInfo(packageManager, packageName)
        } catch (error: Exception) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = packageName,
                versionCode = 0L,
                failureReason = "无法确认目标应用安装状态: ${error.stackTraceToString()}"
            )
        }
        // 首次安装时以当前管理应用自身的签名作为信任基准
        val trustedPackageInfo = installedPackageInfo ?: if (requireManagerSignerForFirstInstall) {
            // If the manager's own info cannot be read, the result is null, and the check below
            // turns that into a rejection.
            runCatching {
                getInstalledPackageInfo(packageManager, appContext.packageName)
            }.getOrNull()
        } else {
            null
        }
        // A first catalog install reaches the checks below with no reference, so only the
        // readable-signer check applies to it.
        if (trustedPackageInfo == null && requireManagerSignerForFirstInstall) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = packageName,
                versionCode = 0L,
                failureReason = ""
            )
        }

        // An APK whose certificates cannot be read is rejected even when there is no reference to
        // compare against.
        val candidateIdentity = signerIdentity(archiveInfo)
        if (candidateIdentity.currentSigners.isEmpty()) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = packageName,
                versionCode = 0L,
                failureReason = "无法读取 APK 签名证书"
            )
        }
        val trustedIdentity = trustedPackageInfo?.let { signerIdentity(it) }
        // Cases: an installed copy is compared with that copy; a first install through verify is
        // compared with the manager app; a first catalog install skips the comparison.
        if (trustedIdentity != null && !CoreApkSignerPolicy.isTrusted(candidateIdentity, trustedIdentity)) {
            return CoreApkTrustResult(
                trusted = false,
                packageName = packageName,
                versionCode = 0L,
                failureReason = if (installedPackageInfo == null) {
                    "首次安装 APK 与当前管理应用签名不一致"
                } else {
                    "APK 签名与已安装应用不一致"
                }
            )
        }

        // The version code is read only on this path, once every check has passed.
        return CoreApkTrustResult(
            trusted = true,
            packageName = packageName,
            versionCode = archiveInfo.compatVersionCode(),
            failureReason = null
        )
    }

    private fun getArchivePackageInfo(packageManager: PackageManager, apkPath: String): PackageInfo? {
        return runCatching {
            // API 33 and later take PackageInfoFlags; older levels use the int flag from
            // signingCertificateFlag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageArchiveInfo(
                    apkPath,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageArchiveInfo(apkPath, signingCertificateFlag())
            }
        }.getOrNull()
    }

    private fun getInstalledPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo? {
        return try {
            // The same API split as getArchivePackageInfo. Only NameNotFoundException is caught;
            // other exceptions reach verify, which reports them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, signingCertificateFlag())
            }
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    private fun signingCertificateFlag(): Int {
        // GET_SIGNING_CERTIFICATES fills signingInfo from API 28; earlier levels have only the
        // legacy signatures array.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
    }

    private fun signerIdentity(packageInfo: PackageInfo): CoreApkSignerIdentity {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val signingInfo = packageInfo.signingInfo
            // With multiple signers, the history is taken to be the current set. Otherwise it is
            // read from signingCertificateHistory, which can hold earlier certificates of a
            // rotated key.
            val multipleSigners = signingInfo?.hasMultipleSigners() == true
            val currentSigners = fingerprints(signingInfo?.apkContentsSigners.orEmpty())
            val historicalSigners = if (multipleSigners) {
                currentSigners
            } else {
                fingerprints(signingInfo?.signingCertificateHistory.orEmpty())
            }
            return CoreApkSignerIdentity(
                currentSigners = currentSigners,
                historicalSigners = historicalSigners,
                multipleSigners = multipleSigners
            )
        }

        // Before API 28 there is a single signatures array, so the current and historical sets are
        // the same, and more than one fingerprint counts as multiple signers.
        val signatures = fingerprints(
            @Suppress("DEPRECATION")
            packageInfo.signatures.orEmpty()
        )
        return CoreApkSignerIdentity(
            currentSigners = signatures,
            historicalSigners = signatures,
            multipleSigners = signatures.size > 1
        )
    }

    /**
     * From API 28, longVersionCode is used; earlier levels widen the int versionCode.
     */
    private fun PackageInfo.compatVersionCode(): Long {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            longVersionCode
        } else {
            @Suppress("DEPRECATION")
            versionCode.toLong()
        }
    }

    /**
     * Each certificate's bytes are hashed and printed as two hex digits per byte. For example,
     * byte -1 masks to 255 and prints "ff", and byte 10 pads to "0a". Duplicate certificates
     * collapse in the set, and an empty array gives an empty set.
     */
    private fun fingerprints(signatures: Array<out Signature>): Set<String> {
        return signatures.map { signature ->
            MessageDigest.getInstance(SHA_256)
                .digest(signature.toByteArray())
                .joinToString(separator = "") { byte ->
                    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
                }
        }.toSet()
    }
}
