/*
 * Runs the view model's account flows end to end against stub servers: sign-up, sign-out and
 * sign-in again, refused sign-ups, pending confirmation, expired or rejected sessions, the PIN
 * lock and the catalog cache. Each test builds a view model over a MemoryStore, acts, then waits
 * on the view model's state before asserting, so results that arrive later are seen.
 */
package net.alvorix.academyapp

import kotlinx.coroutines.runBlocking
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.ApiResult
import net.alvorix.academyapp.data.CatalogCache
import net.alvorix.academyapp.ui.AcademyViewModel
import net.alvorix.academyapp.ui.AcademyViewModel.AuthNotice
import net.alvorix.academyapp.ui.AppPhase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AuthTest {
    /**
     * Seconds since the epoch, the unit the store's session expiry is compared in.
     */
    private fun now() = System.currentTimeMillis() / 1000

    @Test
    fun signUpSignOutAndSignInAgain() {
        val store = MemoryStore()
        val vm = newVm(store)
        val email = signUp(vm)
        assertEquals(email, vm.me!!.user.email)
        assertTrue(store.expires > now())

        vm.logout()
        // Waits for busy to clear as well as the phase, so the sign-out has finished before the
        // store is checked.
        await("signed out") { vm.phase == AppPhase.AUTH && !vm.busy }
        assertNull(store.token)
        assertNull(vm.me)
        assertEquals(AuthNotice.SIGNED_OUT, vm.authNotice)

        // A wrong password only sets authError; the phase stays AUTH.
        vm.login(email, "wrong password here")
        await("login refused") { vm.authError != null }
        assertEquals(AppPhase.AUTH, vm.phase)
        vm.login(email, PASSWORD)
        await("signed in") { vm.phase == AppPhase.MAIN && vm.me != null }
        assertNull(vm.authNotice)
    }

    @Test
    fun signUpRefusalsComeBackAsTheirCodes() {
        val vm = newVm()
        val email = signUp(vm)
        val other = newVm()
        // other waits for AUTH before signing up. Each refusal maps to one of the view model's
        // constants, and the duplicate reuses the first account's email.
        await { other.phase == AppPhase.AUTH }
        other.signup(uniqueEmail(), "too short", "Name", FREE_TRACK, null)
        await("short") { other.authError == AcademyViewModel.PASSWORD_SHORT }
        other.signup(uniqueEmail(), "x".repeat(201), "Name", FREE_TRACK, null)
        await("long") { other.authError == AcademyViewModel.PASSWORD_LONG }
        other.signup(email, PASSWORD, "Name", FREE_TRACK, null)
        await("duplicate") { other.authError == AcademyViewModel.DUPLICATE_EMAIL }
        assertEquals(AppPhase.AUTH, other.phase)
    }

    @Test
    fun unconfirmedAccountStaysPending() = StubServer("--confirm").use { stub ->
        val store = MemoryStore()
        // This stub is started with --confirm and closed by use. Sign-up and a later login both
        // end in PENDING_CONFIRM, and no token is saved.
        val vm = newVm(store, stub)
        await { vm.phase == AppPhase.AUTH }
        val email = uniqueEmail()
        vm.signup(email, PASSWORD, "Pending", FREE_TRACK, null)
        await("pending") { vm.phase == AppPhase.PENDING_CONFIRM }
        vm.backToAuth()
        vm.login(email, PASSWORD)
        await("pending again") { vm.phase == AppPhase.PENDING_CONFIRM && !vm.busy }
        assertNull(store.token)
    }

    @Test
    fun expiredOrRejectedSessionSignsOutOnStart() {
        // The session expired ten seconds ago, so the new view model signs out as it is built: the
        // phase and notice hold without any wait.
        val past = MemoryStore().apply { saveSession("old", now() - 10) }
        val vm = newVm(past)
        assertEquals(AppPhase.AUTH, vm.phase)
        assertEquals(AuthNotice.SESSION_EXPIRED, vm.authNotice)
        assertNull(past.token)

        // Unexpired here, but unknown to the server: the 401 on /me expires it.
        val unknown = MemoryStore().apply { saveSession("not-a-session", now() + 3600) }
        val vm2 = newVm(unknown)
        await("401 handled") { vm2.phase == AppPhase.AUTH && vm2.authNotice == AuthNotice.SESSION_EXPIRED }
        assertNull(unknown.token)
        // After the 401 the view model still loads the catalog for the sign-in screen.
        await("sign-in catalog") { vm2.catalog != null }
    }

    @Test
    fun pinLocksAnExistingSessionOnStart() {
        val store = MemoryStore()
        signUp(newVm(store))
        store.setPin("2468")
        val vm = newVm(store)
        // A stored PIN puts an existing session straight into LOCKED while the account loads
        // behind it. unlock opens MAIN, and relockIfArmed locks again.
        assertEquals(AppPhase.LOCKED, vm.phase)
        await("data loads behind the lock") { vm.me != null }
        vm.unlock()
        assertEquals(AppPhase.MAIN, vm.phase)
        vm.relockIfArmed()
        assertEquals(AppPhase.LOCKED, vm.phase)

        // Signing out from the lock ends the session on the server, then drops the local secrets.
        val token = store.token!!
        // dropAll also removes the PIN from the store.
        vm.logout(dropAll = true)
        await("signed out") { vm.phase == AppPhase.AUTH && !vm.busy }
        assertFalse(store.hasPin())
        // A fresh client on the shared stub with the old token gets 401 from me(), so the session
        // ended on the server too.
        val old = AcademyApi(MemoryStore().apply { saveSession(token, now() + 3600) }, null, "test", StubServer.shared.url)
        assertEquals(401, (runBlocking { old.me() } as ApiResult.Err).status)
    }

    @Test
    fun publishedCatalogComesFromTheCacheOn304AndWhenTheServerIsDown() = runBlocking {
        val dir = tempDir()
        // The first fetch returns 200 and writes the cache in dir; the second returns 304 with the
        // same value.
        val live = AcademyApi(MemoryStore(), CatalogCache(dir), "test", StubServer.shared.url)
        val fresh = live.catalog() as ApiResult.Ok
        assertEquals(200, fresh.status)
        assertNotNull(CatalogCache(dir).load())
        val cached = live.catalog() as ApiResult.Ok
        assertEquals(304, cached.status)
        assertEquals(fresh.value, cached.value)

        val downUrl = StubServer().use { it.url }
        val offline = AcademyApi(MemoryStore(), CatalogCache(dir), "test", downUrl).catalog() as ApiResult.Ok
        // A stub already closed by use leaves a URL nothing answers on. Offline, the cached
        // catalog comes back as Ok with status 0; with an empty cache dir the same failure is an
        // Err with status 0.
        assertEquals(0, offline.status)
        assertEquals(fresh.value, offline.value)
        val noCache = AcademyApi(MemoryStore(), CatalogCache(tempDir()), "test", downUrl).catalog()
        assertEquals(0, (noCache as ApiResult.Err).status)
    }
}
