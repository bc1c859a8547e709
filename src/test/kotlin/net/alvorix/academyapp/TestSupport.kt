package net.alvorix.academyapp

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import net.alvorix.academyapp.data.AppStore
import net.alvorix.academyapp.data.ScoreResult
import net.alvorix.academyapp.ui.AcademyViewModel
import net.alvorix.academyapp.ui.AppPhase
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertTrue

/** The stub API server (stubs/academy_stub.py) on a free loopback port. */
class StubServer(vararg options: String) : AutoCloseable {
    private val process: Process =
        ProcessBuilder("python3", "stubs/academy_stub.py", "--port", "0", *options).redirectErrorStream(true).start()
    val url: String

    init {
        val out = process.inputStream.bufferedReader()
        var line: String?
        do {
            line = out.readLine() ?: error("stub exited before listening")
        } while (!line.contains("listening on "))
        url = line.substringAfter("listening on ").trim()
        // Keeps reading the log so the stub never blocks on a full pipe; the pipe closes with the stub.
        Thread { runCatching { out.forEachLine {} } }.apply { isDaemon = true }.start()
    }

    /** Stops the stub and waits until it is gone, so its port is closed on return. */
    override fun close() { process.destroy(); process.waitFor() }

    companion object {
        val shared: StubServer by lazy { StubServer().also { s -> Runtime.getRuntime().addShutdownHook(Thread { s.close() }) } }
    }
}

/** An [AppStore] in memory, for view models that must not touch the user's own store. */
class MemoryStore : AppStore {
    var token: String? = null
    var expires = 0L
    private var pin: String? = null
    override fun saveSession(token: String, expiresAtEpochSec: Long) { this.token = token; expires = expiresAtEpochSec }
    override fun sessionToken() = token
    override fun sessionExpiresAt() = expires
    override fun clearSession() { token = null; expires = 0 }
    override fun deviceId() = "test" + System.identityHashCode(this).toString().padStart(28, '0')
    override fun hasPin() = pin != null
    override fun setPin(pin: String) { this.pin = pin }
    override fun checkPin(pin: String) = pin == this.pin
    override fun clearPin() { pin = null }
    override fun clearAll() { clearPin(); clearSession() }
}

private val counter = AtomicInteger()

/** A fresh e-mail address for each account a test makes. */
fun uniqueEmail(): String = "user${System.nanoTime()}-${counter.incrementAndGet()}@example.test"

const val PASSWORD = "correct horse battery"
const val FREE_TRACK = "security-basics"
const val PROMO_TRACK = "cloud-defender"

/** A view model of the app against [stub], as the window makes it. */
fun newVm(store: AppStore = MemoryStore(), stub: StubServer = StubServer.shared, cacheDir: File = tempDir()): AcademyViewModel {
    System.setProperty("academy.server", stub.url)
    return AcademyViewModel(store, cacheDir, "SentinelAcademyTest/1.0")
}

fun tempDir(): File = Files.createTempDirectory("academy-test").toFile().apply { deleteOnExit() }

/** Waits until [cond] holds (the view model works on the Swing thread). */
fun await(what: String = "condition", timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** A new account signed up through [vm], signed in and loaded; answers its e-mail. */
fun signUp(vm: AcademyViewModel, track: String = FREE_TRACK, email: String = uniqueEmail()): String {
    await("auth screen") { vm.phase == AppPhase.AUTH }
    vm.signup(email, PASSWORD, "Test User", track, null)
    await("signed in") { vm.phase == AppPhase.MAIN && vm.me != null && !vm.busy }
    return email
}

/** Waits for a `(ok, message)` callback of the view model's settings calls. */
fun <T> callback(start: ((T) -> Unit) -> Unit): T {
    val f = CompletableFuture<T>()
    start { f.complete(it) }
    return f.get(15, TimeUnit.SECONDS)
}

private fun JSONObject.list(k: String) = getJSONArray(k).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

/** The free track in the stub's content data, with the answer keys the stub grades by. */
object FreeTrack {
    val track = JSONObject(File("stubs/content.json").readText()).list("tracks").first { it.getString("slug") == FREE_TRACK }
    val courses = track.list("courses")

    /** Every bank question's text to its right choice. */
    val key: Map<String, Int> = (courses.mapNotNull { it.optJSONObject("quiz") } + track.getJSONObject("final"))
        .flatMap { it.list("bank") }.associate { it.getString("q") to it.getInt("answer") }

    fun lessons(course: JSONObject) = course.list("modules").flatMap { it.list("lessons") }
}

/** Opens a paper of the free track, notes [blurs] focus losses and submits every answer right or every one wrong. */
fun sit(vm: AcademyViewModel, kind: String, course: String? = null, right: Boolean = true, blurs: Int = 0): ScoreResult {
    vm.clearExam()
    vm.startExam(FREE_TRACK, kind, course, null)
    await("paper") { vm.paper != null }
    val p = vm.paper!!
    repeat(blurs) { vm.noteBackgrounded() }
    vm.submitExam(p.questions.map { q -> FreeTrack.key.getValue(q.q).let { if (right) it else (it + 1) % q.choices.size } })
    await("score") { vm.scoreResult != null }
    return vm.scoreResult!!
}

/** Answers each lesson check of [course] right, then passes its quiz. */
fun finishCourse(vm: AcademyViewModel, course: JSONObject) {
    val slug = course.getString("slug")
    FreeTrack.lessons(course).forEach { l ->
        vm.openLesson(FREE_TRACK, slug, l.getString("slug"))
        await("lesson") { vm.lesson?.id == "$FREE_TRACK--$slug--${l.getString("slug")}" }
        assertTrue(callback { cb -> vm.submitCheck(null, l.getJSONObject("check").getInt("answer"), cb) }!!.correct)
    }
    assertTrue(sit(vm, "quiz", slug).passed)
}

fun finishCore(vm: AcademyViewModel) = FreeTrack.courses.filter { !it.getBoolean("elective") }.forEach { finishCourse(vm, it) }
