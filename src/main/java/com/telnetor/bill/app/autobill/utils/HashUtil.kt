/*
 * Hashes text to lowercase hex digests, using MD5 or SHA-1 over its UTF-8 bytes. The multi-value
 * MD5 overloads turn each part into a string, map null to empty text, join the parts with "|" and
 * hash the result.
 */
package com.telnetor.bill.app.autobill.utils

import java.security.MessageDigest

object HashUtil {
    fun md5(s: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        return hex(bytes)
    }

    fun sha1(s: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
        return hex(bytes)
    }

    /**
     * Each byte becomes two hex digits, so an MD5 digest gives 32 characters and SHA-1 gives 40.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { String.format("%02x", it) }

    /**
     * md5(null, "a") and md5("", "a") both hash "|a".
     */
    fun md5(vararg parts: Any?): String =
        md5(parts.joinToString("|") { it?.toString().orEmpty() })

    fun md5(parts: Iterable<Any?>): String =
        md5(parts.joinToString("|") { it?.toString().orEmpty() })
}
