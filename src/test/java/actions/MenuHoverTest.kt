package actions

import android.os.Looper.getMainLooper
import java.time.Duration
import n.f_2
import n.g_2
import n.m_2
import n.o_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuHoverTest {
    private val popup = g_2()
    private val root = m_2(popup)
    private val next = m_2(popup)

    /** Shows root with a submenu open, hovers [item] of root and returns the open submenu's entry. */
    private fun hover(item: o_2): f_2 {
        popup.show(root)
        root.q(o_2(m_2(popup)), null, 0)
        val open = popup.showing[1]
        popup.hoverListener.onItemHoverEnter(root, item)
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))
        return open
    }

    @Test
    fun hoveredSubmenuItemClosesOpenSubmenuAtOnceThenOpensItsOwn() {
        val closed = hover(o_2(next))
        assertFalse(closed.animateExit)
        assertFalse(popup.f0)
        assertEquals(listOf(root, next), popup.showing.map { it.b })
    }

    @Test
    fun disabledItemOrItemWithoutSubmenuOnlyCloses() {
        for (item in listOf(o_2(next).apply { isEnabled = false }, o_2())) {
            popup.showing.clear()
            hover(item)
            assertEquals(listOf(root), popup.showing.map { it.b })
        }
    }
}
