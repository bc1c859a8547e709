/*
 * Drives the free track's quizzes, final and practice papers through the view model against the
 * stub. A passed quiz completes a course, a failed final starts a cooldown, a passed final issues
 * one certificate, and more than three blurs invalidate a paper.
 */
package net.alvorix.academyapp

import net.alvorix.academyapp.data.normalizeCertCode
import net.alvorix.academyapp.ui.AcademyViewModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExamTest {
    private val courses = FreeTrack.courses

    /** Starts a paper the stub refuses; answers its message. */
    private fun refused(vm: AcademyViewModel, kind: String): String {
        // clearExam comes first, so an examError left from an earlier paper cannot satisfy the
        // wait.
        vm.clearExam()
        vm.startExam(FREE_TRACK, kind, null, null)
        await("refusal") { vm.examError != null && !vm.busy }
        assertNull(vm.paper)
        return vm.examError!!
    }

    @Test
    fun passedQuizCompletesCourse() {
        val vm = newVm().also { signUp(it) }
        finishCourse(vm, courses[0])
        val slug = courses[0].getString("slug")
        // Quiz results are keyed as track--course.
        await("quiz best") { vm.me?.quizzes?.get("$FREE_TRACK--$slug")?.passed == true }
        await("course complete") {
            vm.catalog?.tracks?.first { it.slug == FREE_TRACK }?.courses?.first { it.slug == slug }?.state == "complete"
        }
    }

    @Test
    fun failedFinalStartsCooldown() {
        val vm = newVm().also { signUp(it) }
        finishCore(vm)
        val r = sit(vm, "final", right = false)
        assertFalse(r.passed)
        assertNull(r.token)
        assertEquals("The final is cooling down.", refused(vm, "final"))
        // More than 3500 seconds of cooldown remain right after the failure.
        await("cooldown") { vm.cooldownSeconds > 3500 }
    }

    @Test
    fun passedFinalIssuesCertificateOnce() {
        val vm = newVm().also { signUp(it) }
        finishCore(vm)
        val r = sit(vm, "final")
        assertTrue(r.passed)
        val token = checkNotNull(r.token)
        vm.issueCertificate(FREE_TRACK, token)
        await("issued") { vm.issueResult != null }
        val code = vm.issueResult!!.code
        // An issued code is SA plus ten upper-case letters or digits.
        assertTrue(Regex("SA[A-Z0-9]{10}").matches(code), code)
        await("me") { vm.me?.certs?.get(FREE_TRACK) == code && vm.me!!.certList.any { it.code == code } }
        assertTrue(vm.me!!.tracks.getValue(FREE_TRACK).finalPassed)
        // The issued code verifies as found and valid, typed in lower case with spaces.
        vm.verify(normalizeCertCode(code.lowercase().chunked(4).joinToString(" ")))
        await("verify") { vm.verifyResult != null }
        assertEquals(listOf(true, true, "Test User", FREE_TRACK), vm.verifyResult!!.run { listOf(found, valid, name, track) })
        // Reusing the same pass token is refused with the server's message.
        vm.issueCertificate(FREE_TRACK, token)
        await("reuse refused") { vm.issueError != null }
        assertEquals("That pass token is not valid.", vm.issueError)
    }

    @Test
    fun moreThanThreeBlursInvalidate() {
        val vm = newVm().also { signUp(it) }
        // Three blurs keep a passing practice paper; a fourth invalidates it and adds an auto
        // note.
        val kept = sit(vm, "practice", blurs = 3)
        assertTrue(kept.passed && !kept.invalidated)
        val lost = sit(vm, "practice", blurs = 4)
        assertTrue(lost.invalidated && !lost.passed && "invalidated" in lost.flags)
        assertNotNull(lost.autoNote)
    }
}
