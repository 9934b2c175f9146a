package components

import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.provider.FontRequest
import emoji.FontMetadataLoader
import emojidata.EmojiMetadata
import fontprovider.FontProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmojiFontTest {
    private val app = RuntimeEnvironment.getApplication()
    private val provider = Robolectric.setupContentProvider(FontProvider::class.java, AUTHORITY)

    private fun load(query: String): Any? {
        val pm = shadowOf(app.packageManager)
        pm.addOrUpdateProvider(ProviderInfo().apply { authority = AUTHORITY; packageName = app.packageName; name = FontProvider::class.java.name })
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(CERT))
        val loader = FontMetadataLoader(app, FontRequest(AUTHORITY, app.packageName, query, listOf(listOf(CERT))))
        val done = CountDownLatch(1)
        var result: Any? = null
        loader.load(object : FontMetadataLoader.Callback {
            override fun onLoaded(metadata: EmojiMetadata) { result = metadata; done.countDown() }
            override fun onFailed(t: Throwable?) { result = t; done.countDown() }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return result
    }

    @Test
    fun fontWithMetadataLoads() {
        val r = load(FontProvider.EMOJI_QUERY)
        if (r is Throwable) throw r
        r as EmojiMetadata
        val bytes = ByteArray(r.metadata.remaining()).also { r.metadata.get(it) }
        assertEquals("emoji metadata v1", String(bytes))
    }

    companion object {
        const val AUTHORITY = "com.lojadev.fast_delivery_vandor.fonts"
        val CERT = byteArrayOf(1, 2, 3)
    }
}
