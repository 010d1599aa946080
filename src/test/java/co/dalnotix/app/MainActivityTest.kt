/*
 * Robolectric tests drive the activity's WebView from outside. Page messages go through the
 * captured web message listener, navigation through the WebViewClient, file picking through the
 * chrome client, printing through the JavaScript interface, and the customer display through
 * ShadowDisplayManager. Three shadows replace the androidx.webkit and file-chooser calls that the
 * test WebView can't serve. JUnit builds a new instance per test, so each test gets a freshly
 * set-up activity. Helpers read results back: replies collects what the page would receive, told()
 * returns the last script run, and shown() returns the view on a showing Presentation.
 */
package co.dalnotix.app

import android.app.Activity
import android.app.Presentation
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.Display
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.*
import android.widget.*
import androidx.webkit.*
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.Feature::class, MainActivityTest.Listener::class, MainActivityTest.Picker::class],
  instrumentedPackages = ["androidx.webkit"])
class MainActivityTest {

  // Robolectric's WebView has no provider behind these three: the shadows stand in for it.
  @Implements(WebViewFeature::class)
  class Feature { companion object { @JvmStatic @Implementation fun isFeatureSupported(feature: String) = true } }

  /**
   * Records the listener so post can call it directly; each activity setup overwrites the static
   * field.
   */
  @Implements(WebViewCompat::class)
  class Listener {
    companion object {
      var page: WebViewCompat.WebMessageListener? = null
      @JvmStatic @Implementation
      fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) { page = listener }
    }
  }

  /**
   * Gives the picked Uri only for RESULT_OK with data, and null otherwise.
   */
  @Implements(WebChromeClient.FileChooserParams::class)
  class Picker {
    companion object {
      @JvmStatic @Implementation
      fun parseResult(code: Int, data: Intent?) = data?.data?.takeIf { code == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
  }

  /**
   * setup() takes the activity through create, start and resume.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val activity = controller.get()
  private fun content() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
  /**
   * Child 0 of the content frame is the WebView until the renderer test replaces it.
   */
  private val webView = content() as WebView
  private val client get() = shadowOf(webView).webViewClient
  private val replies = mutableListOf<String>()
  private val origin = "https://app.tillpoint.example"
  private val changeEvent = "window.dispatchEvent(new Event('hammond-customer-display-change'))"
  /**
   * Evaluating an empty script overwrites the last-evaluated record, so the next call only sees
   * scripts run after this one.
   */
  private fun told() = shadowOf(webView).lastEvaluatedJavascript.also { webView.evaluateJavascript("", null) }

  /**
   * Defaults to a main-frame message from the expected origin; each answer lands in replies.
   */
  private fun post(message: String, from: String = origin, mainFrame: Boolean = true) =
    Listener.page!!.onPostMessage(webView, WebMessageCompat(message), Uri.parse(from), mainFrame,
      object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += message }
        override fun postMessage(message: ByteArray) {}
      })

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()
  /**
   * The qualifier string sets the size of the external display; idle delivers the display-added
   * callback.
   */
  private fun addDisplay() = ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL).also { idle() }
  /**
   * Null when no Presentation is showing, e.g. after it was dismissed.
   */
  private fun shown() = (ShadowDialog.getLatestDialog() as Presentation?)?.takeIf { it.isShowing }?.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0)
  private fun shownText() = (shown() as TextView).text.toString()

  /**
   * Returns whether the client took over the navigation instead of letting the WebView load it.
   */
  private fun open(url: String) = client.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  })

  @Test fun startsFullScreenOnTheTillPointPage() {
    assertEquals(origin, shadowOf(webView).lastLoadedUrl)
    assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
    assertFalse(webView.settings.allowFileAccess)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    assertEquals("TillPoint", activity.title)
    assertNotNull(activity.getDrawable(R.drawable.customer_display_logo))
    activity.onBackPressed()
    assertFalse(activity.isFinishing)
  }

  @Test fun keepsTheTrustedOriginAndSendsOtherHttpsLinksOut() {
    addDisplay()
    post("""{"type":"show","text":"Total 3.50"}""")
    // False keeps the same-origin page in the WebView; the other https link is handed to an
    // ACTION_VIEW activity and the display falls back to the logo.
    assertFalse(open("$origin/sale/1"))
    assertTrue(open("https://pay.example/checkout"))
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    assertTrue(shown() is ImageView)
    // The intent scheme is overridden without starting any activity.
    assertTrue(open("intent://scan"))
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  @Test fun handsOnlyContentUrisBackToThePage() {
    val picked = mutableListOf<List<Uri>?>()
    val params = object : WebChromeClient.FileChooserParams() {
      override fun getMode() = MODE_OPEN
      override fun getAcceptTypes() = arrayOf("image/*")
      override fun isCaptureEnabled() = false
      override fun getTitle() = null
      override fun getFilenameHint() = null
      override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
    // The content Uri is passed through, while the file Uri is answered with an empty array rather
    // than null.
    for (uri in listOf("content://media/1", "file:///sdcard/1.png")) {
      shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { picked += it?.toList() }, params)
      val started = shadowOf(activity).nextStartedActivityForResult
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(uri)))
    }
    assertEquals(listOf(listOf(Uri.parse("content://media/1")), listOf()), picked)
  }

  @Test fun printsTheDecodedBytesToThePrinter() {
    val bridge = shadowOf(webView).getJavascriptInterface("HammondPrint") as MainActivity.HammondPrintBridge
    val receipt = byteArrayOf(0x1b, 0x40, 0x48, 0x0a, 0x1d, 0x56, 0x00)
    // Port 0 picks a free loopback port; once use closes the socket, connecting to that port
    // fails, giving the "ERR: " results.
    val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { printer ->
      assertEquals("OK", bridge.printBase64(Base64.getEncoder().encodeToString(receipt), "127.0.0.1", printer.localPort))
      assertArrayEquals(receipt, printer.accept().use { it.getInputStream().readBytes() })
      printer.localPort
    }
    assertTrue(bridge.printBase64("G0A=", "127.0.0.1", closed).startsWith("ERR: "))
    assertTrue(bridge.printBase64("not base64!", "127.0.0.1", closed).startsWith("ERR: "))
  }

  @Test fun showsThePageTextOnTheSecondScreenAndFollowsIt() {
    // Posted before any display exists, so its reply is {"connected":false}; told() then discards
    // earlier scripts.
    post("""{"type":"show","text":"Coffee 3.50\nTotal 3.50"}""")
    told()
    val id = addDisplay()
    assertEquals(changeEvent, told())
    assertEquals("Coffee 3.50\nTotal 3.50", shownText())
    post("""{"type":"clear"}""")
    // The two replies come from the show and the clear messages, in that order.
    assertEquals(listOf("""{"connected":false}""", """{"connected":true}"""), replies)
    assertTrue(shown() is ImageView)
    ShadowDisplayManager.removeDisplay(id)
    idle()
    assertEquals(changeEvent, told())
    // Removing the display dismisses the Presentation and fires the change event; a finished page
    // load fires it too.
    assertNull(shown())
    client.onPageFinished(webView, origin)
    assertEquals(changeEvent, told())
  }

  @Test fun hidesOnPauseAndShowsTheTextAgainOnResumeUntilAPageStarts() {
    addDisplay()
    post("""{"type":"show","text":"Tea 2.00"}""")
    // Pausing dismisses the window; resuming shows the kept text again until a page start resets
    // to the logo.
    controller.pause()
    assertNull(shown())
    controller.resume()
    assertEquals("Tea 2.00", shownText())
    client.onPageStarted(webView, origin, null)
    assertTrue(shown() is ImageView)
  }

  @Test fun answersNoMalformedOrForeignMessage() {
    addDisplay()
    post("""{"type":"show","text":"Tea 2.00"}""")
    replies.clear()
    // None of these gets a reply. The textless show leaves "Tea 2.00" shown, and the foreign
    // origin and subframe clears are ignored.
    listOf("not json", """{"type":"refund"}""", """{"type":"show"}""").forEach { post(it) }
    post("""{"type":"clear"}""", from = "https://evil.example")
    post("""{"type":"clear"}""", mainFrame = false)
    assertEquals(listOf<String>(), replies)
    assertEquals("Tea 2.00", shownText())
  }

  @Test fun offersToReopenWhenTheRendererDies() {
    // A crashed renderer swaps the WebView for a Button; clicking it recreates the activity, so
    // the controller holds a new instance.
    client.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    })
    val button = content() as Button
    assertEquals("TillPoint needs to reload. Tap to reopen.", button.text)
    button.performClick()
    idle()
    assertNotSame(activity, controller.get())
  }
}
