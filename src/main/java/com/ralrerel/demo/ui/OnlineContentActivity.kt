/*
 * Shows web pages from allowed hosts in a WebView under a toolbar with back, title and refresh, or
 * sends article play links to a native reader instead. onCreate first checks the start URL against
 * OnlineContentHostPolicy and finishes if it fails. It then finishes after opening the reader if
 * the URL is a playable article; only otherwise does it build the views and load the page. In-page
 * navigation goes through the same checks: article links open the reader, allowed hosts stay in
 * the WebView, and anything else goes to an external ACTION_VIEW intent.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView

class OnlineContentActivity : Activity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = 0xffffffff.toInt()
        window.navigationBarColor = 0xffffffff.toInt()
        // A missing extra becomes an empty string, which parses to a null scheme and host, so the
        // policy rejects it and the activity finishes at once.
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        if (!OnlineContentHostPolicy.isAllowed(Uri.parse(url).scheme, Uri.parse(url).host)) {
            finish()
            return
        }
        // When the start URL is itself an article link, the activity finishes before any WebView
        // exists, which is why onDestroy and navigateBack check that webView is initialized.
        if (openOfficialReaderIfPlayable(Uri.parse(url), intent.getStringExtra(EXTRA_TITLE).orEmpty())) {
            finish()
            return
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        val toolbar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), 0, dp(12), 0)
            setBackgroundColor(0xffffffff.toInt())
        }
        toolbar.addView(TextView(this).apply {
            text = "\u2039"
            textSize = 34f
            setTextColor(0xff222623.toInt())
            gravity = Gravity.CENTER
            setOnClickListener { navigateBack() }
        }, LinearLayout.LayoutParams(dp(48), dp(56)))
        toolbar.addView(TextView(this).apply {
            // A missing or blank title falls back to a fixed built-in label.
            text = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "\u5728\u7ebf\u5185\u5bb9" }
            textSize = 17f
            setTextColor(0xff222623.toInt())
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
        }, LinearLayout.LayoutParams(0, dp(56), 1f))
        toolbar.addView(TextView(this).apply {
            text = "\u5237\u65b0"
            textSize = 13f
            setTextColor(0xff536dfe.toInt())
            gravity = Gravity.CENTER
            // webView is assigned further down in onCreate, but this listener runs only on a
            // click, after it is set.
            setOnClickListener { webView.reload() }
        }, LinearLayout.LayoutParams(dp(54), dp(56)))
        root.addView(toolbar)

        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            // An https page cannot pull in plain http subresources.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            settings.userAgentString = settings.userAgentString + " RalreRelAlignmentDemo/0.2"
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    val destination = request.url
                    // Only top-level navigations are diverted to the reader; the title comes from
                    // the link's own title query parameter, or is empty if that is absent.
                    if (request.isForMainFrame &&
                        openOfficialReaderIfPlayable(
                            destination,
                            destination.getQueryParameter("title").orEmpty()
                        )
                    ) {
                        return true
                    }
                    // Returning false lets the WebView load allowed https pages itself.
                    if (OnlineContentHostPolicy.isAllowed(destination.scheme, destination.host)) return false
                    // runCatching swallows the failure when no app can handle the intent;
                    // returning true stops the WebView from loading the link in either case.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, destination)) }
                    return true
                }
            }
            loadUrl(url)
        }
        // A width of -1 is MATCH_PARENT, and height 0 with weight 1 gives the WebView all the
        // space under the toolbar.
        root.addView(webView, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
    }

    override fun onDestroy() {
        // onCreate may finish before the WebView is created
        if (this::webView.isInitialized) {
            webView.stopLoading()
            webView.destroy()
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        navigateBack()
    }

    private fun navigateBack() {
        // Walks the page history first and finishes only when there is nothing left to go back to.
        if (this::webView.isInitialized && webView.canGoBack()) webView.goBack()
        else finish()
    }

    /**
     * Returns true only when the path is /webting/desktopplay (case ignored) and id is exactly 36
     * characters drawn from hex digits and hyphens; then it starts TingReaderIntensiveActivity
     * with that id and the title. A 35-character id, or a different path, returns false and leaves
     * the caller to handle the link.
     */
    private fun openOfficialReaderIfPlayable(uri: Uri, title: String): Boolean {
        if (!uri.path.orEmpty().equals("/webting/desktopplay", ignoreCase = true)) return false
        val articleId = uri.getQueryParameter("id").orEmpty()
        if (!Regex("[0-9a-fA-F-]{36}").matches(articleId)) return false
        startActivity(
            Intent(this, TingReaderIntensiveActivity::class.java)
                .putExtra("article_id", articleId)
                .putExtra("article_title", title)
        )
        return true
    }

    /**
     * Converts dp to pixels and truncates, so dp(12) at density 2.0 gives 24 and dp(12) at 1.5
     * gives 18.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_URL = "url"
    }
}
