/*
 * Runs a full-screen kiosk WebView on one HTTPS origin and connects that page to native printing,
 * the file picker and a customer display controller. Main-frame navigation away from the origin is
 * blocked, and https links are handed to other apps. Page start, error and renderer-loss events
 * reset the display controller, and page finish tells the page the display changed. Display
 * messages come in through a web message listener and replies go back on the same channel.
 * Lifecycle callbacks forward pause, resume and destroy to the controller.
 */
package co.dalnotix.app

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

  private lateinit var webView: WebView
  private var fileCallback: ValueCallback<Array<Uri>>? = null

  private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
    // Only content URIs reach the page; a cancelled picker makes parseResult return null, so the
    // page gets null. Clearing the callback afterwards stops a later chooser from answering it
    // twice.
    fileCallback?.onReceiveValue(uris?.filter { it.scheme == "content" }?.toTypedArray())
    fileCallback = null
  }

  // Exposed to the page as "HammondPrint": sends raw bytes to a network printer over TCP.
  inner class HammondPrintBridge {
    @JavascriptInterface
    fun printBase64(rawB64: String, host: String, port: Int): String {
      return try {
        val data = Base64.getDecoder().decode(rawB64)
        // The worker writes this before countDown, and the caller reads it after await, which
        // orders the write before the read.
        var error: String? = null
        val latch = CountDownLatch(1)
        Thread {
          try {
            Socket().use { socket ->
              socket.connect(InetSocketAddress(host, port), 3000)
              socket.soTimeout = 3000
              socket.getOutputStream().apply { write(data); flush() }
            }
          } catch (e: Exception) {
            error = e.message ?: e.toString()
          } finally {
            latch.countDown()
          }
        }.start()
        // The 5 second wait covers the 3 second connect limit plus the write. On timeout the
        // worker keeps running, but its result is no longer read.
        if (!latch.await(5, TimeUnit.SECONDS)) {
          "ERR: Print timeout"
        } else {
          val e = error
          if (e != null) "ERR: $e" else "OK"
        }
      } catch (e: Exception) {
        "ERR: ${e.message ?: e}"
      }
    }
  }

  private lateinit var customerDisplay: CustomerDisplayController

  fun signalDisplayChanged() {
    // The display controller is created before the WebView, so its callback can fire early; this
    // check prevents an uninitialized-property error.
    if (::webView.isInitialized) {
      webView.evaluateJavascript("window.dispatchEvent(new Event('hammond-customer-display-change'))", null)
    }
  }

  // Only the app's own HTTPS origin on the default port is trusted.
  private fun trusted(uri: Uri): Boolean {
    val origin = Uri.parse("https://app.tillpoint.example")
    return uri.scheme == "https" &&
      uri.host == origin.host &&
      (uri.port == -1 || uri.port == 443)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    customerDisplay = CustomerDisplayController(this) { signalDisplayChanged() }
    WebView.setWebContentsDebuggingEnabled(false)
    webView = WebView(this)
    setContentView(webView)

    @Suppress("DEPRECATION")
    webView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    webView.settings.apply {
      javaScriptEnabled = true
      domStorageEnabled = true
      mediaPlaybackRequiresUserGesture = false
      allowFileAccess = false
    }

    webView.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe loads and trusted main-frame loads return false, so the WebView loads them
        // itself.
        if (!request.isForMainFrame || trusted(request.url)) return false
        // Other schemes such as tel: are dropped, and a missing handler app is ignored.
        customerDisplay.clear(); if (request.url.scheme == "https") try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) } catch (_: Exception) {}
        return true
      }
      override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) { customerDisplay.resetPage() }
      override fun onPageFinished(view: WebView, url: String?) { signalDisplayChanged() }
      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) customerDisplay.resetPage()
      }
      // The crashed WebView cannot be reused, so a button replaces it and recreate() runs onCreate
      // again. Returning true keeps the app process alive.
      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        customerDisplay.resetPage(); view.destroy()
        setContentView(Button(this@MainActivity).apply {
          text = "TillPoint needs to reload. Tap to reopen."
          setOnClickListener { recreate() }
        })
        return true
      }
    }
    webView.webChromeClient = object : WebChromeClient() {
      override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>,
                                     params: FileChooserParams): Boolean {
        // Any earlier chooser still waiting gets null first, so each callback is answered once.
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        try {
          filePicker.launch(params.createIntent())
        } catch (_: Exception) {
          fileCallback?.onReceiveValue(null)
          fileCallback = null
        }
        return true
      }
    }
    // Without this feature the page gets no HammondCustomerDisplay object. Each message is also
    // checked against main frame, trusted() and string type.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      WebViewCompat.addWebMessageListener(
        webView,
        "HammondCustomerDisplay",
        setOf("https://app.tillpoint.example")
      ) { _, message, origin, isMainFrame, replyProxy ->
        if (!isMainFrame || !trusted(origin) || message.type != WebMessageCompat.TYPE_STRING) return@addWebMessageListener
        message.data?.let {
          customerDisplay.receive(it)?.let { response -> replyProxy.postMessage(response) }
        }
      }
    }
    webView.addJavascriptInterface(HammondPrintBridge(), "HammondPrint")
    webView.loadUrl("https://app.tillpoint.example")
  }

  override fun onResume() {
    super.onResume()
    if (::customerDisplay.isInitialized) customerDisplay.resume()
  }
  override fun onPause() {
    // The controller pauses before super.onPause; on resume it restarts after super.onResume.
    if (::customerDisplay.isInitialized) customerDisplay.pause()
    super.onPause()
  }
  override fun onDestroy() {
    // A chooser still open at destroy is answered with null.
    fileCallback?.onReceiveValue(null); fileCallback = null
    if (::customerDisplay.isInitialized) customerDisplay.destroy()
    if (::webView.isInitialized) webView.destroy()
    super.onDestroy()
  }
  /**
   * Back presses are swallowed, so the kiosk page cannot be left this way.
   */
  override fun onBackPressed() = Unit
}
