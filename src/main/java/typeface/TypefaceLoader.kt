package typeface

import android.content.Context
import android.graphics.Typeface
import android.provider.FontsContract

class TypefaceLoader {
    fun createTypeface(context: Context, fonts: Array<FontsContract.FontInfo>, style: Int): Typeface? = TODO()

    companion object {
        val impl = TypefaceLoader()
    }
}
