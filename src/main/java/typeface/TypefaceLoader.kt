package typeface

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.FontStyle
import android.provider.FontsContract
import java.io.IOException

/** Builds a typeface from the fonts a font provider found. */
class TypefaceLoader {
    /**
     * A typeface of the fonts whose result is OK, read from their files, with the [style]
     * (Typeface.BOLD / ITALIC bits) it matches; null when no font could be read.
     */
    fun createTypeface(context: Context, fonts: Array<FontsContract.FontInfo>, style: Int): Typeface? {
        var family: FontFamily.Builder? = null
        for (info in fonts) {
            if (info.resultCode != FontsContract.Columns.RESULT_CODE_OK) continue
            val font = try {
                context.contentResolver.openFileDescriptor(info.uri, "r")?.use { pfd ->
                    Font.Builder(pfd)
                        .setWeight(info.weight)
                        .setSlant(if (info.isItalic) FontStyle.FONT_SLANT_ITALIC else FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(info.ttcIndex)
                        .build()
                }
            } catch (e: IOException) {
                null
            } ?: continue
            family = family?.addFont(font) ?: FontFamily.Builder(font)
        }
        if (family == null) return null
        val fontStyle = FontStyle(
            if (style and Typeface.BOLD != 0) FontStyle.FONT_WEIGHT_BOLD else FontStyle.FONT_WEIGHT_NORMAL,
            if (style and Typeface.ITALIC != 0) FontStyle.FONT_SLANT_ITALIC else FontStyle.FONT_SLANT_UPRIGHT
        )
        return Typeface.CustomFallbackBuilder(family.build()).setStyle(fontStyle).build()
    }

    companion object {
        val impl = TypefaceLoader()
    }
}
