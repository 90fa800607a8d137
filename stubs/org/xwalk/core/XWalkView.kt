// Stand-in for Crosswalk (org.xwalk.core), a web renderer that is not served: the calls the app
// makes are handed on to the platform's WebView.
package org.xwalk.core

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.webkit.WebViewClient

typealias JavascriptInterface = android.webkit.JavascriptInterface

open class XWalkView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    val navigationHistory = XWalkNavigationHistory(this)

    fun reload(mode: Int) = reload()

    fun setResourceClient(client: XWalkResourceClient) {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) = client.onLoadFinished(this@XWalkView, url)
        }
    }

    fun setUIClient(client: XWalkUIClient) {}
}

open class XWalkResourceClient(view: XWalkView) {
    open fun onLoadFinished(view: XWalkView?, url: String?) {}
}

open class XWalkUIClient(view: XWalkView)

class XWalkNavigationHistory(private val view: XWalkView) {
    enum class Direction { BACKWARD }

    fun canGoBack() = view.canGoBack()

    fun navigate(direction: Direction, steps: Int) = view.goBackOrForward(-steps)
}
