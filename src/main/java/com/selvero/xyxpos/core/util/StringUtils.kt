/*
 * Hashes a string with MD5 and returns the digest as lowercase hex text.
 */
package com.selvero.xyxpos.core.util

import java.security.MessageDigest

object StringUtils {
    @OptIn(ExperimentalStdlibApi::class)
    fun getMD5Result(formString: String): String {
        val instance = MessageDigest.getInstance("MD5")
        // toByteArray encodes as UTF-8, so the hash covers the UTF-8 bytes.
        val digest = instance.digest(formString.toByteArray())
        //  toHexString() 是 kotlin 提供的扩展方法
        return digest.toHexString()
    }
}
