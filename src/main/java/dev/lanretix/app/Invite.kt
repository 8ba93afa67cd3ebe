package dev.lanretix.app

import java.net.URLDecoder

/**
 * Pull an invite code out of a QR or typed link.
 */
fun codeFromUrl(url: String?): String? {
    if (url.isNullOrBlank()) return null
    // A ?code= param wins over a /join/ path segment.
    Regex("[?&]code=([A-Za-z0-9]+)", RegexOption.IGNORE_CASE).find(url)?.let {
        // A ?code= value that is not exactly six characters returns null here; the /join/ segment
        // is not tried.
        return joinCode(it.groupValues[1])
    }
    Regex("/join/([A-Za-z0-9]+)", RegexOption.IGNORE_CASE).find(url)?.let {
        return joinCode(it.groupValues[1])
    }
    return null
}

/**
 * Manual entry or a pasted link: the link's code if there is one, else the
 * raw text taken as a bare code.
 */
fun codeFromScan(raw: String): String? = codeFromUrl(raw) ?: joinCode(raw)

/**
 * The `connected` query param in [url]: the connected id, or null when it is
 * absent, blank or just `1`.
 */
fun connectedFromUrl(url: String?): String? {
    val id = queryValue(url, "connected") ?: return null
    return id.takeIf { it.isNotBlank() && it != "1" }
}

/** The `authError` query param in [url], if any. */
fun authErrorFromUrl(url: String?): String? = queryValue(url, "authError")

/** A join code — six of A-Z / 0-9, any case on input; null otherwise. */
fun joinCode(raw: String): String? =
    raw.trim().uppercase().takeIf { it.matches(Regex("^[A-Z0-9]{6}\$")) }

/**
 * URL-decoded value of query param [key] in [url], or null if absent or
 * not decodable.
 */
fun queryValue(url: String?, key: String): String? {
    if (url.isNullOrBlank()) return null
    // The value runs to the next & and the key is matched in any case.
    val match = Regex("[?&]$key=([^&]+)", RegexOption.IGNORE_CASE).find(url) ?: return null
    // A malformed percent escape makes decoding throw, which yields null; "a%2Fb+c" decodes to
    // "a/b c".
    return runCatching { URLDecoder.decode(match.groupValues[1].replace("+", " "), "UTF-8") }.getOrNull()
}
