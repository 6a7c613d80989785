/*
 * Dexter listener that calls the supplied runnable after any permission check, whatever the
 * outcome. When Dexter asks for a rationale, it shows none and continues through the token; a null
 * token throws NullPointerException.
 */
package com.dradavex.app.view

import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

public class MainActivityGetPermissionGPSClosure internal constructor(private val runnable: Runnable) : MultiplePermissionsListener {
    override fun onPermissionsChecked(report: MultiplePermissionsReport?) { runnable.run() }
    override fun onPermissionRationaleShouldBeShown(
        permissions: MutableList<PermissionRequest>?,
        token: PermissionToken?
    ) { token!!.continuePermissionRequest() }
}
