package net.alvorix.academyapp.data

import java.security.MessageDigest
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

// ---------------------------------------------------------------------------
// Pure, Android-free logic: nothing here touches a Context, an Activity or
// the network, so it can be unit-tested without a device.
// ---------------------------------------------------------------------------

/** "SA" followed by 6-18 more chars from [A-Z0-9]. */
private val CERT_CODE_RE = Regex("^SA[A-Z0-9]{6,18}$")

/** Maximum length, in code points, of a saved settings name. */
const val SETTINGS_NAME_MAX = 60

/** Normalise a typed certificate code: upper-case + keep only A-Z0-9. */
fun normalizeCertCode(raw: String): String =
    raw.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

/** Client-side structural check of a certificate code. */
fun certCodeWellFormed(raw: String): Boolean = CERT_CODE_RE.matches(normalizeCertCode(raw))

/** Length in Unicode code points. */
fun codePointLength(s: String): Int = s.codePointCount(0, s.length)

/** The first [max] code points of [s]. */
fun takeCodePoints(s: String, max: Int): String =
    if (codePointLength(s) <= max) s else s.substring(0, s.offsetByCodePoints(0, max))

/** Password length check. Returns "short" | "long" | null. */
fun signupPasswordProblem(password: String): String? = when {
    // Both bounds are inclusive: 10 and 200 code points pass. An emoji counts as one.
    codePointLength(password) < 10 -> "short"
    codePointLength(password) > 200 -> "long"
    else -> null
}

/** True when there is no expiry (<= 0) or the expiry has been reached. */
fun sessionExpired(expiresAtEpochSec: Long, nowEpochSec: Long): Boolean =
    expiresAtEpochSec <= 0L || nowEpochSec >= expiresAtEpochSec

/** The weekly-goal arc's fill fraction. */
fun weeklyGoalFraction(lessonsThisWeek: Int, weeklyGoal: Int): Float =
    if (weeklyGoal <= 0) 0f else (lessonsThisWeek.toFloat() / weeklyGoal).coerceIn(0f, 1f)

/** Exam: seconds left after [elapsedSeconds], clamped to 0. */
fun examRemainingSeconds(limitSeconds: Int, elapsedSeconds: Long): Int =
    (limitSeconds - elapsedSeconds).coerceAtLeast(0).toInt()

/** The in-exam clock's m:ss face. */
fun formatClock(totalSeconds: Int): String {
    // Negative input shows 0:00. Minutes do not wrap at 60: 3725 gives "62:05".
    val s = totalSeconds.coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}

/** Track/course enterability: open OR complete. */
fun courseEnterable(state: String?): Boolean = state == "open" || state == "complete"

/** Track progress fraction. */
fun trackProgress(doneLessons: Int, totalLessons: Int): Float =
    if (totalLessons <= 0) 0f else (doneLessons.toFloat() / totalLessons).coerceIn(0f, 1f)

/** Days, hours, minutes and seconds parts of a duration. */
fun durationParts(totalSeconds: Int): List<Int> {
    val s = totalSeconds.coerceAtLeast(0)
    // 90061 gives [1, 1, 1, 1]. Negative input gives all zeros.
    return listOf(s / 86400, (s % 86400) / 3600, (s % 3600) / 60, s % 60)
}

/** Every course state must be EXACTLY "complete", and an empty list is
 *  locked. */
fun finalUnlocked(courseStates: List<String>): Boolean =
    courseStates.isNotEmpty() && courseStates.all { it == "complete" }

/** Caps the trimmed name at SETTINGS_NAME_MAX code points, keeping the
 *  surrounding whitespace. */
fun capSettingsName(raw: String): String {
    val core = raw.trim()
    // A blank or empty name is returned unchanged. The code-point cap applies only to the trimmed
    // core.
    if (core.isEmpty()) return raw
    val lead = raw.takeWhile { it.isWhitespace() }
    val trail = raw.takeLastWhile { it.isWhitespace() }
    return lead + takeCodePoints(core, SETTINGS_NAME_MAX) + trail
}

/** The settings save body. */
fun profilePayload(displayName: String, certName: String): Map<String, String> = mapOf(
    "display_name" to takeCodePoints(displayName.trim(), SETTINGS_NAME_MAX),
    "cert_name" to takeCodePoints(certName.trim(), SETTINGS_NAME_MAX),
)

/** Both names must be non-blank; returns "names_required" otherwise. */
fun profileInputProblem(displayName: String, certName: String): String? =
    if (displayName.isBlank() || certName.isBlank()) "names_required" else null

fun socialPayload(registry: Boolean, leaderboard: Boolean): Map<String, Boolean> =
    mapOf("registry" to registry, "leaderboard" to leaderboard)

fun notificationsPayload(certAnniversary: Boolean): Map<String, Boolean> =
    mapOf("cert_anniversary" to certAnniversary)

/** A key missing from a response leaves the matching toggle OFF - never
 *  defaulted to true. */
