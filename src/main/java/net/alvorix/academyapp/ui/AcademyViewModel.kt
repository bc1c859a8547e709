/*
 * Holds the app shell's state in Compose-observable fields and changes it from coroutines on the
 * main dispatcher, each calling AcademyApi and writing the outcome back into those fields. The
 * phase moves between BOOT, AUTH, LOCKED, MAIN and PENDING_CONFIRM: boot reads the stored token
 * and expiry, login and signup save a session, and expireSession or logout tear session state down
 * and reload the catalog. Most signed-in actions follow one pattern: raise a busy flag, call the
 * API, expire the session and stop on a 401, otherwise store the server message or NETWORK_ERROR.
 * Successful mutations call refreshAll to reload the user, catalog and streaks. close cancels the
 * scope and ends all pending work.
 */
package net.alvorix.academyapp.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.alvorix.academyapp.data.AcademyApi
import net.alvorix.academyapp.data.AccountSettings
import net.alvorix.academyapp.data.ApiResult
import net.alvorix.academyapp.data.AppStore
import net.alvorix.academyapp.data.Catalog
import net.alvorix.academyapp.data.CatalogCache
import net.alvorix.academyapp.data.CheckResult
import net.alvorix.academyapp.data.IssueResult
import net.alvorix.academyapp.data.LessonPayload
import net.alvorix.academyapp.data.Me
import net.alvorix.academyapp.data.Paper
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.data.Streaks
import net.alvorix.academyapp.data.VerifyResult
import net.alvorix.academyapp.data.sessionExpired
import net.alvorix.academyapp.data.withSettings

/**
 * In-memory app state for the shell. The session token lives in [store];
 * everything else is loaded from the API and refreshed after each mutation.
 */
