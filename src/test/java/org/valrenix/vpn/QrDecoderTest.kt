package org.valrenix.vpn

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class QrDecoderTest {
    private val link = "vless://uuid@host:443?security=reality#x"

    /** ZXing's modules for text, true where dark. */
    private fun symbol(text: String, level: ErrorCorrectionLevel = ErrorCorrectionLevel.M, version: Int? = null) =
        Encoder.encode(text, level, version?.let { mapOf(EncodeHintType.QR_VERSION to it) }).matrix.let { m ->
            Array(m.height) { y -> BooleanArray(m.width) { x -> m.get(x, y).toInt() == 1 } }
        }

    /** The modules as 8-bit luminance, 4 px each, in a 4-module quiet zone. */
    private fun picture(modules: Array<BooleanArray>, dark: Int = 0, light: Int = 255): Pair<ByteArray, Int> {
        val side = (modules.size + 8) * 4
        val pixels = ByteArray(side * side) { i ->
            val row = i / side / 4 - 4
            val col = i % side / 4 - 4
            val isDark = row in modules.indices && col in modules.indices && modules[row][col]
            (if (isDark) dark else light).toByte()
        }
        return pixels to side
    }

    private fun decode(modules: Array<BooleanArray>, dark: Int = 0, light: Int = 255): String? {
        val (pixels, side) = picture(modules, dark, light)
        return QrDecoder.decodeLuminance(pixels, side, side)
    }

    @Test
    fun qrCodeInABitmapIsReadToItsText() {
        val (pixels, side) = picture(symbol(link))
        val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(IntArray(pixels.size) { Color.rgb(pixels[it].toInt() and 0xFF, pixels[it].toInt() and 0xFF, pixels[it].toInt() and 0xFF) }, 0, side, 0, 0, side, side)
        assertEquals(link, QrDecoder.decode(bitmap))
        assertEquals(link, decode(symbol(link), dark = 255, light = 0))
    }

    @Test
    fun damagedHighLevelSecondFormatCopyAndTurnedSymbolsDecode() {
        val damaged = symbol("HELLO WORLD 123")
        val size = damaged.size
        damaged[size - 1][size - 1] = !damaged[size - 1][size - 1]
        assertEquals("HELLO WORLD 123", decode(damaged))

        assertEquals("HELLO WORLD 123", decode(symbol("HELLO WORLD 123", ErrorCorrectionLevel.H, version = 3)))

        val secondCopyGone = symbol(link)
        val end = secondCopyGone.size - 1
        for (i in 0 until 8) secondCopyGone[8][end - i] = !secondCopyGone[8][end - i]
        for (i in 0 until 7) secondCopyGone[end - i][8] = !secondCopyGone[end - i][8]
        assertEquals(link, decode(secondCopyGone))

        val upright = symbol("HELLO", version = 1)
        val turned = Array(upright.size) { r -> BooleanArray(upright.size) { c -> upright[upright.size - 1 - c][r] } }
        assertEquals("HELLO", decode(turned))
    }

    @Test
    fun numericModeDigitsStayAsciiUnderAPersianLocale() {
        val before = Locale.getDefault()
        Locale.setDefault(Locale("fa"))
        try {
            assertEquals("0123456789", decode(symbol("0123456789")))
        } finally {
            Locale.setDefault(before)
        }
    }
}
