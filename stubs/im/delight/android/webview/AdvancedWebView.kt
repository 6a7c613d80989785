// Stand-in for the AdvancedWebView library, which no registry reached here serves. Only the members
// that MainActivity calls, written from its callers: a WebView that reports pages, downloads and links
// to other hosts to its Listener, and hands a file chosen for an upload back to the page.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String, suggestedFilename: String, mimeType: String, contentLength: Long, contentDisposition: String, userAgent: String
        )
        fun onExternalPageRequest(url: String?)
    }

    companion object {
        const val REQUEST_CODE_FILE_PICKER = 51426
    }

    private val permittedHostnames = mutableListOf<String>()
    private var activity: Activity? = null
    private var listener: Listener? = null
    private var customWebViewClient: WebViewClient? = null
    private var customWebChromeClient: WebChromeClient? = null
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null

    init {
        super.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val host = Uri.parse(url).host
                if (host != null && host != view.url?.let { Uri.parse(it).host } && host !in permittedHostnames) {
                    listener?.onExternalPageRequest(url)
                    return true
                }
                return customWebViewClient?.shouldOverrideUrlLoading(view, url) ?: false
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                listener?.onPageStarted(url, favicon)
                customWebViewClient?.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String) {
                listener?.onPageFinished(url)
                customWebViewClient?.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                listener?.onPageError(errorCode, description, failingUrl)
                customWebViewClient?.onReceivedError(view, errorCode, description, failingUrl)
            }
        })
        super.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
            ): Boolean {
                val activity = activity ?: return false
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback
                activity.startActivityForResult(Intent.createChooser(fileChooserParams.createIntent(), null), REQUEST_CODE_FILE_PICKER)
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
                customWebChromeClient?.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return customWebChromeClient?.onConsoleMessage(consoleMessage) ?: false
            }

            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
                return customWebChromeClient?.onJsAlert(view, url, message, result) ?: false
            }
        })
    }

    fun setListener(activity: Activity, listener: Listener) {
        this.activity = activity
        this.listener = listener
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener.onDownloadRequested(
                url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength, contentDisposition, userAgent
            )
        }
    }

    fun addPermittedHostname(hostname: String) {
        permittedHostnames.add(hostname)
    }

    fun setGeolocationEnabled(enabled: Boolean) {
        settings.setGeolocationEnabled(enabled)
    }

    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode =
            if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    override fun setWebViewClient(client: WebViewClient) {
        customWebViewClient = client
    }

    override fun setWebChromeClient(client: WebChromeClient?) {
        customWebChromeClient = client
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        val uri = if (resultCode == Activity.RESULT_OK) intent?.data else null
        fileUploadCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        fileUploadCallback = null
    }
}
