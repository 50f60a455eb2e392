/*
 * Watches WebView navigation for MsAuth.REDIRECT_URI and turns the first hit into one of onCode,
 * onCancel or onError. shouldOverrideUrlLoading and onPageStarted both go through intercept, whose
 * done flag stops a second report; other page loads drive loadingState.
 */
package gg.torvidor.client

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class MicrosoftWebViewClient(
    private val req: MsAuth.AuthRequest,
    private val onError: (String) -> Unit,
    private val onCode: (String) -> Unit,
    private val onCancel: () -> Unit,
    private val loadingState: MutableState<Boolean>,
) : WebViewClient() {
    var done = false

    // Catches the sign-in redirect and reports its result only once.
    fun intercept(url: String?): Boolean {
        if (url?.startsWith(MsAuth.REDIRECT_URI) != true) return false
        if (done) return true
        done = true
        val uri = Uri.parse(url)
        val code = uri.getQueryParameter("code")
        when {
            // State is checked before the code, so a mismatched response is rejected even when it
            // carries a code.
            uri.getQueryParameter("state") != req.state -> onError("Sign-in response did not match. Try again.")
            code != null -> onCode(code)
            // Only access_denied counts as cancelling; other errors show error_description when
            // present.
            uri.getQueryParameter("error") == "access_denied" -> onCancel()
            else -> onError(uri.getQueryParameter("error_description") ?: "Microsoft sign-in failed")
        }
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        intercept(request.url.toString())

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        // A redirect caught here is stopped, leaving loadingState unchanged.
        if (intercept(url))
            view.stopLoading()
        else
            loadingState.value = true
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loadingState.value = false
    }
}
