/*
 * Maps responsibilities to their stored tokens. Parsing is lenient: unknown tokens are dropped and
 * an empty result falls back to all three. Formatting uses enum order and writes "unconfigured"
 * for an empty set, which parse then reads as all three.
 */
package com.selvero.xyxpos.core.kds

enum class KdsWorkResponsibility(val storageValue: String) {
    GARNISH("garnish"),
    COOKING("cooking"),
    PASS("pass");

    companion object {
        fun defaultSet(): Set<KdsWorkResponsibility> = entries.toSet()

        fun parse(text: String?): Set<KdsWorkResponsibility> {
            val parts = text.orEmpty().split(',')
            return entries.filter { responsibility ->
                parts.any { it.trim().equals(responsibility.storageValue, ignoreCase = true) }
            }.toSet().ifEmpty { defaultSet() }
        }

        fun format(responsibilities: Set<KdsWorkResponsibility>): String = entries
            .filter(responsibilities::contains)
            .joinToString(",") { it.storageValue }
            .ifBlank { "unconfigured" }
    }
}
