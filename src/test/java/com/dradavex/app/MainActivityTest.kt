/*
 * Drives MainActivity's embedded shop browser under Robolectric, using a WebView shadow that
 * records POSTs. Page events are simulated by calling the AdvancedWebView's own WebViewClient and
 * WebChromeClient by hand. Each test starts from a fresh activity set up in start(); its first
 * load is a POST, and its loading screen stays up until a page finishes. Link handling, error and
 * no-network screens, refresh, back navigation and page callbacks are checked through the visible
 * containers and through what the shadow last loaded or posted. Connectivity is switched through
 * the shadow ConnectivityManager, and the main looper is idled by hand so posted work and delays
 * run.
 */
package com.dradavex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dradavex.app.fragment.DialogLoadingFrg
import com.dradavex.app.fragment.FragmentError
import com.dradavex.app.fragment.FragmentNoInternet
import com.dradavex.app.view.MainActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.karumi.dexter.Dexter
import com.karumi.dexter.DexterActivity
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.time.Duration

/** ShadowWebView leaves postUrl out: this one records the last POST, whose page becomes the current one. */
@Implements(WebView::class)
class PostRecordingWebView : ShadowWebView() {
    var lastPost: String? = null

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // The body is joined to the URL with a question mark so assertions read like a query, e.g.
        // MAIN_ADDRESS?device=android&version=137. Pushing the URL into history also makes it what
        // view.url returns, which is the host that AdvancedWebView compares links against.
        lastPost = url + "?" + String(postData)
        pushEntryToHistory(url)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostRecordingWebView::class])
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webview: AdvancedWebView
    private lateinit var shadowWeb: PostRecordingWebView
    private val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Captured once while online, so offline(false) can restore the same network after a test has
     * cleared it.
     */
    private val online = cm.activeNetworkInfo

    @Before
    fun start() {
        // Dexter keeps its last request in a static; a new activity starts a new one
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        webview = activity.findViewById(R.id.webview)
        // Resolves to PostRecordingWebView because of the Config shadows above.
        shadowWeb = Shadow.extract(webview)
        // Lets the fragment commits and posted work from onCreate run before any test starts.
        idle()
    }

    /**
     * idleFor runs every task due within the given time, so a nonzero value also fires delayed
     * retries and timeouts. Zero runs only what is due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A null active network is what the activity sees as having no connection.
     */
    private fun offline(off: Boolean) = shadowOf(cm).setActiveNetworkInfo(if (off) null else online)

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun follow(url: String): Boolean {
        // The shadow holds the client that AdvancedWebView passed to super in its init, not the
        // activity's client. Each link therefore goes through the host check first, which can
        // report it as an external page, before it reaches any client the activity set.
        val result = shadowWeb.webViewClient.shouldOverrideUrlLoading(webview, url)
        idle()
        return result
    }

    /**
     * Removes the next started activity from the queue and returns its data only if it is an
     * ACTION_VIEW intent; otherwise returns null.
     */
    private fun startedView() = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun opensShopWithPostAndLoadingScreenUntilPageFinished() {
        assertEquals(App.MAIN_ADDRESS + "?device=android&version=137", shadowWeb.lastPost)
        // The first started activity is Dexter's permission screen, so the activity requests
        // permissions while it is being created.
        assertEquals(DexterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(visible(R.id.frmContainerLoading))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frmContainerLoading) is DialogLoadingFrg)
        assertFalse(visible(R.id.webview))
        assertFalse(webview.settings.allowUniversalAccessFromFileURLs || webview.settings.allowFileAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webview.settings.mixedContentMode)

        // The wrapper client passes this to the activity's listener, which replaces the loading
        // screen with the page.
        shadowWeb.webViewClient.onPageFinished(webview, App.MAIN_ADDRESS)
        assertFalse(visible(R.id.frmContainerLoading))
        assertTrue(visible(R.id.webview))
    }

    @Test
    fun linksLoadInPageOrGoToOtherAppsOrShowErrorScreens() {
        // Clears the permission activity so startedView sees only intents that come from links.
        shadowOf(activity).clearNextStartedActivities()
        // A same-host link is still overridden, but the activity loads it itself with loadUrl and
        // shows the loading screen.
        assertTrue(follow(App.MAIN_ADDRESS + "product/1"))
        assertEquals(App.MAIN_ADDRESS + "product/1", shadowWeb.lastLoadedUrl)
        assertTrue(visible(R.id.frmContainerLoading))

        // tel: has no host, so it skips the host check and goes straight to the activity's client.
        // Every one of these URLs ends in an ACTION_VIEW intent for exactly that URL instead of
        // loading in the page.
        for (url in listOf("tel:0211234", "https://www.instagram.com/shop", "https://maps.google.com/?q=1", "whatsapp://send?phone=1")) {
            assertTrue(follow(url))
            assertEquals(url, startedView())
        }

        val cached = File(activity.cacheDir, "page.cache").apply { writeText("x"); setLastModified(1000) }
        // Following the cgi-sys/defaultwebpage.cgi page counts as a site crash: the cache file is
        // deleted, isSiteCrash is set and FragmentError is shown.
        follow(App.MAIN_ADDRESS + "cgi-sys/defaultwebpage.cgi")
        assertFalse(cached.exists())
        assertTrue(activity.isSiteCrash)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frmContainerError) is FragmentError)
        assertTrue(visible(R.id.frmContainerError))

        // When offline, a same-host link shows the no-network screen and is not loaded, so the
        // last loaded URL stays product/1.
        offline(true)
        follow(App.MAIN_ADDRESS + "product/2")
        assertTrue(visible(R.id.frmContainerNoNet))
        assertEquals(App.MAIN_ADDRESS + "product/1", shadowWeb.lastLoadedUrl)
    }

    @Test
    fun errorScreenTryLoadsHome() {
        follow(App.MAIN_ADDRESS + "product/1")
        // A load error reported through the wrapper client shows the error screen over the page.
        shadowWeb.webViewClient.onReceivedError(webview, -2, "failed", App.MAIN_ADDRESS + "product/1")
        idle()
        assertTrue(visible(R.id.frmContainerError))

        // Try loads the shop home, not the failing product/1 URL, and replaces the error screen
        // with the loading one.
        activity.fragmentError.requireView().findViewById<View>(R.id.btnTry).performClick()
        idle()
        assertFalse(visible(R.id.frmContainerError))
        assertEquals(App.MAIN_ADDRESS, shadowWeb.lastLoadedUrl)
        assertTrue(visible(R.id.frmContainerLoading))

        // a load that fails after the app went to the background
        controller.pause().saveInstanceState(Bundle()).stop()
        shadowWeb.webViewClient.onReceivedError(webview, -2, "failed", App.MAIN_ADDRESS)
        offline(true)
        shadowWeb.webViewClient.onReceivedError(webview, -2, "offline", App.MAIN_ADDRESS)
        idle()
        // After the state was saved, both screens still appear and are visible together: the
        // online failure shows the error screen and the offline one adds the no-network screen.
        assertTrue(visible(R.id.frmContainerError) && visible(R.id.frmContainerNoNet))
    }

    @Test
    fun noInternetScreenRetriesOnceOnline() {
        offline(true)
        shadowWeb.webViewClient.onReceivedError(webview, -2, "offline", App.MAIN_ADDRESS)
        idle()
        assertTrue(visible(R.id.frmContainerNoNet))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frmContainerNoNet) is FragmentNoInternet)

        // Tapping Try while still offline neither loads a page nor hides the screen, even after 3
        // s. lastLoadedUrl is null because the start-up page was posted, not loaded.
        activity.fragmentNoNet.requireView().findViewById<View>(R.id.btnTry).performClick()
        idle(3000)
        assertTrue(visible(R.id.frmContainerNoNet))
        assertNull(shadowWeb.lastLoadedUrl)

        // Once the network is back, the home page loads within 3 s and the screen hides, so the
        // activity keeps checking after the click.
        offline(false)
        idle(3000)
        assertEquals(App.MAIN_ADDRESS, shadowWeb.lastLoadedUrl)
        assertFalse(visible(R.id.frmContainerNoNet))
    }

    @Test
    fun pullToRefreshPostsAgainAndStopsWhenFinished() {
        follow(App.MAIN_ADDRESS + "product/1")
        val refreshView = activity.findViewById<SwipeRefreshLayout>(R.id.refreshView)
        refreshView.isRefreshing = true
        // SwipeRefreshLayout has no public way to fire its listener, so the test reads the private
        // field and calls onRefresh the way a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refreshView) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idle()
        // Refresh posts the current page again with the same device and version body; it does not
        // call reload.
        assertEquals(App.MAIN_ADDRESS + "product/1?device=android&version=137", shadowWeb.lastPost)
        assertTrue(visible(R.id.frmContainerLoading))

        shadowWeb.webViewClient.onPageFinished(webview, App.MAIN_ADDRESS + "product/1")
        // The finished page turns the spinner off; without it, the refresh indicator would stay
        // on.
        assertFalse(refreshView.isRefreshing)
    }

    @Test
    fun homeInBottomBarLoadsShop() {
        follow(App.MAIN_ADDRESS + "product/1")
        // Selecting Home loads the shop address with loadUrl and marks the activity as being on
        // its home page.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navHome
        assertEquals(App.MAIN_ADDRESS, shadowWeb.lastLoadedUrl)
        assertTrue(activity.isHomePage)

        // browsing on from home: back goes back in the history again
        follow(App.MAIN_ADDRESS + "product/2")
        // Having been on home does not stop back from using the history once the user has browsed
        // further.
        shadowWeb.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowWeb.goBackInvocations)
    }

    @Test
    fun backAndRefreshButtons() {
        shadowWeb.setCanGoBack(true)
        // With history, imgBack goes back; without history, it shows the same exit toast as the
        // back key.
        activity.findViewById<View>(R.id.imgBack).performClick()
        assertEquals(1, shadowWeb.goBackInvocations)
        shadowWeb.setCanGoBack(false)
        activity.findViewById<View>(R.id.imgBack).performClick()
        assertEquals(activity.getString(R.string.exit_title), ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.imgRefresh).performClick()
        // Without an error, refresh reloads the current page.
        assertEquals(1, shadowWeb.reloadInvocations)
        shadowWeb.webViewClient.onReceivedError(webview, -2, "failed", App.MAIN_ADDRESS)
        // After a load error, refresh loads the shop home instead and leaves isSiteCrash false.
        activity.findViewById<View>(R.id.imgRefresh).performClick()
        assertEquals(App.MAIN_ADDRESS, shadowWeb.lastLoadedUrl)
        assertFalse(activity.isSiteCrash)
    }

    @Test
    fun backKeyGoesBackThenExitsOnSecondPressWithinTwoSeconds() {
        follow(App.MAIN_ADDRESS + "product/1")
        shadowWeb.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowWeb.goBackInvocations)

        shadowWeb.setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_title), ShadowToast.getTextOfLatestToast())
        // Waiting the full EXIT_INTERVAL closes the exit window. The next press only opens a new
        // window, and the press right after it, within the interval, finishes the activity.
        idle(App.EXIT_INTERVAL)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun otherSitesAndDownloadsOpenInOtherApps() {
        shadowOf(activity).clearNextStartedActivities()
        // Another site is opened in another app through ACTION_VIEW, and nothing is loaded in the
        // page.
        assertTrue(follow("https://other.example/page"))
        assertEquals("https://other.example/page", startedView())
        assertNull(shadowWeb.lastLoadedUrl)
        // This site passes the host check and is loaded in the page with loadUrl instead of being
        // sent to another app.
        follow("https://portal.example/account")
        assertEquals("https://portal.example/account", shadowWeb.lastLoadedUrl)

        // The download listener set in AdvancedWebView.setListener reports the file to the
        // activity, which opens its URL in another app.
        shadowWeb.downloadListener.onDownloadStart(App.MAIN_ADDRESS + "files/a.pdf", "agent", "", "application/pdf", 10)
        assertEquals(App.MAIN_ADDRESS + "files/a.pdf", startedView())
    }

    @Test
    fun pageGetsLocationConsoleLogAndChosenFile() {
        val chrome = shadowWeb.webChromeClient
        var granted = false
        // Location access is granted to the shop's own origin and refused to the other site tried
        // here.
        chrome.onGeolocationPermissionsShowPrompt(App.MAIN_ADDRESS, GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        assertTrue(granted)
        chrome.onGeolocationPermissionsShowPrompt("https://ads.example/", GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        assertFalse(granted)
        chrome.onConsoleMessage(ConsoleMessage("hello", "app.js", 7, ConsoleMessage.MessageLevel.LOG))
        // Console messages are appended to log on a new line in the form message -- From line N of
        // source.
        assertTrue(activity.log.endsWith("\nhello -- From line 7 of app.js"))

        val chosen = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val image = Uri.parse("content://media/external/images/1")
        // AdvancedWebView returns false when it has no activity, so true shows that setListener
        // supplied one; the chooser is then started for a result.
        assertTrue(chrome.onShowFileChooser(webview, ValueCallback { chosen.add(it) }, params))
        // The result goes to the activity's onActivityResult, which passes it to the WebView so
        // the page's callback receives the URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(image))
        chrome.onShowFileChooser(webview, ValueCallback { chosen.add(it) }, params)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(image), chosen[0]!!.toList())
        // A cancelled chooser gives the page null, not an empty array.
        assertNull(chosen[1])
    }
}
