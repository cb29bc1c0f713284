package com.selvero.xyxpos.testing

import java.math.BigDecimal

/**
 * A Room entity with every constructor argument at a neutral value (0, false, "", BigDecimal.ZERO), so a test
 * can `copy(...)` just the fields it cares about instead of passing dozens of columns.
 */
object Entities {
    inline fun <reified T : Any> blank(): T = blank(T::class.java)

    fun <T> blank(type: Class<T>): T {
        val constructor = type.declaredConstructors
            .filter { ctor -> ctor.parameterTypes.none { it.name == "kotlin.jvm.internal.DefaultConstructorMarker" } }
            .maxByOrNull { it.parameterCount }!!
        constructor.isAccessible = true
        val args = constructor.parameterTypes.map { neutral(it) }.toTypedArray()
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args) as T
    }

    private fun neutral(type: Class<*>): Any? = when (type) {
        java.lang.Long.TYPE, java.lang.Long::class.java -> 0L
        java.lang.Integer.TYPE, java.lang.Integer::class.java -> 0
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> false
        java.lang.Double.TYPE, java.lang.Double::class.java -> 0.0
        java.lang.Float.TYPE, java.lang.Float::class.java -> 0f
        String::class.java -> ""
        BigDecimal::class.java -> BigDecimal.ZERO
        else -> null
    }
}
