package net.alvorix.academyapp

import net.alvorix.academyapp.data.CheckResult
import net.alvorix.academyapp.ui.AcademyViewModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LessonTest {
    /** Opens a lesson of the free track and waits for its payload or error; answers the lesson id. */
    private fun open(vm: AcademyViewModel, course: String, lesson: String): String {
        // Every load parses a new payload or message, so identity tells the new outcome from the old.
        val before = vm.lesson ?: vm.lessonError
        vm.openLesson(FREE_TRACK, course, lesson)
        await("lesson") { !vm.lessonLoading && (vm.lesson ?: vm.lessonError).let { it != null && it !== before } }
        return "$FREE_TRACK--$course--$lesson"
    }

    /** The answer key of a free-track lesson's check (or practice question) in the stub's content. */
    private fun key(id: String, practice: Int? = null): Int {
        val (_, c, l) = id.split("--")
        val lesson = FreeTrack.lessons(FreeTrack.courses.first { it["slug"] == c }).first { it["slug"] == l }
        val q = if (practice == null) lesson.getJSONObject("check") else lesson.getJSONArray("practice").getJSONObject(practice)
        return q.getInt("answer")
    }

    private fun submit(vm: AcademyViewModel, practice: Int?, answer: Int) =
        callback<CheckResult?> { vm.submitCheck(practice, answer, it) }!!

    @Test
    fun checkWrongThenRightCompletesLesson() {
        val vm = newVm()
        signUp(vm)
        val id = open(vm, "strong-logins", "why-length-wins")
        assertFalse(vm.lesson!!.done)
        val wrong = submit(vm, null, (key(id) + 1) % vm.lesson!!.check.choices.size)
        assertFalse(wrong.correct)
        assertNotNull(wrong.explain)
        assertTrue(submit(vm, null, key(id)).correct)
        await("refresh") { vm.me!!.lessons.contains(id) && !vm.busy }
        val ref = vm.catalog!!.tracks.first { it.slug == FREE_TRACK }.courses[0].modules[0].lessons[0]
        assertEquals(id to true, ref.id to ref.done)
        assertEquals(1 to 1, vm.streaks!!.current to vm.streaks!!.lessonsThisWeek)
        open(vm, "strong-logins", "why-length-wins")
        assertTrue(vm.lesson!!.done)
    }

    @Test
    fun practiceAnswerDoesNotCompleteLesson() {
        val vm = newVm()
        signUp(vm)
        val id = open(vm, "strong-logins", "why-length-wins")
        assertTrue(submit(vm, 0, key(id, 0)).correct)
        open(vm, "strong-logins", "why-length-wins")
        assertFalse(vm.lesson!!.done)
    }

    @Test
    fun lockedCourseLessonIsRefused() {
        val vm = newVm()
        signUp(vm)
        open(vm, "strong-logins", "mfa-basics")
        // The course's last lesson leads into the next course, which is still locked.
        val next = vm.lesson!!.next!!
        assertEquals("spotting-phishing", next.course)
        open(vm, next.course, next.lesson)
        assertNull(vm.lesson)
        assertEquals("This course is locked.", vm.lessonError)
    }
}
