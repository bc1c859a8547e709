package net.alvorix.academyapp

import net.alvorix.academyapp.ui.AcademyViewModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Enrolment through the view model and the course states of the catalog overlay. */
class EnrolTest {
    private fun AcademyViewModel.track(slug: String) = catalog!!.tracks.single { it.slug == slug }

    @Test
    fun enrolInFreeTrackShowsInMeAndOverlay() {
        val vm = newVm()
        // The promo track is not enrolled at signup, so the account starts with no track.
        signUp(vm, PROMO_TRACK)
        assertEquals(emptyList<String>(), vm.me!!.enrolled)
        assertTrue(vm.track(FREE_TRACK).courses.all { it.state == "locked" })
        vm.enroll(FREE_TRACK)
        await("enrolled") { vm.me!!.enrolled == listOf(FREE_TRACK) && vm.track(FREE_TRACK).enrolled == true && !vm.busy }
        assertEquals("open", vm.track(FREE_TRACK).courses.first().state)
    }

    @Test
    fun promoTrackIsRefusedWithTheServersMessage() {
        val vm = newVm()
        signUp(vm, PROMO_TRACK)
        vm.enroll(PROMO_TRACK)
        await("refusal") { vm.actionMessage != null && !vm.busy }
        assertEquals("This track needs an active promo.", vm.actionMessage)
        assertEquals(emptyList<String>(), vm.me!!.enrolled)
        assertTrue(vm.track(PROMO_TRACK).courses.all { it.state == "locked" })
    }
}
