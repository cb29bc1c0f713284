package com.selvero.xyxpos.core.log

/**
 * Masks secret values in log text: JSON fields and key=value pairs whose key names a token,
 * password, secret, key or authorization, and bearer credentials.
 */
object CoreLogRedactor {
    private const val MASK = "***"
    private const val SECRET_KEYS =
        "(?:access_?token|refresh_?token|token|password|passwd|pwd|secret|hmac_?key|key_?hex|authorization)"
    private val jsonField = Regex("(\"$SECRET_KEYS\"\\s*:\\s*)(\"(?:\\\\.|[^\"\\\\])*\"|[^,}\\]\\s]+)", RegexOption.IGNORE_CASE)
    private val keyValue = Regex("(\\b$SECRET_KEYS\\s*=\\s*)((?:Bearer\\s+)?[^\\s,;&]+)", RegexOption.IGNORE_CASE)
    private val bearer = Regex("(\\bBearer\\s+)[A-Za-z0-9._~+/=-]+", RegexOption.IGNORE_CASE)

    fun redact(text: String): String =
        text.replace(jsonField) { "${it.groupValues[1]}\"$MASK\"" }
            .replace(keyValue) { "${it.groupValues[1]}$MASK" }
            .replace(bearer) { "${it.groupValues[1]}$MASK" }
}
