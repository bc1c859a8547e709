/*
 * Declares libsecret functions for JNA to bind, so passwords can be stored, looked up and cleared
 * through the desktop Secret Service.
 */
package net.alvorix.academyapp.data

import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.PointerByReference

/** libsecret (Secret Service) binding. */
internal interface LibSecret : Library {
    /**
     * Attributes go as alternating name and value, ending with null, per the libsecret C API.
     */
    fun secret_password_store_sync(
        schema: Pointer?, collection: String?, label: String?, password: String,
        cancellable: Pointer?, error: PointerByReference?, vararg attributes: Any?,
    ): Boolean
    fun secret_password_lookup_sync(
        schema: Pointer?, cancellable: Pointer?, error: PointerByReference?, vararg attributes: Any?,
    ): String?
    fun secret_password_clear_sync(
        schema: Pointer?, cancellable: Pointer?, error: PointerByReference?, vararg attributes: Any?,
    ): Boolean
    fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer?
}
