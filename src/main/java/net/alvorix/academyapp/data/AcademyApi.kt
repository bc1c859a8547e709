/*
 * Wraps the academy's JSON-over-HTTP endpoints as suspend functions that return ApiResult. Each
 * public call goes through call, which moves to Dispatchers.IO, runs the blocking send, and then
 * either passes a 2xx body to a parse lambda or turns the response, or its absence, into an Err
 * via errOf. send builds each request from baseUrl plus a path. It adds the device id, the bearer
 * token read from store at that moment, and any extra headers. Parsers use getX for required
 * fields, which throw and become Err, and optX or the private JSON extensions at the end for
 * optional ones.
 */
package net.alvorix.academyapp.data

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client of the academy API. Every request carries the session token from [store] (when
 * there is one), the device id and [userAgent]; every call answers an [ApiResult].
 */
class AcademyApi(
    private val store: AppStore,
    val catalogCache: CatalogCache?,
    private val userAgent: String,
    val baseUrl: String = serverUrl(),
) {
    /** One response: [json] is null when the text is not a JSON object. */
    class Raw(val status: Int, val text: String, val json: JSONObject?, val etag: String?)

    /**
     * One client is shared by every request; its 10-second connect timeout is separate from the
     * 20-second whole-request timeout set in send.
     */
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()

    /** Null when no response came (connection refused, timeout). */
    fun getRaw(path: String, headers: Map<String, String>): Raw? = send("GET", path, null, headers)

    private fun send(method: String, path: String, body: JSONObject?, headers: Map<String, String> = emptyMap()): Raw? {
        val b = HttpRequest.newBuilder(URI.create(baseUrl.trimEnd('/') + path))
            .timeout(Duration.ofSeconds(20))
            .header("User-Agent", userAgent)
            .header("X-Device-Id", store.deviceId())
            .header("Accept", "application/json")
        /**
         * The token is read on every send, so a token stored or cleared in store affects the very
         * next request; with no token, no Authorization header is sent.
         */
        store.sessionToken()?.let { b.header("Authorization", "Bearer $it") }
        /**
         * HttpRequest.Builder.header adds a value rather than replacing one, so a caller header
         * with the same name as a default (such as Accept) is sent as a second value.
         */
        headers.forEach { (k, v) -> b.header(k, v) }
        /**
         * Content-Type is only declared when there is a body; logout and enroll pass a JSONObject,
         * so even "{}" goes out as JSON.
         */
        if (body != null) {
            b.header("Content-Type", "application/json")
            b.method(method, HttpRequest.BodyPublishers.ofString(body.toString()))
        } else {
            b.method(method, HttpRequest.BodyPublishers.noBody())
        }
        /**
         * Only IOException, which includes HttpTimeoutException, becomes the null "no response"
         * result; other exceptions from send, such as InterruptedException, propagate to the
         * caller.
         */
        val resp = try {
            http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        } catch (e: IOException) {
            return null
        }
        /**
         * A missing body reads as empty text, which then fails to parse and leaves json null.
         */
        val text = resp.body() ?: ""
        /**
         * Any text that is not a JSON object, such as an array, an HTML error page or an empty
         * body, gives json null, while text keeps the raw body.
         */
        val json = runCatching { JSONObject(text) }.getOrNull()
        /**
         * Takes the first ETag header value, or null when the response has none.
         */
        return Raw(resp.statusCode(), text, json, resp.headers().firstValue("ETag").orElse(null))
    }

    /** Sends the call and parses a 2xx answer; anything else becomes [ApiResult.Err]. */
    private suspend fun <T> call(method: String, path: String, body: JSONObject?, parse: (JSONObject) -> T): ApiResult<T> =
        withContext(Dispatchers.IO) {
            // A 2xx answer without a JSON object body is parsed as an empty JSONObject. For
            // example, a 204 on logout becomes Ok(Unit, 204), while a parser that calls getString
            // throws and the result becomes Err with the 2xx status and the json (here null).
            val resp = send(method, path, body)
            if (resp != null && resp.status in 200..299) {
                runCatching { ApiResult.Ok(parse(resp.json ?: JSONObject()), resp.status) }
                    .getOrElse { ApiResult.Err(resp.status, null, body = resp.json) }
            } else {
                // A non-2xx status, or null when no response came, becomes an error via errOf.
                errOf(resp)
            }
        }

    /** The error of a failed call: status 0 when no response came. The message comes from "message",
     * then "error"; blank values count as absent and become null. */
    private fun errOf(resp: Raw?): ApiResult.Err {
        // optString gives "" for a missing key, and the blank check turns that into null. For
        // example, {"message":" ","error":"bad_code"} gives serverMessage "bad_code" and reason
        // null.
        val err = resp?.json
        return ApiResult.Err(
            status = resp?.status ?: 0,
            serverMessage = err?.optString("message")?.takeIf { it.isNotBlank() }
                ?: err?.optString("error")?.takeIf { it.isNotBlank() },
            reason = err?.optString("reason")?.takeIf { it.isNotBlank() },
            body = err,
        )
    }

    // ── catalog, me ───────────────────────────────────────────────────────

    /** Signed out: the published catalog; signed in: the catalog with the user's overlay. */
    suspend fun catalog(): ApiResult<Catalog> =
        if (store.sessionToken() == null) anonymousCatalog()
        else call("GET", "/api/app/catalog/mine", null, ::parseCatalog)

    /**
     * The tracks, courses, modules and lessons arrays are required, and getJSONArray throws when
     * they are absent. Most scalars default to "" or 0 instead. enrolled uses optBool, so it is
     * null when the key is missing or JSON null, rather than false. hasOverlay is false when
     * absent.
     */
    fun parseCatalog(o: JSONObject): Catalog = Catalog(
        tracks = o.getJSONArray("tracks").objects().map { t ->
            Track(
                slug = t.getString("slug"), lang = t.optString("lang"), name = t.getString("name"),
                short = t.optString("short"), kicker = t.optString("kicker"), pitch = t.optString("pitch"),
                pitchLong = t.optString("pitch_long"), certName = t.optString("cert_name"),
                access = t.optString("access"), enrolled = t.optBool("enrolled"),
                final = t.optJSONObject("final")?.let {
                    // FinalInfo exists only when a "final" object is present; numbers missing
                    // inside it read as 0.
                    FinalInfo(it.optInt("bank"), it.optInt("draw"), it.optInt("minutes"), it.optInt("pass_pct"))
                },
                courses = t.getJSONArray("courses").objects().map(::parseCourse),
            )
        },
        hasOverlay = o.optBoolean("overlay", false),
    )

    /**
     * state is null when absent or JSON null. Each lesson needs slug, id and title, and one
     * missing value fails the whole parse. done stays null when unknown.
     */
    private fun parseCourse(c: JSONObject) = Course(
        slug = c.getString("slug"), title = c.getString("title"), tagline = c.optString("tagline"),
        summary = c.optString("summary"), certLabel = c.optString("cert_label"),
        difficulty = c.optString("difficulty"), estMinutes = c.optInt("est_minutes"),
        elective = c.optBoolean("elective"), lessonCount = c.optInt("lesson_count"),
        quiz = c.optJSONObject("quiz")?.let { QuizInfo(it.optInt("draw"), it.optInt("pass_pct"), it.optInt("pool")) },
        state = c.optStr("state"),
        modules = c.getJSONArray("modules").objects().map { m ->
            Module(m.optString("title"), m.getJSONArray("lessons").objects().map { l ->
                LessonRef(l.getString("slug"), l.getString("id"), l.getString("title"), l.optInt("minutes"), l.optBool("done"))
            })
        },
    )

    /**
     * Only "user" is required. Every other collection falls back to empty through the helpers
     * below. enrolled keeps order and duplicates, while lessons collapses into a set.
     */
    suspend fun me(): ApiResult<Me> = call("GET", "/api/app/me", null) { o ->
        val u = o.getJSONObject("user")
        Me(
            user = UserInfo(
                displayName = u.optString("display_name"), certName = u.optString("cert_name"),
                email = u.optString("email"), promo = u.optBoolean("promo"),
                registry = u.optBoolean("registry"), leaderboard = u.optBoolean("leaderboard"),
                notifyCertAnniversary = u.optBoolean("notify_cert_anniversary"),
            ),
            enrolled = o.optJSONArray("enrolled").strings(),
            imported = o.optBoolean("imported"),
            lessons = o.optJSONArray("lessons").strings().toSet(),
            quizzes = o.optJSONObject("quizzes").entries { QuizBest(it.optInt("pct"), it.optBoolean("passed")) },
            tracks = o.optJSONObject("tracks").entries {
                // final_pct and practice_pct come through as null when absent or JSON null, so a
                // missing value is not read as 0%.
                TrackProgress(it.optBoolean("final_passed"), it.optIntOrNull("final_pct"), it.optIntOrNull("practice_pct"))
            },
            certs = o.optJSONObject("certs")?.let { c -> c.keySet().associateWith { c.getString(it) } } ?: emptyMap(),
            certList = o.optJSONArray("cert_list").objects().map {
                // code is required for each certificate entry; the other fields default to "".
                CertEntry(it.getString("code"), it.optString("track"), it.optString("issued"), it.optString("status"))
            },
        )
    }

    /**
     * Every field reads as 0 when absent, so an empty 2xx object gives all-zero streaks.
     */
    suspend fun streaks(): ApiResult<Streaks> = call("GET", "/api/app/streaks", null) {
        Streaks(it.optInt("current"), it.optInt("longest"), it.optInt("lessons_this_week"), it.optInt("weekly_goal"))
    }

    // ── auth ──────────────────────────────────────────────────────────────

    private fun session(o: JSONObject) =
        AuthSession(o.optStr("token"), o.optLong("expires_at"), o.optBoolean("pending"))

    /**
     * The body is built from a map; the reply goes through session, where token is null when
     * absent, expiresAt is 0 and pending is false.
     */
    suspend fun login(email: String, password: String): ApiResult<AuthSession> =
        call("POST", "/api/app/auth/login", JSONObject(mapOf("email" to email, "password" to password)), ::session)

    /**
     * A null promo is sent as an explicit JSON null rather than being left out of the body.
     */
    suspend fun signup(email: String, password: String, displayName: String, track: String, promo: String?): ApiResult<AuthSession> =
        call("POST", "/api/app/auth/signup", JSONObject()
            .put("email", email).put("password", password).put("display_name", displayName)
            .put("track", track).put("promo", promo ?: JSONObject.NULL), ::session)

    /**
     * The parser ignores the body, so any 2xx is Ok. The bearer token is read from store when the
     * request is sent, so it is only attached if store still holds it at that moment.
     */
    suspend fun logout(): ApiResult<Unit> = call("POST", "/api/app/auth/logout", JSONObject()) {}

    // ── enrolment, promo, settings ────────────────────────────────────────

    suspend fun enroll(track: String): ApiResult<Unit> =
        call("POST", "/api/app/enroll", JSONObject().put("track", track)) {}

    /**
     * Any 2xx answer is Ok(Unit); the reply body is not checked.
     */
    suspend fun promo(code: String): ApiResult<Unit> =
        call("POST", "/api/app/promo", JSONObject().put("code", code)) {}

    /**
     * path is interpolated without enc; the three callers below pass fixed literals.
     */
    private suspend fun settings(path: String, payload: Map<String, Any>): ApiResult<AccountSettings> =
        call("POST", "/api/app/settings/$path", JSONObject(payload)) { accountSettingsFromMap(it.toMap()) }

    /**
     * Each payload is built by a helper and posted to the matching settings path.
     */
    suspend fun updateProfile(displayName: String, certName: String) = settings("profile", profilePayload(displayName, certName))
    suspend fun updateSocial(registry: Boolean, leaderboard: Boolean) = settings("social", socialPayload(registry, leaderboard))
    suspend fun updateNotifications(certAnniversary: Boolean) = settings("notifications", notificationsPayload(certAnniversary))

    /** Ok(true) only when the server confirms the change. */
    suspend fun changePassword(current: String, new: String): ApiResult<Boolean> =
        call("POST", "/api/app/settings/password", JSONObject().put("current", current).put("new", new)) {
            // optBoolean defaults to false, so a 2xx reply without "changed" gives Ok(false); the
            // value must be checked, not just the Ok.
            it.optBoolean("changed")
        }

    // ── lessons ───────────────────────────────────────────────────────────

    private fun lessonPath(track: String, course: String, lesson: String) =
        "/api/app/lesson/${enc(track)}/${enc(course)}/${enc(lesson)}"

    /**
     * "check" and the lesson's id, track, course_slug and title are required. blocks and practice
     * are optional lists, and prev and next are null when absent.
     */
    suspend fun lesson(track: String, course: String, lesson: String): ApiResult<LessonPayload> =
        call("GET", lessonPath(track, course, lesson), null) { o ->
            LessonPayload(
                id = o.getString("id"), track = o.getString("track"), lang = o.optString("lang"),
                courseSlug = o.getString("course_slug"), courseTitle = o.optString("course_title"),
                moduleTitle = o.optStr("module_title"), title = o.getString("title"),
                intro = o.optString("intro"), minutes = o.optInt("minutes"),
                blocks = o.optJSONArray("blocks").objects().map(::parseBlock),
                check = parseQ(o.getJSONObject("check")),
                practice = o.optJSONArray("practice").objects().map(::parseQ),
                prev = o.optJSONObject("prev")?.let { LessonNav(it.getString("course"), it.getString("lesson")) },
                next = o.optJSONObject("next")?.let { LessonNav(it.getString("course"), it.getString("lesson")) },
                done = o.optBoolean("done"),
            )
        }

    /**
     * An unrecognised tag is kept as Unknown(t) rather than dropped; a block with no "t" becomes
     * Unknown("").
     */
    private fun parseBlock(b: JSONObject): Block = when (val t = b.optString("t")) {
        "p" -> Block.Paragraph(b.optString("x"))
        "h" -> Block.Heading(b.optString("x"))
        "ul" -> Block.BulletList(b.optJSONArray("items").strings())
        "steps" -> Block.Steps(b.optJSONArray("items").strings())
        "callout" -> Block.Callout(b.optString("kind"), b.optString("x"))
        "exercise" -> Block.Exercise(b.optString("x"), b.optJSONArray("items").strings())
        else -> Block.Unknown(t)
    }

    /**
     * "q" is required; choices becomes an empty list when the array is missing.
     */
    private fun parseQ(q: JSONObject) = CheckQ(q.getString("q"), q.optJSONArray("choices").strings())

    /**
     * The answer is an index; practiceIndex is sent as JSON null when null, otherwise as the
     * number given.
     */
    suspend fun check(track: String, course: String, lesson: String, answer: Int, practiceIndex: Int?): ApiResult<CheckResult> =
        call("POST", lessonPath(track, course, lesson) + "/check",
            JSONObject().put("answer", answer).put("practice", practiceIndex ?: JSONObject.NULL)) {
            CheckResult(it.optBoolean("correct"), it.optStr("explain"))
        }

    // ── exams, certificates ───────────────────────────────────────────────

    suspend fun paper(track: String, kind: String, course: String?, mode: String?): ApiResult<Paper> =
        call("POST", "/api/app/paper", JSONObject().put("track", track).put("kind", kind)
            .put("course", course ?: JSONObject.NULL).put("mode", mode ?: JSONObject.NULL)) { o ->
            Paper(
                paper = o.getString("paper"), code = o.optString("code"), kind = o.getString("kind"),
                track = o.getString("track"), course = o.optStr("course"), mode = o.optStr("mode"),
                attemptNo = o.optInt("attempt_no"), total = o.optInt("total"),
                limitSeconds = o.optInt("limit_seconds"), expiresAt = o.optLong("expires_at"),
                questions = o.optJSONArray("questions").objects().map(::parseQ),
            )
        }

    /**
     * The track segment is URL-encoded with enc.
     */
    suspend fun status(track: String): ApiResult<ExamStatus> =
        call("GET", "/api/app/exam/status/${enc(track)}", null) {
            ExamStatus(it.optInt("attempts"), it.optInt("cooldown_seconds"))
        }

    /**
     * answers go out as a JSON array in list order, together with the paper id and the blur count.
     */
    suspend fun score(paper: String, answers: List<Int>, blurs: Int): ApiResult<ScoreResult> =
        call("POST", "/api/app/score", JSONObject().put("paper", paper).put("answers", JSONArray(answers)).put("blurs", blurs)) { o ->
            ScoreResult(
                scored = o.optBoolean("scored"), late = o.optBoolean("late"), message = o.optStr("message"),
                score = o.optInt("score"), total = o.optInt("total"), pct = o.optInt("pct"),
                passed = o.optBoolean("passed"), passPct = o.optInt("pass_pct"),
                flags = o.optJSONArray("flags").strings(), mode = o.optStr("mode"), kind = o.optStr("kind"),
                invalidated = o.optBoolean("invalidated"), autoNote = o.optStr("auto_note"), token = o.optStr("token"),
                review = o.optJSONArray("review").objects().map {
                    // The review, breakdown and missed lists fall back to empty when absent; their
                    // fields default to false, 0, "" or null.
                    ReviewItem(it.optBoolean("correct"), it.optInt("answer"), it.optStr("explain"))
                },
                breakdown = o.optJSONArray("breakdown").objects().map {
                    DomainBreakdown(it.optString("domain"), it.optString("label"), it.optInt("correct"), it.optInt("total"), it.optInt("pct"))
                },
                missed = o.optJSONArray("missed").objects().map {
                    MissedNote(it.optString("domain"), it.optString("label"), it.optString("note"))
                },
            )
        }

    /**
     * code is required, so a 2xx reply without it becomes Err.
     */
    suspend fun issue(track: String, passToken: String): ApiResult<IssueResult> =
        call("POST", "/api/app/certs/issue", JSONObject().put("track", track).put("token", passToken)) {
            IssueResult(it.getString("code"), it.optString("url"), it.optString("status"))
        }

    /**
     * found and valid default to false; the text fields are null when absent, except status, which
     * defaults to "".
     */
    suspend fun verify(code: String): ApiResult<VerifyResult> =
        call("GET", "/api/app/verify/${enc(code)}", null) { o ->
            VerifyResult(
                found = o.optBoolean("found"), name = o.optStr("name"), track = o.optStr("track"),
                trackName = o.optStr("track_name"), certificate = o.optStr("certificate"),
                issued = o.optStr("issued"), status = o.optString("status"), valid = o.optBoolean("valid"),
            )
        }

    companion object {
        /** The server in use: system property `academy.server`, else `ACADEMY_SERVER`, else the local stub. */
        fun serverUrl(): String =
            System.getProperty("academy.server")?.takeIf { it.isNotBlank() }
                ?: System.getenv("ACADEMY_SERVER")?.takeIf { it.isNotBlank() }
                ?: "http://127.0.0.1:8787"

        /**
         * URLEncoder does form encoding, which turns a space into "+". A literal "+" is already
         * encoded as "%2B", so the replace only rewrites spaces. For example, "intro to x" becomes
         * "intro%20to%20x" and "a/b" becomes "a%2Fb", so a value cannot add path segments.
         */
        private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    }
}

// JSON reading helpers: absent and null fields read as null or empty.
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * A null array gives an empty list; each element is read with optString, so length and order are
 * kept.
 */
private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

/**
 * A null object gives an empty map; keys whose values are not JSON objects are skipped.
 */
private fun <T> JSONObject?.entries(value: (JSONObject) -> T): Map<String, T> =
    this?.keySet()?.mapNotNull { k -> optJSONObject(k)?.let { k to value(it) } }?.toMap() ?: emptyMap()

/**
 * isNull is true both for a missing key and for an explicit JSON null, so both read as null here
 * and in the two helpers below.
 */
private fun JSONObject.optStr(key: String): String? = if (isNull(key)) null else optString(key)
private fun JSONObject.optBool(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)
private fun JSONObject.optIntOrNull(key: String): Int? = if (isNull(key)) null else optInt(key)
