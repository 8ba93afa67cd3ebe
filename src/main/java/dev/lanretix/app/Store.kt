package dev.lanretix.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Local persistence: the user id, a stable (opaque, lowercased) Apple client id, the active
 * session code, the swipe hint flag and the saved EQ presets — encrypted at rest via
 * EncryptedSharedPreferences when available.
 */
class Store(context: Context) {
    private val prefs: SharedPreferences = open(context)

    fun userId(): String? = prefs.getString(USER, null)

    fun appleClientId(): String {
        val existing = prefs.getString(APPLE, null)
        // A blank stored id counts as missing and is replaced.
        if (!existing.isNullOrBlank()) return existing
        val fresh = UUID.randomUUID().toString().lowercase()
        prefs.edit().putString(APPLE, fresh).apply()
        return fresh
    }

    fun sessionCode(): String? = prefs.getString(SESSION, null)

    fun saveUserId(id: String) {
        prefs.edit().putString(USER, id).apply()
    }

    fun saveSession(code: String?) {
        prefs.edit().apply {
            // A null code removes the key, so sessionCode() returns null again.
            if (code == null) remove(SESSION) else putString(SESSION, code)
        }.apply()
    }

    fun swipeSeen(): Boolean = prefs.getBoolean(SWIPE, false)

    fun markSwipeSeen() {
        prefs.edit().putBoolean(SWIPE, true).apply()
    }

    fun clear() {
        // Read before clearing, since the value is gone afterwards.
        val apple = prefs.getString(APPLE, null)
        prefs.edit().clear().apply()
        if (apple != null) prefs.edit().putString(APPLE, apple).apply() // the Apple client id survives a clear
    }
    private fun open(context: Context): SharedPreferences = try {
        encrypted(context)
    } catch (_: Exception) {
        // If the encrypted prefs can't be created, use plain prefs rather than crashing.
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    private fun encrypted(context: Context): SharedPreferences {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            NAME,
            key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /** The saved EQ presets; malformed rows are skipped. */
    fun eqProfiles(): List<EqProfile> {
        val raw = prefs.getString(EQ, null) ?: return emptyList()
        // An empty stored string splits into one empty row, which parseEq rejects.
        return raw.split("\n").mapNotNull { parseEq(it) }
    }

    fun saveEqProfiles(rows: List<EqProfile>) {
        // Only the first eight presets are stored; the rest are dropped.
        val slots = rows.take(8)
        val s = slots.joinToString("\n") { writeEq(it) }
        prefs.edit().putString(EQ, s).apply()
    }

    private fun parseEq(raw: String): EqProfile? {
        val parts = raw.split("|")
        if (parts.size < 3) return null
        val bands = parts[2].split(";").mapNotNull { b ->
            val f = b.split(",")
            // Each band needs five comma fields. Unparsable hz, gain or q fall back to 1000, 0.0
            // and 1.0. The label is made as setEqBand makes it, so "b1,3600,..." gives "3.6k Hz".
            val hz = f.getOrNull(1)?.toIntOrNull() ?: 1000
            if (f.size < 5) null else EqBand(f[0], "${EqMath.hzLabel(hz)} Hz", hz, f[2].toDoubleOrNull() ?: 0.0, f[3].toDoubleOrNull() ?: 1.0, f[4])
        }
        // A preset with no readable bands is skipped.
        if (bands.isEmpty()) return null
        return EqProfile(parts[0], parts[1], bands)
    }

    private fun writeEq(x: EqProfile): String {
        val b = x.bands.joinToString(";") { "${it.id},${it.hz},${it.gain},${it.q},${it.type}" }
        // A '|' in the name would shift the fields parseEq reads, so it is stored as '/'.
        val safe = x.name.replace("|", "/")
        return "${x.id}|$safe|$b"
    }

    companion object {
        private const val NAME = "cs.store"
        private const val USER = "cs.userId"
        private const val APPLE = "cs.appleId"
        private const val SESSION = "cs.sessionCode"
        private const val SWIPE = "cs.swipeSeen"
        private const val EQ = "cs.eqProfiles"
    }
}