fun accountSettingsFromMap(m: Map<String, Any?>): AccountSettings = AccountSettings(
    displayName = m["display_name"] as? String ?: "",
    certName = m["cert_name"] as? String ?: "",
    registry = m["registry"] as? Boolean ?: false,
    leaderboard = m["leaderboard"] as? Boolean ?: false,
    notifyCertAnniversary = m["notify_cert_anniversary"] as? Boolean ?: false,
)

fun settingsOf(user: UserInfo): AccountSettings = AccountSettings(
    displayName = user.displayName,
    certName = user.certName,
    registry = user.registry,
    leaderboard = user.leaderboard,
    notifyCertAnniversary = user.notifyCertAnniversary,
)

/** Apply the settings to the account, preserving its other fields. */
fun UserInfo.withSettings(s: AccountSettings): UserInfo = copy(
    displayName = s.displayName,
    certName = s.certName,
    registry = s.registry,
    leaderboard = s.leaderboard,
    notifyCertAnniversary = s.notifyCertAnniversary,
)

/** Lowercase hex SHA-256 of [bytes]. */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes)
        .joinToString("") { "%02x".format(it) }

/** True when the ETag (weak prefix and quotes stripped) is the 64-char hex
 *  SHA-256 of [body], compared in constant time. */
fun etagMatchesBody(etag: String?, body: ByteArray): Boolean {
    if (etag == null) return false
    // "W/" sits outside the quotes, so it is removed before the quotes are trimmed: W/"ab…"
    // becomes ab….
    val v = etag.trim().removePrefix("W/").trim().trim('"')
    // Any length other than 64 fails here, without hashing the body. The match is case-sensitive,
    // so only lowercase hex can equal sha256Hex.
    if (v.length != 64) return false
    val expected = sha256Hex(body)
    // isEqual takes the same time wherever the bytes first differ.
    return MessageDigest.isEqual(
        v.toByteArray(Charsets.US_ASCII),
        expected.toByteArray(Charsets.US_ASCII)
    )
}

/** Use the stored catalog only when one exists and the status is 304 or 0. */
fun catalogUseStored(status: Int, hasStored: Boolean): Boolean =
    hasStored && (status == 304 || status == 0)

// ---- confetti physics

const val CONFETTI_MAX_PIECES = 18
/**
 * Units per second squared. It is positive because y grows downward.
 */
const val CONFETTI_GRAVITY = 1500f
const val CONFETTI_DRAG = 0.12f

/** Number of confetti colours. */
const val CONFETTI_COLOR_COUNT = 4

/** Burst: pieces spread evenly over +-0.75 rad around straight up (-PI/2),
 *  with jittered speed, angle, spin and size. `random` is drawn in order:
 *  speed, angle, spin, length, width. */
fun confettiBurst(originX: Float, originY: Float, count: Int, random: Random): List<ConfettiPiece> {
    // A negative count gives an empty list, and counts above 18 are capped.
    val n = count.coerceIn(0, CONFETTI_MAX_PIECES)
    return (0 until n).map { i ->
        val spread = i.toFloat() / max(1, n - 1) - 0.5f
        // spread runs from -0.5 to 0.5, so the angle covers -PI/2 ± 0.75 rad. With n = 5 the
        // spreads are -0.5, -0.25, 0, 0.25, 0.5. max(1, n - 1) avoids dividing by zero when n is
        // 1, which leaves that single piece at spread -0.5, not straight up.
        val angle = -1.5707963267948966 + spread * 1.5
        // The random draws follow the documented order, so a seeded Random always reproduces the
        // same burst.
        val speed = 620f + random.nextFloat() * 380f
        ConfettiPiece(
            x = originX,
            y = originY,
            vx = (cos(angle) * speed).toFloat(),
            vy = (sin(angle) * speed).toFloat(),
            angleDeg = random.nextFloat() * 360f,
            spinDegPerSec = (random.nextFloat() - 0.5f) * 540f,
            colorIndex = i % CONFETTI_COLOR_COUNT,
            heightPx = 14f + random.nextFloat() * 8f,
            widthPx = 8f + random.nextFloat() * 6f,
        )
    }
}

/** One physics step (seconds of elapsed time): drag + gravity + spin. */
fun confettiStep(p: ConfettiPiece, dtSeconds: Float): ConfettiPiece {
    // The factor is clamped at 0, so a step longer than 1 / 0.12 ≈ 8.3 s stops the piece instead
    // of reversing its velocity.
    val drag = (1f - CONFETTI_DRAG * dtSeconds).coerceIn(0f, 1f)
    val vx = p.vx * drag
    // Gravity is added after drag, so this step's gravity term is not damped. Positive vy is
    // downward, since the burst's upward angle gives negative vy.
    val vy = p.vy * drag + CONFETTI_GRAVITY * dtSeconds
    return p.copy(
        x = p.x + vx * dtSeconds,
        y = p.y + vy * dtSeconds,
        vx = vx,
        vy = vy,
        angleDeg = p.angleDeg + p.spinDegPerSec * dtSeconds,
    )
}
