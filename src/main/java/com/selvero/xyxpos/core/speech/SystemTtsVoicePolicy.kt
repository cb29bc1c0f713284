/*
 * Picks the locale and voice for the system text-to-speech engine. select prefers installed
 * offline voices closest to the locale and falls back to US English. chunks splits text into
 * pieces of at most limit UTF-16 chars and never cuts a surrogate pair.
 */
package com.selvero.xyxpos.core.speech

import android.speech.tts.Voice
import com.selvero.xyxpos.core.language.AppLanguage
import java.util.Locale

object SystemTtsVoicePolicy {

    fun locale(language: AppLanguage): Locale{
        return when (language) {
            AppLanguage.FOLLOW_SYSTEM -> {
                // Follow-system maps the device default locale through AppLanguage and uses US
                // English when that yields no locale.
                val current = AppLanguage.fromLocale(Locale.getDefault()).locale ?: Locale.US
                current
            }
            else -> {
                // Every other language must carry a locale, or this throws
                // IllegalArgumentException.
                language.locale ?: throw IllegalArgumentException("Required value was null.".toString())
            }
        }
    }

    fun select(voices: Set<Voice>, locale: Locale): Voice? {
        // The result is null only when neither the language nor English has an installed offline
        // voice.
        return selectLanguage(voices, locale) ?: selectLanguage(voices, Locale.US)
    }

    private fun selectLanguage(voices: Set<Voice>, locale: Locale): Voice?{
        return voices
            .asSequence()
            //需要联网才能使用的语音过滤掉
            .filterNot{it.isNetworkConnectionRequired}
            //没安装的语音过滤掉
            .filterNot{(it.features ?: emptySet()).contains("notInstalled")}
            .filter{it.locale.language == locale.language}
            .sortedWith(
                // 同一语言有多个Voice时，按贴近程度排序：locale完全一致优先，其次国家一致，再按质量降序、延迟升序、名称排序
                compareByDescending<Voice> { it.locale == locale }
                    .thenByDescending { it.locale.country == locale.country }
                    .thenByDescending { it.quality }
                    .thenBy { it.latency }
                    .thenBy { it.name }
            )
            .firstOrNull()
    }

    fun chunks(text:String, limit: Int): List<String>{
        // With limit 2 or more, stepping back one char still leaves a non-empty chunk, so start
        // always advances.
        require(limit > 1)
        val result = mutableListOf<String>()
        var start = 0
        while (start < text.length){
            // 按limit长度拆分语音播报片段，
            // end是截取的结束位置（不包含），即本段最后一个字符的下标是end-1
            var end = minOf(start + limit, text.length)
            if (end < text.length && text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()){
                // 这里判断切分点是否落在一个完整字符的中间
                //在unicode编码中，有些字符（比如emoji）在16bit存储中会拆成一个highSurrogate和一个lowSurrogate。
                // 如果本段最后一个字符是highSurrogate，而下一个字符是lowSurrogate，
                // end要减去1，把highSurrogate留到下一段，下次再拆取end之后剩下的字符
                end -= 1
            }
            result.add(text.substring(start, end))
            start = end
        }
        return result
    }
}
