/*
 * Shows a web portal inside this activity and covers the page with loading, error or no-connection
 * fragments held in three containers. The first load and each pull-to-refresh post the device type
 * and app version to App.MAIN_ADDRESS. Other navigation goes through the WebViewClient, which
 * records currentURL, sends some links to outside apps and picks an overlay from checkInternet.
 * The flags isSiteCrash and isHomePage are shared by that client, the retry callbacks, the toolbar
 * buttons and onBackPressed, and decide whether to reload, return home or go back. The overlay
 * fragments are created in onCreate before any show method can use them.
 */
package com.dradavex.app.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.dradavex.app.App
import com.dradavex.app.R
import com.dradavex.app.fragment.DialogLoadingFrg
import com.dradavex.app.fragment.FragmentError
import com.dradavex.app.fragment.FragmentNoInternet

import im.delight.android.webview.AdvancedWebView

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.net.URLEncoder
import java.util.Date

/**
 * The two toolbar image buttons, the bottom navigation and the swipe-to-refresh layout all drive
 * the same web view through the helpers below.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Bound to the same R.id.webview view as the synthetic webview property, so settings made
     * through either name apply to one view.
     */
    private lateinit var aWebview: AdvancedWebView
    /**
     * Set by a first back press on the last page and cleared again after App.EXIT_INTERVAL; a
     * second press while it is true closes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    lateinit var fragmentError: FragmentError
    lateinit var fragmentNoNet: FragmentNoInternet
    /**
     * Set only by the Home navigation item and cleared on every intercepted link; while true,
     * onBackPressed goes to the exit path instead of going back.
     */
    var isHomePage = false
    /**
     * Set by showFrgError. While true, retry and refresh load App.MAIN_ADDRESS instead of
     * reloading the failed page, and then clear it.
     */
    var isSiteCrash = false
    lateinit var loadingDFF: DialogLoadingFrg
    private lateinit var snack: Snackbar
    /**
     * Last result of checkInternet, overwritten on each call.
     */
    var isOnline = true
    /**
     * Address used by pull-to-refresh and compared with App.MAIN_ADDRESS in onBackPressed. It is
     * updated on every intercepted link and on each load of the home address.
     */
    var currentURL: String = ""
    /**
     * Gathers every page console message, one per line, as they arrive.
     */
    var log: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Pull-to-refresh posts the same parameters as the first load to the current address
        // instead of reloading. The spinner stops in hideFrgLoading.
        refreshView.setOnRefreshListener {
            showFrgLoading()
            // For a version of "1.0 beta" this builds "device=android&version=1.0+beta", because
            // URLEncoder turns spaces into plus signs.
            val params = "device=" + URLEncoder.encode("android", "UTF-8") + "&version=" + URLEncoder.encode(App.MAIN_APP_VERSION, "UTF-8")
            webview.postUrl(currentURL, params.toByteArray())
        }
        // Asks for storage and camera access at start-up; the runnable is empty, so nothing here
        // depends on the answer.
        getPermission(Runnable { })
        aWebview = findViewById(R.id.webview)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Cached resources are used even when stale, and the network is used only for
            // resources not in the cache.
            aWebview.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }

        aWebview.setMixedContentAllowed(false)
        aWebview.settings.allowUniversalAccessFromFileURLs = false
        aWebview.settings.allowFileAccessFromFileURLs = false
        aWebview.setGeolocationEnabled(true)
        aWebview.addPermittedHostname("portal.example")


        // These AdvancedWebView callbacks hand outside pages and downloads to whatever app handles
        // ACTION_VIEW for that URL.
        aWebview.setListener(this, object : AdvancedWebView.Listener {
            override fun onPageStarted(url: String?, favicon: Bitmap?) {

            }

            override fun onExternalPageRequest(url: String?) {
                val i=Intent(Intent.ACTION_VIEW)
                i.data= Uri.parse(url)
                startActivity(i)

            }

            override fun onDownloadRequested(
                url:String, suggestedFilename:String, mimeType:String, contentLength:Long, contentDisposition:String, userAgent:String
            ) {
                val i=Intent(Intent.ACTION_VIEW)
                i.data= Uri.parse(url)
                startActivity(i)
            }

            override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {

            }

            override fun onPageFinished(url:String) {

            }

        })

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Each overlay fragment is created once and reused on every show call, so the callbacks
        // below see this activity's flags.
        if (!this::loadingDFF.isInitialized) {
            loadingDFF = DialogLoadingFrg.newInstance(object : DialogLoadingFrg.Interaction {
                override fun onCancel() {
                    hideFrgLoading()
                }
            })
        }
        if (!this::fragmentError.isInitialized) {
            fragmentError = FragmentError.newInstance(object : FragmentError.Interaction {
                override fun onTry() {
                    // After a site failure a plain reload would repeat the failing page, so retry
                    // starts again from the home address.
                    if (isSiteCrash) {
                        currentURL = App.MAIN_ADDRESS
                        webview.loadUrl(currentURL)
                        isSiteCrash = false
                    } else {
                        webview.reload()
                    }
                    showFrgLoading()
                    hideFrgError()
                }
            })
        }
        if (!this::fragmentNoNet.isInitialized) {
            fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction {
                override fun onTry() {
                    // Retry only loads when a connection exists; otherwise the same no-connection
                    // overlay is shown again.
                    if (checkInternet()) {
                        currentURL = App.MAIN_ADDRESS
                        webview.loadUrl(currentURL)
                        showFrgLoading()
                    } else {
                        showFrgNoNet()
                    }
                }
            })
        }
        bottomNavigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                if (item.itemId == R.id.navHome) {
                    currentURL = App.MAIN_ADDRESS
                    isHomePage = true
                    webview.loadUrl(currentURL)
                    showFrgLoading()

                }
                return true

            }
        })

        // The loading overlay goes up before the first post, so the page is hidden until
        // onPageFinished runs.
        showFrgLoading()
        // the first request posts the device type and app version to the site
        val params = "device=" + URLEncoder.encode("android", "UTF-8") + "&version=" + URLEncoder.encode(App.MAIN_APP_VERSION, "UTF-8")
        currentURL = App.MAIN_ADDRESS
        webview.postUrl(currentURL, params.toByteArray())
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.settings.domStorageEnabled = true
        webview.settings.setSupportZoom(false)
        webview.settings.allowFileAccess = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowContentAccess = true
        webview.settings.javaScriptEnabled = true
        webview.settings.allowFileAccess = true
        webview.settings.domStorageEnabled = true
        // Downloads the web view starts itself are not saved here; the URL is opened in an outside
        // app, as in onDownloadRequested.
        webview.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(
                    url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long
            ) {
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
            }
        })


        webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        // Applied after the initial post, so on re-creation the saved back/forward history is
        // restored onto the view.
        if (savedInstanceState != null)
            webview.restoreState(savedInstanceState)

        webview.webChromeClient = WebChromeClient()
        webview.settings.databaseEnabled = true
        // Returning true from shouldOverrideUrlLoading means the view never follows a link by
        // itself; each link is loaded, opened outside or blocked by the branches below.
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentURL = url
                isHomePage = false
                // the host's default page means the site itself is down
                if (url.contains("defaultwebpage.cgi")) {
                    // With numDays 0 the cutoff is the current time, so every cached file and
                    // emptied folder older than this moment is deleted.
                    clearCache(this@MainActivity, 0)
                    isSiteCrash = true
                    showFrgError()
                } else if (url.startsWith("tel:") || url.contains("instagram.com") || url.contains("maps.google.com") || url.contains("whatsapp")) {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse(url)
                    startActivity(i)
                } else {
                    // The view loads the URL only while a connection is reported. The loading
                    // overlay replaces any error overlay first.
                    if (checkInternet()) {
                        hideFrgError()
                        hideNoNet()
                        showFrgLoading()
                        view.loadUrl(url)
                    } else {
                        showFrgNoNet()
                    }
                }
                return true
            }


            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Pairs with onPageStarted: each finished page removes the overlay and stops the
                // refresh spinner.
                hideFrgLoading()


            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // A failed load with a connection is treated as a site fault (showFrgError sets
                // isSiteCrash); without one, the no-connection overlay is shown.
                if (checkInternet()) showFrgError() else showFrgNoNet()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showFrgLoading()
            }


        }
        // This client replaces the plain WebChromeClient set above. It adds geolocation gating and
        // console capture.
        webview.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                return super.onJsAlert(view, url, message, result)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                // Location is granted only to pages whose host matches the host of
                // App.MAIN_ADDRESS; the false means the choice is not remembered and is asked
                // again next time.
                callback.invoke(origin, Uri.parse(origin).host == Uri.parse(App.MAIN_ADDRESS).host, false)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                log += "\n" + consoleMessage!!.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
                Log.d("MyApplication", consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId())
                return super.onConsoleMessage(consoleMessage)
            }

        }
        // With history the view goes back; otherwise the activity's back handling runs, and with
        // no history that means the double-press exit path.
        imgBack.setOnClickListener {
            if (webview.canGoBack()) {
                showFrgLoading()

                webview.goBack()
            } else {
                this.onBackPressed()
            }
        }
        imgRefresh.setOnClickListener {
            // Same rule as the error fragment's retry: after a site failure load home, otherwise
            // reload the current page.
            if (isSiteCrash) {
                hideFrgError()
                hideNoNet()
                showFrgLoading()
                webview.loadUrl(App.MAIN_ADDRESS)
                isSiteCrash = false
            } else {
                hideFrgError()
                hideNoNet()
                showFrgLoading()
                showFrgLoading()
                webview.reload()
            }

        }
    }


    /**
     * Also asks for both location permissions; the runnable runs only when every listed permission
     * is granted.
     */
    private fun getPermissionGPS(runnable: Runnable) {
        Dexter
                .withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report?.areAllPermissionsGranted() == true) runnable.run()
                    }

                    // Continuing the request without showing a rationale brings up the system
                    // dialog again.
                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }
                })
                .check()
    }

    /**
     * Runs from onPageFinished and from the loading dialog's cancel, so it also ends the
     * swipe-to-refresh animation.
     */
    private fun hideFrgLoading() {
        frmContainerLoading.visibility = View.GONE
        webview.visibility = View.VISIBLE

        refreshView.isRefreshing = false
    }

    private fun hideFrgError() {
        frmContainerError.visibility = View.GONE
    }

    private fun hideNoNet() {
        frmContainerNoNet.visibility = View.GONE
    }

    /**
     * Showing the loading overlay also hides the error and no-connection overlays, so only one
     * overlay is visible. A plain commit can throw once state is saved; the catch logs it and the
     * overlay stays as it was.
     */
    private fun showFrgLoading() {
        try {
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.frmContainerLoading, loadingDFF)
                    .commit()
            loadingDFF.setAutoHide()
            frmContainerLoading.visibility = View.VISIBLE
            hideFrgError()
            hideNoNet()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The result goes to AdvancedWebView first so it can finish requests it started, such as file
     * uploads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        aWebview.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)


    }

    /**
     * Requests storage and camera together; like getPermissionGPS, it runs the runnable only when
     * all are granted.
     */
    private fun getPermission(runnable: Runnable) {
        Dexter
                .withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        if (report?.areAllPermissionsGranted() == true) runnable.run()
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>?, token: PermissionToken?) {
                        token?.continuePermissionRequest()
                    }
                })
                .check()
    }

    /**
     * Any error display marks a site failure, so the next retry or refresh loads App.MAIN_ADDRESS.
     * The commit allows state loss because WebView callbacks can arrive after the activity has
     * saved its state.
     */
    private fun showFrgError() {
        isSiteCrash = true
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.frmContainerError, fragmentError)
                .commitAllowingStateLoss()
        frmContainerError.visibility = View.VISIBLE
    }


    private fun showFrgNoNet() {
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.frmContainerNoNet, fragmentNoNet)
                .commitAllowingStateLoss()
        // The container is made visible after the replace so the fragment appears over the web
        // view.
        frmContainerNoNet.visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // The view goes back only when there is history, the current address is not the home
        // address, and the Home item was not the last navigation.
        if (webview.canGoBack() && currentURL != App.MAIN_ADDRESS && !isHomePage) {
            showFrgLoading()
            webview.goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, getString(R.string.exit_title), Toast.LENGTH_SHORT).show()

            // Clears the flag after App.EXIT_INTERVAL, so two presses must fall inside that window
            // to exit.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, App.EXIT_INTERVAL)
        }
    }

    private fun showSnack(str: String) {
        // The text is wrapped in a white font tag and parsed as HTML, so markup in str is rendered
        // rather than shown literally.
        val snackbar = Snackbar.make(
                mainLayout,
                HtmlCompat.fromHtml("<font color=\"#ffffff\">$str</font>", HtmlCompat.FROM_HTML_MODE_LEGACY),
                Snackbar.LENGTH_SHORT
        ).setAction(getString(R.string.backExit)) {
            snack.dismiss()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            finish()
        }.setActionTextColor(Color.YELLOW)

        // Stored in the field before show so the action's click handler can dismiss this same
        // snackbar.
        snack = snackbar
        snack.show()
    }

    private fun checkInternet(): Boolean {
        val conMgr = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // activeNetworkInfo is null when there is no default network, and that case counts as
        // offline.
        val netInfo = conMgr.activeNetworkInfo
        if (netInfo == null || !netInfo.isConnected) {
            isOnline = false
        } else {
            isOnline = true
        }
        return isOnline
    }

    private fun clearCacheFolder(dir: File?, numDays: Int): Int {

        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                // If listFiles returns null the loop throws, the empty catch swallows it, and the
                // count so far is returned.
                for (child in dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        // Nested deletions are added to this level's total, so the result counts
                        // files and folders at every depth.
                        deletedFiles += clearCacheFolder(child, numDays)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
            }

        }
        return deletedFiles
    }

    /**
     * Clears only the app's own cache directory and discards the deleted count. With numDays 2,
     * anything last modified more than 48 hours ago is removed.
     */
    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)
    }
}
