package co.tornetro.shared.xray

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-CBC decryption of a base64 `iv(16) || ciphertext` blob.
 *
 * The decryption key is derived from the shared `cryptoKey` (a base64 blob,
 * possibly stripped of its `=` padding): decode it, trim the decoded text and
 * take its first 32 UTF-8 bytes, zero-padded, as the AES key.
 */
object AesCbc {

    private const val AES_KEY_SIZE = 32

    /**
     * Attempts to decrypt [base64Ciphertext] using [cryptoKeyRaw] (the shared
     * `cryptoKey` as it appears on the wire, possibly with padding stripped).
     * Returns the decoded plaintext on success, or `null` if the input is
     * malformed or no candidate key decrypts and validates it.
     */
    fun decryptToString(base64Ciphertext: String, cryptoKeyRaw: String): String? {
        // Trimmed so surrounding whitespace or newlines don't fail the strict length-multiple-of-4
        // check.
        val combined = strictBase64Decode(base64Ciphertext.trim()) ?: return null
        // At least one byte must follow the 16-byte IV. A ciphertext that isn't a whole number of
        // 16-byte blocks is rejected later, when decryptCBC returns null.
        if (combined.size <= 16) return null

        val iv = combined.copyOfRange(0, 16)
        val ciphertext = combined.copyOfRange(16, combined.size)

        // Try the key with one restored '=', as given, and with two restored '='.
        val cleanKey = cryptoKeyRaw.filterNot { it.isWhitespace() }
        // Only padded base64 passes strictBase64Decode, so at most one candidate decodes. For
        // example, a 42-char key gives lengths 43, 42 and 44, and only the "==" form is a multiple
        // of 4. A key whose length is 1 mod 4 yields no candidate.
        val keyCandidates = listOf("$cleanKey=", cleanKey, "$cleanKey==")
        for (keyString in keyCandidates) {
            val decoded = strictBase64Decode(keyString) ?: continue
            // The lossy decode means any byte sequence gives a string, so the key is the trimmed
            // text, not the raw decoded bytes.
            val trimmed = lossyUtf8(decoded).trim()
            if (trimmed.isEmpty()) continue

            // First AES_KEY_SIZE (32) bytes of the decoded key as a zero-padded
            // buffer.
            val keyData = ByteArray(AES_KEY_SIZE)
            // Always 32 bytes, so the key is AES-256. Text of 20 UTF-8 bytes fills indices 0..19
            // and leaves 20..31 as zero; text longer than 32 bytes is cut off.
            trimmed.toByteArray(Charsets.UTF_8).copyInto(
                keyData,
                endIndex = minOf(trimmed.toByteArray(Charsets.UTF_8).size, AES_KEY_SIZE),
            )

            // A wrong key usually fails the padding check and returns null here.
            val decrypted = decryptCBC(ciphertext, keyData, iv) ?: continue
            // Rejects output that passed the padding check by chance but isn't text.
            val plaintext = strictUtf8(decrypted) ?: continue
            if (plaintext.isNotEmpty()) return plaintext
        }

        return null
    }

    /** AES-256-CBC decrypt with PKCS#7 unpadding. */
    private fun decryptCBC(ciphertext: ByteArray, key: ByteArray, iv: ByteArray): ByteArray? {
        return try {
            // For AES, the JCA name PKCS5Padding performs PKCS#7 unpadding with 16-byte blocks.
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val secretKey = SecretKeySpec(key, "AES")
            val ivSpec = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec)
            cipher.doFinal(ciphertext)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Strict standard-base64 decode: the input length must already be a
     * multiple of 4 and contain only base64 alphabet characters plus trailing
     * `=`. Returns null for anything malformed, including base64 with embedded
     * newlines or other whitespace.
     */
    private fun strictBase64Decode(s: String): ByteArray? {
        // Makes '=' padding mandatory, which the candidate loop in decryptToString relies on.
        if (s.length % 4 != 0) return null
        return try {
            Base64.getDecoder().decode(s) // strict: rejects chars outside alphabet/padding
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /** Lossy UTF-8 decode; invalid sequences become replacement characters. */
    private fun lossyUtf8(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)

    /**
     * Strict UTF-8 decode, letting the candidate-key loop keep trying other
     * keys instead of emitting U+FFFD replacement characters. Returns null if
     * [bytes] is not valid UTF-8.
     */
    private fun strictUtf8(bytes: ByteArray): String? {
        return try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: Exception) {
            null
        }
    }
}
