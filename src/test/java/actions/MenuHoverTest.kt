/*
 * Tests hovering an item of a popup's root menu while a submenu is open. The hover helper shows
 * the root menu, opens a submenu beneath it and keeps that submenu's entry. It then fires the
 * hover listener and lets delayed main-looper work run. The tests check that the old submenu
 * closes and what stays showing afterwards.
 */
package actions

import android.os.Looper.getMainLooper
import java.time.Duration
import menu.Menu
import menu.MenuItem
import menu.MenuPopup
import menu.ShownMenu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuHoverTest {
    private val popup = MenuPopup()
    private val root = Menu(popup)
    private val next = Menu(popup)

    /** Shows root with a submenu open, hovers [item] of root and returns the open submenu's entry. */
    private fun hover(item: MenuItem): ShownMenu {
        popup.show(root)
        // Acting on an item that wraps a new Menu opens it as a submenu, so showing holds two
        // entries and index 1 is the submenu that the hover should close.
        root.performItemAction(MenuItem(Menu(popup)), null, 0)
        val open = popup.showing[1]
        popup.hoverListener.onItemHoverEnter(root, item)
        // Advancing the shadow looper by 200 ms runs hover work that was posted with a delay, not
        // only work posted at once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200))
        return open
    }

    @Test
    fun hoveredSubmenuItemClosesOpenSubmenuAtOnceThenOpensItsOwn() {
        val closed = hover(MenuItem(next))
        assertFalse(closed.animateExit)
        assertFalse(popup.shouldCloseImmediately)
        assertEquals(listOf(root, next), popup.showing.map { it.menu })
    }

    @Test
    fun disabledItemOrItemWithoutSubmenuOnlyCloses() {
        // Both items share one popup, so clearing showing before each pass starts the check from
        // only what hover itself opens.
        for (item in listOf(MenuItem(next).apply { isEnabled = false }, MenuItem())) {
            popup.showing.clear()
            hover(item)
            assertEquals(listOf(root), popup.showing.map { it.menu })
        }
    }
}
