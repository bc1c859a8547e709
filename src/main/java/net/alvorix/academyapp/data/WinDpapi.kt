/*
 * Encrypts and decrypts byte arrays through the Windows data protection functions in crypt32,
 * called via JNA. Both public calls copy their input into a native blob with blobOf and call
 * crypt32 with prompts forbidden. They then copy the result out with readAndFree, which releases
 * the Windows-allocated buffer. Both native libraries load lazily on first use.
 */
package net.alvorix.academyapp.data

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.ptr.PointerByReference

object WinDpapi {

    /**
     * The field order must match the native layout: a byte count, then a data pointer.
     */
    class DataBlob : Structure() {
        @JvmField var cbData: Int = 0
        @JvmField var pbData: Pointer? = null

        override fun getFieldOrder(): List<String> = listOf("cbData", "pbData")
    }

    private interface Crypt32 : Library {
        fun CryptProtectData(
            dataIn: DataBlob,
            dataDescr: String?,
            optionalEntropy: Pointer?,
            reserved: Pointer?,
            promptStruct: Pointer?,
            flags: Int,
            dataOut: DataBlob,
        ): Boolean

        fun CryptUnprotectData(
            dataIn: DataBlob,
            dataDescr: PointerByReference?,
            optionalEntropy: Pointer?,
            reserved: Pointer?,
            promptStruct: Pointer?,
            flags: Int,
            dataOut: DataBlob,
        ): Boolean
    }

    private interface Kernel32 : Library {
        fun LocalFree(mem: Pointer?): Pointer?
    }

    private val crypt32: Crypt32 by lazy { Native.load("crypt32", Crypt32::class.java) }
    private val kernel32: Kernel32 by lazy { Native.load("kernel32", Kernel32::class.java) }

    /**
     * Makes the call fail instead of showing any prompt.
     */
    private const val CRYPTPROTECT_UI_FORBIDDEN = 1

    private fun blobOf(bytes: ByteArray): DataBlob {
        val blob = DataBlob()
        val mem = Memory(bytes.size.toLong())
        mem.write(0, bytes, 0, bytes.size)
        blob.cbData = bytes.size
        blob.pbData = mem
        // Pushes the Kotlin fields into the structure's native memory before it is passed to
        // crypt32.
        blob.write()
        return blob
    }

    private fun readAndFree(blob: DataBlob): ByteArray {
        // pbData was allocated by Windows, so the bytes are copied first and LocalFree runs only
        // afterwards.
        val out = blob.pbData!!.getByteArray(0, blob.cbData)
        kernel32.LocalFree(blob.pbData)
        return out
    }

    fun protect(plain: ByteArray): ByteArray {
        val out = DataBlob()
        // A false result throws IllegalStateException before the output blob is read.
        check(
            crypt32.CryptProtectData(
                blobOf(plain),
                null,
                null,
                null,
                null,
                CRYPTPROTECT_UI_FORBIDDEN,
                out,
            )
        ) { "CryptProtectData failed" }
        // Pulls the fields written by the native call into cbData and pbData; without this they
        // would stay 0 and null.
        out.read()
        return readAndFree(out)
    }

    fun unprotect(data: ByteArray): ByteArray {
        val out = DataBlob()
        check(
            crypt32.CryptUnprotectData(
                blobOf(data),
                null,
                null,
                null,
                null,
                CRYPTPROTECT_UI_FORBIDDEN,
                out,
            )
        ) { "CryptUnprotectData failed" }
        out.read()
        return readAndFree(out)
    }
}
