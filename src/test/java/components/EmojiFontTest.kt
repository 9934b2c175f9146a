/*
 * Tests FontMetadataLoader against a FontProvider content provider registered under AUTHORITY. The
 * loader helper registers the provider for the app's package and gives that package the
 * certificate the FontRequest expects. load starts a load and waits up to 10 s for either
 * callback. It then polls up to 2 s until the loader's callback field is null, then asserts it is
 * null, so each result is taken only after cleanup.
 */
package components

import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.provider.FontRequest
import app.vision.TaskRunnable
import emoji.FontMetadataLoader
import emojidata.EmojiMetadata
import fontprovider.FontProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
    private val cert = byteArrayOf(1, 2, 3)

    private fun loader(query: String): FontMetadataLoader {
        val pm = shadowOf(app.packageManager)
        pm.addOrUpdateProvider(ProviderInfo().apply { authority = AUTHORITY; packageName = app.packageName; name = "FontProvider" })
        // The package's signature is set to the certificate in the request, so the request's
        // certificate check can match this provider.
        pm.getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(cert))
        return FontMetadataLoader(app, FontRequest(AUTHORITY, app.packageName, query, listOf(listOf(cert))))
    }

    /** Loads [query] as the app does; returns what reached the callback, once cleanUp has run. */
    private fun load(query: String): Any? {
        val loader = loader(query)
        val done = CountDownLatch(1)
        var result: Any? = null
        loader.load(object : FontMetadataLoader.Callback {
            override fun onLoaded(metadata: EmojiMetadata) { result = metadata; done.countDown() }
            override fun onFailed(t: Throwable?) { result = t; done.countDown() }
        })
        assertTrue(done.await(10, TimeUnit.SECONDS))
        val end = System.nanoTime() + 2_000_000_000
        // The callback can fire before cleanup has run, so the loop polls every 5 ms instead of
        // asserting at once.
        while (loader.callback != null && System.nanoTime() < end) Thread.sleep(5)
        assertNull("cleanUp ran", loader.callback)
        return result
    }

    @Test
    fun fontWithMetadataReachesOnLoaded() {
        val metadata = load(FontProvider.EMOJI_QUERY) as EmojiMetadata
        assertEquals("emoji metadata v1", Charsets.UTF_8.decode(metadata.metadata).toString())
        // A successful load sends exactly one query, "emoji", to the provider.
        assertEquals(listOf("emoji"), provider.queries)
    }

    @Test
    fun failuresReachOnFailed() {
        provider.add("plain", FontProvider.font("name" to ByteArray(6)))
        provider.add("gone", FontProvider.font()).delete()
        for ((query, why) in listOf("missing" to "(1)", "plain" to "no meta", "gone" to "open")) {
            val failure = load(query) as Throwable
            // Each failure's message must contain its marker: "(1)" for a query with no font, "no
            // meta" for a font without metadata and "open" for a deleted font.
            assertTrue(failure.toString(), failure.message!!.contains(why))
        }
    }

    @Test
    fun noCallbackFetchesNothing() {
        // Running the TaskRunnable on a loader that was never given a callback must send no query
        // to the provider.
        TaskRunnable(loader("emoji"), 26).run()
        assertEquals(emptyList<String>(), provider.queries)
    }

    companion object {
        const val AUTHORITY = "com.lojadev.fast_delivery_vandor.fonts"
    }
}
