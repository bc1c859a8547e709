package net.alvorix.academyapp

import net.alvorix.academyapp.data.certCodeWellFormed
import net.alvorix.academyapp.data.normalizeCertCode
import net.alvorix.academyapp.ui.AcademyViewModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CertsTest {
    private fun lookup(vm: AcademyViewModel, code: String) = vm.run {
        verify(code)
        await("verify") { !verifyBusy && verifyResult != null }
        verifyResult!!.also { clearVerify() }
    }

    @Test
    fun issuedCertificateVerifiesAsFoundAndValid() {
        val vm = newVm()
        signUp(vm)
        val code = earnCertificate(vm)
        assertEquals(code, vm.me!!.certList.single().code)
        val r = lookup(vm, normalizeCertCode(code.lowercase().chunked(4).joinToString(" ")))
        assertEquals(listOf(true, true, "Test User", FREE_TRACK), listOf(r.found, r.valid, r.name, r.track))
        val rev = lookup(vm, "SAREVOKED001") // seeded in the content
        assertEquals(listOf(true, false, "revoked"), listOf(rev.found, rev.valid, rev.status))
        assertFalse(lookup(vm, "SA00000000").found)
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
        repeat(5) { assertEquals(null, lookup(vm, "SA00000000").lookupError) }
        assertEquals("rate", lookup(vm, "SA00000000").lookupError)
    }

    /** Passes the free track's core courses and final; issues the certificate. */
    private fun earnCertificate(vm: AcademyViewModel): String {
        finishCore(vm)
        vm.issueCertificate(FREE_TRACK, sit(vm, "final").token!!)
        await("issued") { vm.me?.certList?.isNotEmpty() == true }
        return vm.issueResult!!.code
    }
}
