/*
 * Turns an encoded row into a list of column values. A comma-separated list of quoted strings,
 * integers and NULL is parsed locally. Anything else is run as a SELECT list, and its single row
 * is returned.
 */
package com.selvero.xyxpos.core.data.order

object MutationRowValues {

    fun decode(sql: MutationSqlPort, fingerprint: String): List<String?> {
        // Null from the local parser means the string is handed to the database instead.
        decodePreparedLiterals(fingerprint)?.let { return it }
        return sql.query("SELECT $fingerprint").single()
    }

    /**
     * For example, "'O''Brien', 42, NULL" gives ["O'Brien", "42", null]; any unsupported token
     * gives null.
     */
    private fun decodePreparedLiterals(encoded: String): List<String?>? {
        val result = mutableListOf<String?>()
        var index = 0
        while (index < encoded.length) {
            while (index < encoded.length && encoded[index].isWhitespace()) index++
            if (index == encoded.length) return null
            if (encoded[index] == '\'') {
                index++
                val value = StringBuilder()
                var closed = false
                while (index < encoded.length) {
                    val char = encoded[index++]
                    if (char == '\'') {
                        // A doubled quote is an escaped quote; a single quote closes the literal.
                        if (index >= encoded.length || encoded[index] != '\'') {
                            closed = true
                            break
                        }
                        value.append('\'')
                        index++
                    } else {
                        value.append(char)
                    }
                }
                if (!closed) return null
                result += value.toString()
                while (index < encoded.length && encoded[index].isWhitespace()) index++
                if (index < encoded.length && encoded[index] != ',') return null
            } else {
                val end = encoded.indexOf(',', index).let { if (it < 0) encoded.length else it }
                val literal = encoded.substring(index, end).trim()
                result += if (literal.equals("NULL", ignoreCase = true)) {
                    null
                } else {
                    // Integers are normalised through Long, so "007" becomes "7"; decimals or bare
                    // words reject the string.
                    literal.toLongOrNull()?.toString() ?: return null
                }
                index = end
            }
            if (index == encoded.length) return result
            index++
        }
        return null
    }
}
