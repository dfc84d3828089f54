package app.battery.util

import lib.ext.and
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * MD5 signer
 */
object Md5Signer {


    /**
     * byte[] --> hex
     *
     * @param data data
     * @return hex string
     */
    private fun toHex(data: ByteArray): String? {
        // Each byte becomes two lowercase hex digits, with a leading zero for a single digit, so a
        // 16-byte digest gives 32 characters.
        val sb = StringBuffer()
        for (element in data) {
            val hex = (element and 0xff).toString(16)
            if (hex.length == 1) {
                sb.append("0")
            }
            sb.append(hex)
        }
        return sb.toString()
    }

    /**
     * md5 sign
     *
     * @param content String
     * @return md5 string
     */
    fun md5(content: String): String? {
        // Input is hashed as UTF-8, and any failure surfaces as a RuntimeException without the
        // original cause.
        return try {
            val md5 = MessageDigest.getInstance("MD5")
            toHex(md5.digest(content.toByteArray(Charset.forName("utf-8"))))
        } catch (e: Exception) {
            throw RuntimeException("sign error !")
        }
    }
}
