package dev.lanretix.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.Ndef

/**
 * NFC for invites: reads an invite link from a tapped tag or phone (reader mode or an NDEF
 * intent) and hands its code to the callback; while offering, serves the link to a tapping phone
 * through [InviteCardService]. Without NFC every call does nothing.
 */
class NfcHost(private val activity: Activity) {
    /**
     * Null on a phone without NFC; every call below checks it first.
     */
    private val adapter = runCatching { NfcAdapter.getDefaultAdapter(activity) }.getOrNull()
    private var onCode: (String) -> Unit = {}
    private var offering = false
    private var resumed = false
    // The same link reaches onIntent several times (onNewIntent, onResume); it joins once.
    private var last: String? = null

    fun setOnCode(cb: (String) -> Unit) { onCode = cb }

    fun onIntent(intent: Intent?) {
        if (adapter == null || intent == null) return
        @Suppress("DEPRECATION")
        val msgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES) ?: return
        msgs.forEach { read(it as? NdefMessage) }
    }

    fun enable() { resumed = true; sync() }

    /**
     * Reader mode and the preferred card service belong to the resumed activity, so both drop
     * here; sync restores them on enable.
     */
    fun disable() {
        resumed = false
        val a = adapter ?: return
        runCatching { a.disableReaderMode(activity) }
        runCatching { CardEmulation.getInstance(a).unsetPreferredService(activity) }
    }

    /** Presents [url] to a phone that taps this one. */
    fun offer(url: String?) {
        if (adapter == null) return
        // Set before sync so the service already has the link when a phone taps.
        InviteCardService.link = url
        offering = true; sync()
    }

    /** Stops offering and reads taps again. */
    fun listen() {
        if (adapter == null) return
        InviteCardService.link = null
        offering = false; sync()
    }

    // Reader mode shuts card emulation off, so it runs only while not offering; the card
    // service is preferred while offering.
    private fun sync() {
        val a = adapter ?: return
        // Not resumed: offer and listen only record the state, and enable applies it.
        if (!resumed) return
        val card = ComponentName(activity, InviteCardService::class.java)
        if (offering) {
            runCatching { a.disableReaderMode(activity) }
            runCatching { CardEmulation.getInstance(a).setPreferredService(activity, card) }
        } else {
            runCatching { CardEmulation.getInstance(a).unsetPreferredService(activity) }
            runCatching {
                a.enableReaderMode(activity, { tag -> onTag(tag) },
                    NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V, null)
            }
        }
    }

    // Reader-mode taps arrive on a binder thread.
    private fun onTag(tag: Tag) {
        // A tag without NDEF gives null, which read ignores.
        val msg = runCatching { Ndef.get(tag)?.cachedNdefMessage }.getOrNull()
        activity.runOnUiThread { read(msg) }
    }

    private fun read(msg: NdefMessage?) {
        msg?.records?.forEach { r ->
            val code = codeFromUrl(r.toUri()?.toString()) ?: return@forEach
            // last is never cleared, so tapping the same invite again does not call back again.
            if (code != last) { last = code; onCode(code) }
            // Returns from read, so only the first record with a code counts.
            return
        }
    }
}