class AcademyViewModel(
    val store: AppStore,
    catalogCacheDir: File,
    userAgent: String,
) {
    // Not tied to any Activity; cancelled in close().
    private val vmScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Built over the same store this class reads and clears, with the catalog cache placed in the
     * given directory.
     */
    private val api = AcademyApi(store, CatalogCache(catalogCacheDir), userAgent = userAgent)

    /**
     * BOOT lasts only for construction, since the init block calls boot, which always sets a later
     * phase.
     */
    var phase by mutableStateOf(AppPhase.BOOT)
        private set
    /**
     * Shared by refreshAll, auth, enroll, exam and issuance calls; each raises it at the start of
     * its coroutine and lowers it at the end.
     */
    var busy by mutableStateOf(false)
        private set

    /** Why sign-in is being shown: null (normal), a session expiry (401), or a
     * successful explicit sign-out. */
    enum class AuthNotice { SESSION_EXPIRED, SIGNED_OUT }
    /**
     * Set by expireSession and logout, cleared by a successful login or signup; the setter is
     * public so the UI can dismiss it.
     */
    var authNotice by mutableStateOf<AuthNotice?>(null)
    /**
     * Holds the server message, NETWORK_ERROR or a signup reason code; cleared at the start of
     * each login or signup and by backToAuth.
     */
    var authError by mutableStateOf<String?>(null)

    var me by mutableStateOf<Me?>(null)
        private set
    var catalog by mutableStateOf<Catalog?>(null)
        private set
    var streaks by mutableStateOf<Streaks?>(null)
        private set
    var homeError by mutableStateOf<String?>(null)
        private set
    /**
     * True when the latest catalog load failed; catalog keeps its previous value in that case,
     * except after a session teardown nulls it.
     */
    var catalogFailed by mutableStateOf(false)
        private set

    /** Code of a newly issued certificate to celebrate. */
    var celebrateCode by mutableStateOf<String?>(null)

    /**
     * Property initializers and init blocks run in declaration order, so boot runs before the
     * fields below exist; its synchronous path writes only fields declared above, and a field it
     * wrote that sat below would be reset by its initializer.
     */
    init {
        boot()
    }

    /** Error from the last enroll action; null on success. */
    var actionMessage by mutableStateOf<String?>(null)
    /** True while an account-settings write is in flight. */
    var settingsBusy by mutableStateOf(false)
        private set

    // Lesson (detail) state.
    var lesson by mutableStateOf<LessonPayload?>(null)
        private set
    var lessonError by mutableStateOf<String?>(null)
        private set
    var lessonLoading by mutableStateOf(false)
        private set

    // Exam (gate) state.
    var paper by mutableStateOf<Paper?>(null)
        private set
    /** Wall-clock ms when the current paper was loaded. */
    var paperStartedAtMs by mutableStateOf(0L)
        private set
    var examError by mutableStateOf<String?>(null)
        private set
    var scoreResult by mutableStateOf<ScoreResult?>(null)
        private set
    /**
     * Counted by noteBackgrounded, reset to zero when a new paper arrives, and sent with the
     * answers to the score call.
     */
    var examBlurs by mutableStateOf(0)
        private set
    /** Cooldown seconds reported by the exam status call. */
    var cooldownSeconds by mutableStateOf(0)
        private set
    /** The paper of the last scored attempt, kept so the review screen
     * can render each question's outcome after submit. */
    var reviewPaper by mutableStateOf<Paper?>(null)
        private set
    var reviewAnswers by mutableStateOf<List<Int>>(emptyList())
        private set

    // Certificate issuance.
    var issueResult by mutableStateOf<IssueResult?>(null)
        private set
    var issueError by mutableStateOf<String?>(null)
        private set

    // Certificate verification.
    var verifyResult by mutableStateOf<VerifyResult?>(null)
        private set
    var verifyBusy by mutableStateOf(false)
        private set

    /**
     * After cancel the scope cannot start coroutines, so every later action on this instance does
     * nothing.
     */
    fun close() {
        vmScope.cancel()
    }

    /**
     * Three outcomes: no token shows sign-in with the catalog, a stored expiry in the past drops
     * the session, and otherwise the app opens on the stored token.
     */
    fun boot() {
        val tok = store.sessionToken()
        if (tok == null) {
            phase = AppPhase.AUTH
            loadCatalog()
            return
        }
        // A session past its stored expiry is dropped without a network call;
        // otherwise proceed on the stored token (a later 401 signs out).
        if (sessionExpired(store.sessionExpiresAt(), nowSec())) {
            store.clearSession()
            authNotice = AuthNotice.SESSION_EXPIRED
            phase = AppPhase.AUTH
            loadCatalog()
            return
        }
        // refreshAll runs even when LOCKED, so the user data is loaded by the time unlock switches
        // to MAIN.
        phase = if (store.hasPin()) AppPhase.LOCKED else AppPhase.MAIN
        refreshAll()
    }

    /**
     * Integer division truncates to whole seconds, e.g. 1_700_000_000_999 ms gives 1_700_000_000.
     */
    private fun nowSec(): Long = System.currentTimeMillis() / 1000

    /** PIN accepted: unlock. */
    fun unlock() {
        // Ignored in any other phase, so a late PIN result cannot move AUTH or PENDING_CONFIRM to
        // MAIN.
        if (phase == AppPhase.LOCKED) phase = AppPhase.MAIN
    }

    /**
     * Re-arm the PIN lock. A no-op unless the main screen is showing, a PIN
     * is set and a session exists.
     */
    fun relockIfArmed() {
        if (phase == AppPhase.MAIN && store.hasPin() && store.sessionToken() != null) {
            phase = AppPhase.LOCKED
        }
    }

    /**
     * Used on the signed-out paths; unlike refreshAll it leaves busy alone and treats every error,
     * 401 included, as a failed catalog.
     */
    private fun loadCatalog() {
        vmScope.launch {
            when (val r = api.catalog()) {
                is ApiResult.Ok -> {
                    catalog = r.value
                    catalogFailed = false
                }
                is ApiResult.Err -> catalogFailed = true
            }
        }
    }

    /** Reload /me, the catalog and streaks. Called after boot and after
     * mutations; a 401 on /me expires the session. */
    fun refreshAll() {
        vmScope.launch {
            busy = true
            // The user is fetched first because a 401 here stops the coroutine before the catalog
            // and streaks are requested; expireSession lowers busy in place of the skipped final
            // line.
            when (val r = api.me()) {
                is ApiResult.Ok -> {
                    me = r.value
                    homeError = null
                }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    // Any other error still lets the catalog and streaks load below.
                    homeError = r.serverMessage ?: NETWORK_ERROR
                }
            }
            when (val r = api.catalog()) {
                is ApiResult.Ok -> { catalog = r.value; catalogFailed = false }
                is ApiResult.Err -> catalogFailed = true
            }
            (api.streaks() as? ApiResult.Ok)?.let { streaks = it.value }
            // A failed streaks call is ignored and the previous streaks value stays.
            busy = false
        }
    }

    /**
     * Shared by expireSession and logout, which clear me and streaks themselves; catalog becomes
     * null so the loadCatalog that follows fills it from a clean state.
     */
    private fun clearSessionScopedState() {
        celebrateCode = null
        clearVerify()
        clearIssue()
        clearExam()
        cooldownSeconds = 0
        homeError = null
        catalogFailed = false
        catalog = null
        // Reset here because a settings write stopped by a 401 returns before lowering this flag.
        settingsBusy = false
    }

    /**
     * Called from inside coroutines that then return@launch, so it must lower busy itself.
     */
    private fun expireSession() {
        // The stored session is dropped first, so a relock or boot seen afterwards finds no token.
        store.clearSession()
        me = null
        streaks = null
        clearSessionScopedState()
        authNotice = AuthNotice.SESSION_EXPIRED
        phase = AppPhase.AUTH
        busy = false
        loadCatalog()
    }

    // ── auth ──────────────────────────────────────────────────────────────

    fun login(email: String, password: String) {
        vmScope.launch {
            busy = true; authError = null
            when (val r = api.login(email.trim(), password)) {
                is ApiResult.Ok -> {
                    val s = r.value
                    // A session is saved only when the server sent a token and no confirmation is
                    // pending; anything else shows the confirmation screen.
                    if (!s.pendingConfirmation && s.token != null) {
                        store.saveSession(s.token, s.expiresAt)
                        authNotice = null
                        phase = AppPhase.MAIN
                        // refreshAll launches its own coroutine, so the busy = false below runs
                        // before it and refreshAll raises busy again.
                        refreshAll()
                    } else {
                        phase = AppPhase.PENDING_CONFIRM
                    }
                }
                is ApiResult.Err -> authError = r.serverMessage ?: NETWORK_ERROR
            }
            busy = false
        }
    }

    fun signup(email: String, password: String, displayName: String, track: String, promo: String?) {
        vmScope.launch {
            busy = true; authError = null
            when (val r = api.signup(email.trim(), password, displayName.trim(), track, promo)) {
                is ApiResult.Ok -> {
                    val s = r.value
                    // A 202 status means pending confirmation even if a token came back, which
                    // differs from login where only the flag and token decide.
                    if (r.status == 202 || s.pendingConfirmation || s.token == null) {
                        phase = AppPhase.PENDING_CONFIRM
                    } else {
                        store.saveSession(s.token, s.expiresAt)
                        authNotice = null
                        phase = AppPhase.MAIN
                        refreshAll()
                    }
                }
                is ApiResult.Err -> authError = when (r.reason) {
                    "password_short" -> PASSWORD_SHORT
                    "password_long" -> PASSWORD_LONG
                    "duplicate_email" -> DUPLICATE_EMAIL
                    else -> r.serverMessage ?: NETWORK_ERROR
                }
            }
            busy = false
        }
    }

    /**
     * Leaves the confirmation screen without touching the store.
     */
    fun backToAuth() { phase = AppPhase.AUTH; authError = null }

    /** Ends the session on the server, then drops it here; [dropAll] also drops the PIN and every
     * other local secret (sign-out from the lock). */
    fun logout(dropAll: Boolean = false) {
        vmScope.launch {
            busy = true
            // runCatching keeps a failing server call from stopping the local sign-out; its result
            // is ignored.
            runCatching { api.logout() }
            // dropAll clears everything in the store, the PIN included; otherwise only the session
            // goes and the PIN stays set.
            if (dropAll) store.clearAll() else store.clearSession()
            me = null; streaks = null
            clearSessionScopedState()
            authNotice = AuthNotice.SIGNED_OUT
            phase = AppPhase.AUTH
            busy = false
            loadCatalog()
        }
    }

    // ── Home actions ──────────────────────────────────────────────────────

    fun enroll(track: String) {
        // Failures go to actionMessage rather than homeError, and success clears it before the
        // reload.
        vmScope.launch {
            busy = true
            when (val r = api.enroll(track)) {
                is ApiResult.Ok -> { actionMessage = null; refreshAll() }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    actionMessage = r.serverMessage ?: NETWORK_ERROR
                }
            }
            busy = false
        }
    }

    /** Apply a promo code; refreshes state on success. */
    fun applyPromo(code: String, onResult: (Boolean, String?) -> Unit) {
        // No busy flag is set here; on a 401 the callback is never called, and on other errors it
        // gets the server message, which may be null.
        vmScope.launch {
            when (val r = api.promo(code.trim())) {
                is ApiResult.Ok -> { refreshAll(); onResult(true, null) }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    onResult(false, r.serverMessage)
                }
            }
        }
    }

    /** Merge confirmed [AccountSettings] into the in-memory user without a
     * full /me round trip. */
    private fun applySettings(s: AccountSettings) {
        // No-op when no user is loaded, since there is nothing to merge into.
        val m = me ?: return
        me = m.copy(user = m.user.withSettings(s))
    }

    /** Shared envelope for the settings writes: busy flag, apply on
     * success, 401 → session expiry, else surface the server message. */
    private fun settingsCall(
        block: suspend () -> ApiResult<AccountSettings>,
        onResult: (Boolean, String?) -> Unit,
    ) {
        // settingsBusy is separate from busy, so settings writes do not block the other actions'
        // indicators.
        vmScope.launch {
            settingsBusy = true
            when (val r = block()) {
                is ApiResult.Ok -> { applySettings(r.value); onResult(true, null) }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    onResult(false, r.serverMessage ?: NETWORK_ERROR)
                }
            }
            settingsBusy = false
        }
    }

    /**
     * Returns Unit; the lambda defers the API call until settingsCall runs it inside its
     * coroutine.
     */
    fun saveProfile(displayName: String, certName: String, onResult: (Boolean, String?) -> Unit) =
        settingsCall({ api.updateProfile(displayName, certName) }, onResult)

    fun saveSocial(registry: Boolean, leaderboard: Boolean, onResult: (Boolean, String?) -> Unit) =
        settingsCall({ api.updateSocial(registry, leaderboard) }, onResult)

    fun saveNotifications(certAnniversary: Boolean, onResult: (Boolean, String?) -> Unit) =
        settingsCall({ api.updateNotifications(certAnniversary) }, onResult)

    fun changePassword(current: String, new: String, onResult: (Boolean, String?) -> Unit) {
        vmScope.launch {
            settingsBusy = true
            // Not routed through settingsCall because the result is a Boolean, not
            // AccountSettings, and nothing is merged into me.
            when (val r = api.changePassword(current, new)) {
                is ApiResult.Ok -> {
                    // Only a confirmed change counts as success.
                    if (r.value) onResult(true, null)
                    else onResult(false, PASSWORD_NOT_CONFIRMED)
                }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    onResult(false, r.serverMessage ?: NETWORK_ERROR)
                }
            }
            settingsBusy = false
        }
    }

    // ── lesson ────────────────────────────────────────────────────────────

    fun openLesson(track: String, course: String, lessonSlug: String) {
        // The previous lesson is cleared before the call so a failed load never leaves the earlier
        // lesson on screen.
        vmScope.launch {
            lessonLoading = true
            lessonError = null
            lesson = null
            when (val r = api.lesson(track, course, lessonSlug)) {
                is ApiResult.Ok -> lesson = r.value
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    lessonError = r.serverMessage ?: NETWORK_ERROR
                }
            }
            lessonLoading = false
        }
    }

    /** Reports null when no lesson is loaded or the check call fails. */
    fun submitCheck(practiceIndex: Int?, answer: Int, onResult: (CheckResult?) -> Unit) {
        // Without a loaded lesson the callback fires at once, synchronously, with null.
        val l = lesson ?: run { onResult(null); return }
        vmScope.launch {
            // Track, course and slug come from the loaded lesson, so a check always targets the
            // lesson on screen.
            when (val r = api.check(l.track, l.courseSlug, lessonSlugOf(l), answer, practiceIndex)) {
                is ApiResult.Ok -> {
                    // Only a correct non-practice check triggers a refresh.
                    if (practiceIndex == null && r.value.correct) refreshAll()
                    onResult(r.value)
                }
                is ApiResult.Err -> {
                    // A 401 still expires the session; the result is null either way.
                    if (r.status == 401) expireSession()
                    // Called after expireSession, so the callback sees null once state has already
                    // switched to AUTH.
                    onResult(null)
                }
            }
        }
    }

    /**
     * For an id such as "intro--basics--first-steps" this returns "first-steps"; an id without
     * "--" is returned whole.
     */
    private fun lessonSlugOf(l: LessonPayload): String {
        // The lesson slug is the part of the id after the last "--".
        return l.id.substringAfterLast("--")
    }

    // ── exams ─────────────────────────────────────────────────────────────

    fun startExam(track: String, kind: String, course: String?, mode: String?) {
        vmScope.launch {
            // The old paper stays until the new one arrives, so a failed start keeps the previous
            // paper.
            busy = true; examError = null; scoreResult = null
            // A fresh paper drops the previous attempt's review context.
            reviewPaper = null; reviewAnswers = emptyList()
            when (val r = api.paper(track, kind, course, mode)) {
                is ApiResult.Ok -> { paper = r.value; paperStartedAtMs = System.currentTimeMillis(); examBlurs = 0 }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    examError = r.serverMessage ?: NETWORK_ERROR
                    // Only a failed final exam asks for the cooldown, to show how long until
                    // another attempt.
                    if (kind == "final") refreshCooldown(track)
                }
            }
            busy = false
        }
    }

    /**
     * A failed status call is ignored and the last cooldown stays.
     */
    fun refreshCooldown(track: String) {
        vmScope.launch {
            (api.status(track) as? ApiResult.Ok)?.let { cooldownSeconds = it.value.cooldownSeconds }
        }
    }

    /** Backgrounded during the exam → count a blur. */
    fun noteBackgrounded() {
        // Counts only while a paper is out and unscored, so time spent on the result screen never
        // adds blurs.
        if (paper != null && scoreResult == null) examBlurs += 1
    }

    fun submitExam(answers: List<Int>) {
        // The paper is captured now, so the request uses the paper that was answered even if state
        // changes during the call.
        val p = paper ?: return
        vmScope.launch {
            busy = true; examError = null
            when (val r = api.score(p.paper, answers, examBlurs)) {
                is ApiResult.Ok -> {
                    scoreResult = r.value
                    // Keep the paper + answers so the review screen can show
                    // each question's outcome.
                    reviewPaper = p; reviewAnswers = answers
                    // Clearing the paper stops blur counting; on an error the paper stays so the
                    // user can submit again.
                    paper = null
                    refreshAll()
                }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    examError = r.serverMessage ?: NETWORK_ERROR
                }
            }
            busy = false
        }
    }

    /**
     * Blurs and cooldown are not reset here; the next startExam zeroes blurs and
     * clearSessionScopedState zeroes the cooldown.
     */
    fun clearExam() {
        paper = null; scoreResult = null; examError = null
        reviewPaper = null; reviewAnswers = emptyList()
    }

    // ── cert issuance ─────────────────────────────────────────────────────

    fun issueCertificate(track: String, passToken: String) {
        // On success the new code is also set as celebrateCode, which stays until a session
        // teardown clears it.
        vmScope.launch {
            busy = true; issueError = null
            when (val r = api.issue(track, passToken)) {
                is ApiResult.Ok -> {
                    issueResult = r.value
                    celebrateCode = r.value.code
                    refreshAll()
                }
                is ApiResult.Err -> {
                    if (r.status == 401) { expireSession(); return@launch }
                    issueError = r.serverMessage ?: NETWORK_ERROR
                }
            }
            busy = false
        }
    }

    /**
     * Also called by clearSessionScopedState on sign-out and expiry.
     */
    fun clearIssue() { issueResult = null; issueError = null }

    // ── verify ────────────────────────────────────────────────────────────

    fun verify(code: String) {
        // Has no 401 handling, so a failure here never signs the user out.
        vmScope.launch {
            verifyBusy = true; verifyResult = null
            // Every error becomes a VerifyResult rather than a separate error field: status 429
            // yields "rate", any other failure "net".
            when (val r = api.verify(code)) {
                is ApiResult.Ok -> verifyResult = r.value
                is ApiResult.Err -> verifyResult = VerifyResult(
                    false, null, null, null, null, null,
                    "error",
                    false,
                    if (r.status == 429) "rate" else "net",
                )
            }
            verifyBusy = false
        }
    }

    fun clearVerify() { verifyResult = null }

    /**
     * Codes placed in the error fields when the app, not the server, supplies the message.
     */
    companion object {
        const val NETWORK_ERROR = "NETWORK_ERROR"
        const val PASSWORD_NOT_CONFIRMED = "PASSWORD_NOT_CONFIRMED"
        const val PASSWORD_SHORT = "PASSWORD_SHORT"
        const val PASSWORD_LONG = "PASSWORD_LONG"
        const val DUPLICATE_EMAIL = "DUPLICATE_EMAIL"
    }
}
