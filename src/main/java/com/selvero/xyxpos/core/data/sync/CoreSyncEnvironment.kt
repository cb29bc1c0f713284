/*
 * Fixes the sync environment to a validated constant and suffixes preference file names with it,
 * keeping each environment's stored settings apart.
 */
package com.selvero.xyxpos.core.data.sync

import java.util.Locale

/**
 * 物理官方包只编译一个生产同步环境。
 */
internal object CoreSyncEnvironment {
    val current: String = requireValid("PROD".trim().trim('"').uppercase(Locale.ROOT))

    fun isValid(value: String?): Boolean {
        return value in setOf("DEV", "STAGING", "UAT", "PROD")
    }

    fun requireValid(value: String?): String {
        require(isValid(value)) { "同步环境缺失或无效 environment=$value" }
        return requireNotNull(value)
    }

    /**
     * For example, "sync" becomes "sync_PROD".
     */
    fun preferencesName(name: String): String = "${name}_$current"
}
