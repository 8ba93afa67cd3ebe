/*
 * Turns prefixed track ids, audio-route state and track metadata into Android intents and display
 * text for playing music on this phone. platformOf, streamLabel and streamUrls all branch on the
 * same four id prefixes. streamUrls orders each list from app scheme to web link. openFirst walks
 * such a list and launches the first URL that some activity handles; if none does, it launches the
 * last one through start, which returns false instead of throwing when the launch fails.
 * playOnPhone chains these attempts, moving from the track's own service to the given uri, a
 * Spotify search, and finally the google links.
 */
package dev.lanretix.app

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** Open the phone's media-output picker, falling back to the volume panel. */
fun openSpeaker(context: Context) {
    // The settings media-output panel is tried first, and start returns false rather than throwing
    // when no activity accepts it.
    val picker = Intent("com.android.settings.panel.action.MEDIA_OUTPUT")
    if (start(context, picker)) return
    // Settings.Panel exists only from API 29, so older phones get nothing when the picker fails,
    // and the function returns silently either way.
    if (Build.VERSION.SDK_INT >= 29) {
        if (start(context, Intent(Settings.Panel.ACTION_VOLUME))) return
    }
}

fun nativeRouteName(context: Context): String? {
    val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
    val devices = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
    // A Bluetooth A2DP, wired, USB or built-in speaker output wins over any other output, and an
    // empty device list yields null.
    val device = devices.firstOrNull(::sinkLike) ?: devices.firstOrNull()
    // Missing or blank product names become null, so callers fall back to other text.
    return device?.productName?.toString()?.trim()?.takeIf(String::isNotEmpty)
}

fun speakerCopy(jam: Jam?, route: String?, me: String? = null): String {
    val deviceName = jam?.deviceName
    if (!deviceName.isNullOrBlank()) {
        // The player sees the bare device name and everyone else sees a prefix, so deviceName
        // Kitchen shows Kitchen to the player and Playing on Kitchen to others.
        return if (me != null && me == jam?.playerUserId) deviceName else "Playing on $deviceName"
    }
    if (me != null && me == jam?.playerUserId) return route?.takeIf { it.isNotBlank() } ?: "This phone is the speaker"
    if (jam?.playerUserId != null) return "Playing from the room phone"
    if (jam?.now != null) return "One speaker · any platform"
    return "Tap to pick a speaker"
}

private fun sinkLike(device: AudioDeviceInfo) =
    device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
        device.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
        device.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
        device.type == AudioDeviceInfo.TYPE_USB_HEADSET ||
        device.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER

private fun start(context: Context, intent: Intent): Boolean {
    // NEW_TASK lets the activity start from a non-activity context such as the application
    // context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return runCatching { context.startActivity(intent) }.isSuccess
}

/** Opens a track in the phone's own player. */
fun openStream(context: Context, id: String) {
    openFirst(context, streamUrls(id))
}

/** Bring the local Spotify app forward. */
fun wakeSpotify(context: Context) {
    openFirst(context, listOf("spotify:", "https://open.spotify.com"))
}

/**
 * Opens a playable copy of the track on this phone. Returns false when
 * nothing could be opened.
 */
fun playOnPhone(
    context: Context,
    id: String,
    uri: String?,
    title: String?,
    artist: String?,
    have: Set<String>,
): Boolean {
    val platform = platformOf(id)
    // A known-prefix id whose service is listed in have opens directly; otherwise the uri and then
    // a Spotify search are tried.
    if (platform != null && platform in have) return openFirst(context, streamUrls(id))
    // The uri only opens if it carries one of the four prefixes, because streamUrls returns an
    // empty list for anything else.
    if (openResolved(context, uri)) return true
    if (openSpotify(context, uri, title, artist)) return true
    if ("google" in have) return openFirst(context, streamUrls(id))
    return false
}

fun platformOf(id: String): String? = when {
    id.startsWith("spotify:") -> "spotify"
    id.startsWith("google:") -> "google"
    id.startsWith("apple:") -> "apple"
    id.startsWith("soundcloud:") -> "soundcloud"
    else -> null
}

private fun openSpotify(context: Context, uri: String?, title: String?, artist: String?): Boolean =
    openResolved(context, uri) || openFirst(context, spotifySearchUrls(title, artist))

private fun openResolved(context: Context, uri: String?): Boolean =
    !uri.isNullOrBlank() && openFirst(context, streamUrls(uri))

private fun openFirst(context: Context, urls: List<String>): Boolean {
    for (url in urls) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The first URL that an activity can handle is launched, so the order of the list decides
        // which app is preferred.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent); return true
        }
    }
    // Nothing resolved — just try the last variant anyway.
    val fallback = urls.lastOrNull() ?: return false
    return start(context, Intent(Intent.ACTION_VIEW, Uri.parse(fallback)))
}

fun spotifySearchUrls(title: String?, artist: String?): List<String> {
    val query = listOfNotNull(title, artist).filter { it.isNotBlank() }.joinToString(" ")
    // Title Song and artist Band give the query Song Band, encoded as Song%20Band, and an empty
    // query yields no URLs.
    if (query.isEmpty()) return emptyList()
    val encoded = Uri.encode(query)
    return listOf("spotify:search:$encoded", "https://open.spotify.com/search/$encoded")
}

fun streamLabel(id: String): String = when {
    id.startsWith("spotify:") -> "Spotify"
    id.startsWith("google:") -> "YouTube"
    id.startsWith("apple:") -> "Apple Music"
    id.startsWith("soundcloud:") -> "SoundCloud"
    else -> "Open"
}

/**
 * Unknown prefixes give an empty list, which makes openFirst return false without launching
 * anything.
 */
fun streamUrls(id: String): List<String> = when {
    id.startsWith("spotify:") -> {
        val raw = spotifyRaw(id)
        listOf("spotify:track:$raw", "https://open.spotify.com/track/$raw")
    }
    id.startsWith("google:") -> {
        val raw = id.removePrefix("google:")
        listOf("vnd.youtube:$raw", "https://music.youtube.com/watch?v=$raw")
    }
    id.startsWith("apple:") -> {
        val raw = id.removePrefix("apple:")
        listOf(
            "music://music.apple.com/song/$raw",
            "musics://music.apple.com/song/$raw",
            "https://music.apple.com/song/$raw",
        )
    }
    id.startsWith("soundcloud:") -> {
        val raw = id.removePrefix("soundcloud:")
        listOf(
            "soundcloud://sounds:$raw",
            "https://w.soundcloud.com/player/?url=https://api.soundcloud.com/tracks/$raw",
        )
    }
    else -> emptyList()
}

/** Raw Spotify track id, from the bare, `spotify:` or `spotify:track:` forms. */
fun spotifyRaw(id: String): String = when {
    // The longer prefix must be checked first, or spotify:track:abc would yield track:abc.
    id.startsWith("spotify:track:") -> id.removePrefix("spotify:track:")
    id.startsWith("spotify:") -> id.removePrefix("spotify:")
    else -> id
}
