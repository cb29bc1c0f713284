/*
 * Describes text that is turned into a String later, once a Context is available. It can be
 * literal text, a string resource whose arguments may themselves be CoreText, or parts joined by a
 * separator. resolve walks this tree recursively; the composable overload supplies LocalContext.
 */
package com.selvero.xyxpos.core.ui.text

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * 可在界面层再解析的文本：原文、字符串资源（参数可再为 CoreText）或多段拼接。
 */
sealed interface CoreText {

    data class Dynamic(val text: String) : CoreText

    /**
     * args keeps the vararg values in order. CoreText values among them are resolved only when the
     * text is resolved.
     */
    data class Resource(@param:StringRes val resId: Int, val args: List<Any?>) : CoreText

    data class Composite(val parts: List<CoreText>, val separator: String) : CoreText

    companion object {
        fun raw(text: String): CoreText = Dynamic(text)

        fun resource(@StringRes resId: Int, vararg args: Any?): CoreText = Resource(resId, args.toList())

        fun composite(parts: List<CoreText>, separator: String = ""): CoreText = Composite(parts, separator)
    }
}

fun CoreText.resolve(context: Context): String = when (this) {
    is CoreText.Dynamic -> text
    is CoreText.Resource -> if (args.isEmpty()) {
        // With no args, getString(resId) returns the resource as written, with no format
        // processing.
        context.getString(resId)
    } else {
        // Nested CoreText arguments are resolved first. Any other value is passed to the formatter
        // unchanged.
        context.getString(resId, *args.map { if (it is CoreText) it.resolve(context) else it }.toTypedArray())
    }
    is CoreText.Composite -> parts.joinToString(separator) { it.resolve(context) }
}

@Composable
fun CoreText.resolve(): String = resolve(LocalContext.current)
