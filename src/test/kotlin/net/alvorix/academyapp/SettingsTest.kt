/*
 * Exercises the settings writes through the view model against the stub, and the PIN and
 * reduce-motion values kept in the app's DesktopStore. result turns each call that takes an (ok,
 * message) callback into that pair, so tests can assert on it directly.
 */
package net.alvorix.academyapp

import net.alvorix.academyapp.data.DesktopStore
import net.alvorix.academyapp.data.profileInputProblem
import net.alvorix.academyapp.ui.AppPhase
import net.alvorix.academyapp.ui.MotionPrefs
import net.alvorix.academyapp.ui.getPrefsStore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingsTest {
    companion object {
        // Before anything makes a DesktopStore: keep the user's own config out of reach.
        init { System.setProperty("user.home", tempDir().path) }
    }

    /**
     * Adapts an (ok, message) callback to callback by packing both values into one Pair.
     */
    private fun result(start: ((Boolean, String?) -> Unit) -> Unit) =
        callback<Pair<Boolean, String?>> { cb -> start { ok, m -> cb(ok to m) } }

    @Test
    fun profileIsSavedAndBlankNamesAreRefused() {
        val vm = newVm().also { signUp(it) }
        assertEquals(true to null, result { vm.saveProfile("Ada", "Ada Lovelace", it) })
        assertEquals("Ada" to "Ada Lovelace", vm.me!!.user.run { displayName to certName })
        // Blank or whitespace-only names are caught locally with the code names_required.
        assertEquals("names_required", profileInputProblem(" ", "Ada"))
        assertEquals("names_required", profileInputProblem("Ada", ""))
        // The view model refuses a whitespace-only certificate name too.
        assertFalse(result { vm.saveProfile("Ada", " ", it) }.first)
    }

    @Test
    fun socialAndNotificationTogglesAreSaved() {
        val store = MemoryStore()
        val vm = newVm(store).also { signUp(it) }
        assertTrue(result { vm.saveSocial(true, false, it) }.first)
        assertTrue(result { vm.saveNotifications(true, it) }.first)
        // A new view model on the same session reads them back from the server.
        val again = newVm(store)
        await { again.me != null }
        // The order is registry, leaderboard, then the anniversary notice, matching the values
        // written above.
        assertEquals(listOf(true, false, true), again.me!!.user.run { listOf(registry, leaderboard, notifyCertAnniversary) })
    }

    @Test
    fun passwordChangeNeedsTheCurrentOneAndTheNewOneSignsIn() {
        val vm = newVm()
        val email = signUp(vm)
        val next = "a new horse battery"
        // A wrong current password comes back as false with the server's message; the right one
        // succeeds, and the new password signs in on another view model.
        assertEquals(false to "The current password is wrong.", result { vm.changePassword("wrong one!!", next, it) })
        assertEquals(true to null, result { vm.changePassword(PASSWORD, next, it) })
        val other = newVm()
        await { other.phase == AppPhase.AUTH }
        other.login(email, next)
        await { other.phase == AppPhase.MAIN }
    }

    @Test
    fun promoCodeIsRefused() {
        val vm = newVm().also { signUp(it) }
        // This code is refused with a non-blank message.
        val (ok, message) = result { vm.applyPromo("WELCOME2026", it) }
        assertFalse(ok)
        assertTrue(!message.isNullOrBlank())
    }

    @Test
    fun pinIsSetCheckedAndRemovedInTheAppStore() {
        // getPrefsStore is the app's one store, so this runs against a DesktopStore under the
        // temporary user.home.
        val store = getPrefsStore()
        store.setPin("2468")
        assertTrue(store.hasPin() && store.checkPin("2468"))
        assertFalse(store.checkPin("1357"))
        store.clearPin()
        assertFalse(store.hasPin() || store.checkPin("2468"))
    }

    @Test
    fun reduceMotionIsKeptAcrossANewStore() {
        MotionPrefs.set(true)
        // A new DesktopStore reads reduce_motion back as "1" or "0", so the choice is persisted,
        // not only held in memory.
        assertEquals("1", DesktopStore().pref("reduce_motion"))
        MotionPrefs.set(false)
        assertEquals("0", DesktopStore().pref("reduce_motion"))
    }
}
