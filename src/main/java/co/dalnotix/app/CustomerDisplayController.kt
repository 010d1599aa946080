/*
 * Mirrors one optional page text onto a Presentation window on the first presentation-category
 * display, and shows a logo while no text is set. receive parses the page's JSON messages and
 * updates the text. render matches the shown Presentation to the current display and text. The
 * display listener re-runs render on every display change and then calls onChange. Nothing appears
 * outside resume and pause, because render only looks up a display while listening is true.
 */
package co.dalnotix.app

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.json.JSONObject

// The till's customer display: a Presentation on the first presentation display, showing the page's
// text in white on black, or the logo while the page has nothing to show.
class CustomerDisplayController(private val activity: Activity, private val onChange: () -> Unit) {

  private val displays = activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
  private var presentation: Presentation? = null
  /**
   * Null means the logo is shown instead of text.
   */
  private var text: String? = null
  /**
   * True only between resume and pause; render shows nothing while it is false.
   */
  private var listening = false

  private val listener = object : DisplayManager.DisplayListener {
    override fun onDisplayAdded(displayId: Int) { render(); onChange() }
    override fun onDisplayRemoved(displayId: Int) { render(); onChange() }
    override fun onDisplayChanged(displayId: Int) { render(); onChange() }
  }

  /**
   * Null when no presentation display exists.
   */
  private fun display() = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()

  // Answers {"type":"status"}, {"type":"show","text":...} and {"type":"clear"}; anything else gets null.
  fun receive(message: String): String? {
    // Unparseable input gets null, the same answer as an unknown type.
    val json = try { JSONObject(message) } catch (_: Exception) { return null }
    // For "show" with a missing or non-string "text", the code returns before assigning, so the
    // previous text stays on screen.
    when (json.optString("type")) {
      "status" -> {}
      "show" -> { text = json.opt("text") as? String ?: return null; render() }
      "clear" -> resetPage()
      else -> return null
    }
    // Every accepted type, "status" included, gets this reply, e.g. {"connected":true} while a
    // presentation display exists.
    return JSONObject().put("connected", display() != null).toString()
  }

  fun clear() = resetPage()

  fun resetPage() {
    text = null
    render()
  }

  fun resume() {
    listening = true
    displays.registerDisplayListener(listener, null)
    render()
    onChange()
  }

  fun pause() {
    listening = false
    displays.unregisterDisplayListener(listener)
    render()
  }

  fun destroy() = pause()

  private fun render() {
    val display = if (listening) display() else null
    // Comparing ids covers every case. With a presentation on display 2 and that display removed
    // (or listening turned off), null differs from 2, so it is dismissed and set to null. With the
    // same display, it is kept and only its content is replaced.
    if (presentation?.display?.displayId != display?.displayId) {
      presentation?.dismiss()
      presentation = display?.let { Presentation(activity, it).apply { show() } }
    }
    // The view is rebuilt on each render so that the new text or the logo appears.
    presentation?.run { setContentView(content(context)) }
  }

  /**
   * Chooses a TextView when text is set and the logo otherwise; both get a black background.
   */
  private fun content(context: Context): View = (text?.let { page ->
    TextView(context).apply {
      this.text = page
      textSize = 48f
      gravity = Gravity.CENTER
      setTextColor(context.getColor(R.color.white))
    }
  } ?: ImageView(context).apply { setImageResource(R.drawable.customer_display_logo) }).apply {
    setBackgroundColor(context.getColor(R.color.black))
  }
}
