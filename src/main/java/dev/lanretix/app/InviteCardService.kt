package dev.lanretix.app

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * Host card emulation of an NFC Forum Type 4 tag holding the invite link that [NfcHost.offer]
 * set; with no link it answers nothing, so a tapping phone finds no tag.
 */
class InviteCardService : HostApduService() {
    /**
     * The file chosen by the last SELECT; READ BINARY serves slices of it until the next SELECT.
     */
    private var file = ByteArray(0)

    override fun processCommandApdu(apdu: ByteArray, extras: Bundle?): ByteArray {
        return runCatching {
            // The link is read on every command, so offering or listening takes effect on the next
            // APDU.
            val url = link ?: return NOT_FOUND
            val ndef = NdefMessage(NdefRecord.createUri(url)).toByteArray()
            // The file is the message prefixed with its length in two big-endian bytes: a 300-byte
            // message starts 0x01, 0x2C.
            val nfile = byteArrayOf((ndef.size shr 8).toByte(), ndef.size.toByte()) + ndef
            // Any malformed or short APDU throws inside runCatching and is answered NOT_FOUND.
            when (apdu[1]) {
                // SELECT: the NDEF application, then the capability container (E103) or the NDEF file (E104).
                0xA4.toByte() -> {
                    val id = apdu.copyOfRange(5, 5 + apdu[4])
                    file = when {
                        // Selecting the application clears the file, so a READ before a file is
                        // selected returns only OK.
                        id.contentEquals(AID) -> ByteArray(0)
                        id.contentEquals(byteArrayOf(0xE1.toByte(), 0x03)) -> byteArrayOf(
                            0, 15, 0x20, 0, 0x7F, 0, 0x7F, 4, 6, 0xE1.toByte(), 0x04,
                            (nfile.size shr 8).toByte(), nfile.size.toByte(), 0, 0xFF.toByte(),
                        )
                        id.contentEquals(byteArrayOf(0xE1.toByte(), 0x04)) -> nfile
                        else -> return NOT_FOUND
                    }
                    OK
                }
                // READ BINARY: offset in P1-P2, length in Le.
                0xB0.toByte() -> {
                    val at = ((apdu[2].toInt() and 0xFF) shl 8) or (apdu[3].toInt() and 0xFF)
                    // Le is read as 0..255 and the slice is clipped at the file's end; an offset
                    // past the end throws and answers NOT_FOUND.
                    file.copyOfRange(at, minOf(file.size, at + (apdu[4].toInt() and 0xFF))) + OK
                }
                else -> NOT_FOUND
            }
        }.getOrDefault(NOT_FOUND)
    }

    override fun onDeactivated(reason: Int) {}

    companion object {
        /** The invite link served while offering; null when not. */
        @Volatile var link: String? = null
        private val AID = byteArrayOf(0xD2.toByte(), 0x76, 0, 0, 0x85.toByte(), 0x01, 0x01)
        private val OK = byteArrayOf(0x90.toByte(), 0)
        private val NOT_FOUND = byteArrayOf(0x6A, 0x82.toByte())
    }
}
