/*
 * Checks the shared UI helpers in ActivityBase and App under Robolectric: the loading dialog and
 * fragment helpers, a one-button alert built by App, and the app's FileProvider paths. Fragment
 * changes run asynchronously on the main looper, so each one is followed by idle() before the
 * result is checked.
 */
package com.dradavex.app

import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.dradavex.app.fragment.DialogLoading
import com.dradavex.app.view.ActivityBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivityBaseAndAppTest {
    /**
     * JUnit creates a new instance for each test, so every test starts with a newly created,
     * started and resumed activity.
     */
    private val activity = Robolectric.buildActivity(ActivityBase::class.java).setup().get()

    /**
     * Runs everything queued on the paused main looper, including pending fragment commits.
     * Without this, the dialog would not be added yet.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loadingDialogShowsItsTextAndCloses() {
        activity.showLoading()
        idle()
        // showLoading adds a DialogLoading under the tag loading. The cast fails if the fragment
        // is missing.
        val loading = activity.supportFragmentManager.findFragmentByTag("loading") as DialogLoading
        assertTrue(loading.requireDialog().isShowing)
        assertTrue(loading.requireDialog().window!!.hasFeature(Window.FEATURE_NO_TITLE))
        activity.changeLoadingText("در حال ارسال")
        assertEquals("در حال ارسال", loading.tvLoadingTxt.text.toString())
        // An empty text falls back to the fixed default wording instead of leaving the label
        // blank.
        activity.changeLoadingText("")
        assertEquals("کمی صبر کنید...", loading.tvLoadingTxt.text.toString())

        activity.hideLoading()
        idle()
        assertFalse(loading.isAdded)

        activity.showFragment(DialogFragment(), "other")
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentByTag("other")!!.isAdded)
    }

    @Test
    fun oneButtonAlertRunsItsActionAndCloses() {
        var ran = false
        // The dialog has only a positive button: the negative one exists but is GONE. Clicking OK
        // runs the Runnable and dismisses the dialog.
        App.getApp(activity).alertDialogPositiveCancelable("Update the app?", activity, "OK", Runnable { ran = true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Update the app?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("OK", ok.text.toString())

        ok.performClick()
        idle()
        assertTrue(ran)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun fileProviderSharesOnlyFilesUnderItsPaths() {
        val file = File(Environment.getExternalStorageDirectory(), "Download/invoice.txt")
        file.parentFile!!.mkdirs()
        file.writeText("invoice")
        // The authority must match the provider declared in the manifest. A file under the
        // external storage root maps to external_files, and Download/invoice.txt keeps its
        // relative path in the URI.
        val uri = FileProvider.getUriForFile(activity, "com.dradavex.app.provider", file)
        assertEquals("content://com.dradavex.app.provider/external_files/Download/invoice.txt", uri.toString())
        assertEquals("invoice", activity.contentResolver.openInputStream(uri)!!.reader().readText())

        // The private files directory is not one of the provider's roots, so FileProvider rejects
        // the file with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            FileProvider.getUriForFile(activity, "com.dradavex.app.provider", File(activity.filesDir, "secret.txt"))
        }
    }
}
