/*
 * Checks certificate verification: the local shape check refuses malformed codes, and the stub
 * caps lookups per device id.
 */
package net.alvorix.academyapp

import net.alvorix.academyapp.data.certCodeWellFormed
import net.alvorix.academyapp.ui.AcademyViewModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CertsTest {
    /**
     * Starts a lookup, waits for its result, then clears it so the next lookup waits afresh.
     */
    private fun lookup(vm: AcademyViewModel, code: String) = vm.run {
        verify(code)
        await("verify") { !verifyBusy && verifyResult != null }
        verifyResult!!.also { clearVerify() }
    }

    @Test
    fun malformedCodeIsRefusedBeforeAnyCall() {
        assertTrue(certCodeWellFormed("sa ab12 cd34"))
        listOf("SA123", "XX12345678", "SA" + "1".repeat(19)).forEach { assertFalse(certCodeWellFormed(it), it) }
    }

    @Test
    fun tooManyLookupsGiveTheRateError() {
        // Its own device id, so the other tests keep their quota.
        val vm = newVm(MemoryStore())
        // Five lookups come back without lookupError; the sixth gets "rate".
        repeat(5) { assertEquals(null, lookup(vm, "SA00000000").lookupError) }
        assertEquals("rate", lookup(vm, "SA00000000").lookupError)
    }
}
