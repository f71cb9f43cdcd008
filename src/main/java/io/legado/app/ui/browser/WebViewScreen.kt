/*
 * The in-program browser. A page engine is a renderer this desktop build lacks, so a plain
 * stand-in shows the page: its title, text, images, links and simple forms (fetched with the shared
 * HTTP client and its cookies, the HTML read with ksoup). For a source's login or verification the
 * page is saved under the source key when the user is done, and waiters are released on close.
 */
package io.legado.app.ui.browser

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.fleeksoft.ksoup.Ksoup
import com.fleeksoft.ksoup.nodes.Element
import com.fleeksoft.ksoup.nodes.Node
import com.fleeksoft.ksoup.nodes.TextNode
import io.legado.app.help.coroutine.ioDispatcher
import io.legado.app.help.http.OkHttpClientProviders
import io.legado.app.help.http.newCallResponseBody
import io.legado.app.ui.compose.component.AppTextButton
import io.legado.app.ui.compose.component.AppTitleBar
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.ui.root.AppRoute
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.decodeImageBitmap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl

/** What the stand-in draws of a page. */
internal sealed interface PageBlock {
    data class Text(val text: String) : PageBlock
    data class Link(val text: String, val url: String) : PageBlock
    data class Img(val url: String) : PageBlock
    /**
     * inputs pairs each field name with its starting value; action is already an absolute URL.
     */
    data class Form(val action: String, val post: Boolean, val inputs: List<Pair<String, String>>, val button: String) : PageBlock
}

/**
 * The raw HTML is kept beside the blocks so it can be saved as a verification result.
 */
internal class LoadedPage(val url: String, val title: String, val html: String, val blocks: List<PageBlock>)

/** The route's page as given (its inline HTML, else its URL with its headers). */
internal suspend fun prepareWebViewData(spec: AppRoute.WebView): WebViewLoadState = WebViewLoadState(spec.url, spec.headerMap, spec.html)

/**
 * Inline HTML is used as given; otherwise the URL is fetched with the route's headers, as a POST
 * carrying the form body when a form is passed, else as a GET.
 */
internal suspend fun loadPage(state: WebViewLoadState, form: Map<String, String>? = null): LoadedPage = withContext(ioDispatcher) {
    val html = state.html ?: OkHttpClientProviders.get().okHttpClient.newCallResponseBody {
        url(state.url)
        state.headerMap.forEach { (k, v) -> header(k, v) }
        form?.let { post(FormBody.Builder().apply { it.forEach { (k, v) -> add(k, v) } }.build()) }
    }.use { it.string() }
    /**
     * The page URL is the base, so absUrl turns relative links, images and form actions into full
     * URLs.
     */
    val doc = Ksoup.parse(html, state.url)
    val blocks = ArrayList<PageBlock>()
    val sb = StringBuilder()
    /**
     * Each trimmed, non-empty buffered line becomes its own text block: "  a\n\n b " gives "a" and
     * "b".
     */
    fun flush() {
        sb.lines().map { it.trim() }.filter { it.isNotEmpty() }.forEach { blocks += PageBlock.Text(it) }
        sb.clear()
    }
    fun walk(n: Node) {
        // Text is only buffered here; flush turns it into blocks.
        if (n is TextNode) return run { sb.append(n.text()) }
        if (n !is Element) return
        // Scripts, styles and head are skipped with all their children. A link with href becomes
        // one block of its text, or its URL when the text is blank, and its children are not
        // walked; without href it is walked like other content.
        when (n.normalName()) {
            "script", "style", "head" -> Unit
            "a" -> if (n.hasAttr("href")) { flush(); blocks += PageBlock.Link(n.text().ifBlank { n.absUrl("href") }, n.absUrl("href")) } else n.childNodes().forEach(::walk)
            "img" -> { flush(); blocks += PageBlock.Img(n.absUrl("src")) }
            "form" -> {
                // Text before the form is flushed first, and the form's own contents are walked
                // and flushed before the Form block, so they appear above its fields.
                flush()
                n.childNodes().forEach(::walk)
                flush()
                // Named inputs and textareas become fields, except submit inputs; a textarea's
                // start value is its text and an input's is its value attribute.
                val inputs = n.select("input[name], textarea[name]").filter { it.attr("type") != "submit" }.map { it.attr("name") to if (it.normalName() == "textarea") it.text() else it.attr("value") }
                // The button label is the first button's or submit input's text, else its value,
                // else "Submit".
                val button = n.select("button, input[type=submit]").firstOrNull()?.let { it.text().ifBlank { it.attr("value") } }.orEmpty().ifBlank { "Submit" }
                // A blank action posts back to the page URL; any method other than post, in any
                // case, is sent as a GET.
                blocks += PageBlock.Form(n.absUrl("action").ifBlank { state.url }, n.attr("method").equals("post", true), inputs, button)
            }
            else -> {
                // Block elements and br are wrapped in newlines, so flush splits them into
                // separate lines while inline elements run on with their neighbours.
                val br = n.isBlock() || n.normalName() == "br"
                if (br) sb.append('\n')
                n.childNodes().forEach(::walk)
                if (br) sb.append('\n')
            }
        }
    }
    doc.body()?.let(::walk)
    flush()
    LoadedPage(state.url, doc.title(), html, blocks)
}

/** The stand-in's page history as a [WebViewHost]; it runs no scripts. */
internal class StandInWebViewHost(private val onLoad: (WebViewLoadState, Map<String, String>?) -> Unit) : WebViewHost {
    /**
     * The last entry is the page shown now.
     */
    val history = mutableStateListOf<WebViewLoadState>()
    override val url get() = history.lastOrNull()?.url
    /**
     * No script runs; every script reports "null".
     */
    override fun evaluateJavascript(script: String, onResult: (String) -> Unit) = onResult("null")
    override fun canGoBack() = history.size > 1
    /**
     * The current entry is dropped and the previous one loads again without form data, so a page
     * reached by posting a form is fetched again without it.
     */
    override fun goBack() {
        history.removeAt(history.lastIndex)
        onLoad(history.last(), null)
    }
    /**
     * With an empty history a reload does nothing.
     */
    override fun reload() = history.lastOrNull()?.let { onLoad(it, null) } ?: Unit

    /**
     * Form data goes with this first load only; the history keeps just the state.
     */
    fun open(state: WebViewLoadState, form: Map<String, String>? = null) {
        history += state
        onLoad(state, form)
    }
}

@Composable
fun WebViewScreen(
    route: AppRoute.WebView,
    onNavigateUp: () -> Unit,
    isFullScreen: Boolean,
    onToggleFullScreen: () -> Unit,
    onSystemBack: @Composable (onBack: () -> Unit) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    var page by remember { mutableStateOf<LoadedPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    val host = remember {
        // Each load takes a new number, and a result whose number is not the latest is dropped:
        // open A, then click B before A ends, and A's late result is ignored.
        var loads = 0
        StandInWebViewHost { state, form ->
            loading = true
            val gen = ++loads
            scope.launch {
                val result = runCatching { loadPage(state, form) }
                if (gen != loads) return@launch
                // On failure the last good page stays on screen under the error.
                result.onSuccess { page = it; error = null }.onFailure { error = it.message ?: it.toString() }
                loading = false
            }
        }
    }
    // Loads again only when the route changes, not on every recomposition.
    LaunchedEffect(route) { host.open(loadWebViewState(route)) }
    DisposableEffect(route) { SourceVerificationDisposable(route) }
    val close: () -> Unit = { scope.launch { closeWebView(onNavigateUp) } }
    onSystemBack { if (host.canGoBack()) host.goBack() else close() }
    Column(modifier.fillMaxSize()) {
        // The title is the page's title, else the source name, else the URL.
        if (!isFullScreen) AppTitleBar(page?.title?.ifBlank { null } ?: route.sourceName ?: route.url, close) {
            // Only a route with a sourceKey shows Done, which saves the current page's HTML, null
            // before any page has loaded.
            if (route.sourceKey.isNotEmpty()) IconButton({ scope.launch { saveVerificationResult(route, page?.html, close) } }) {
                Icon(Icons.Filled.Check, "Done", tint = AppTheme.colors.primaryText)
            }
            IconButton(host::reload) { Icon(Icons.Filled.Refresh, "Reload", tint = AppTheme.colors.primaryText) }
            // Does nothing until a page has been opened.
            IconButton({ host.url?.let { PlatformCapabilityProviders.get().openExternalUrl(it) } }) {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, "Open in browser", tint = AppTheme.colors.primaryText)
            }
            IconButton(onToggleFullScreen) { Icon(Icons.Filled.Fullscreen, "Full screen", tint = AppTheme.colors.primaryText) }
        }
        if (loading) LinearProgressIndicator(Modifier.padding(horizontal = 0.dp).heightIn(max = 2.dp), color = AppTheme.colors.accent)
        error?.let { Text("Could not load the page: $it", Modifier.padding(AppTheme.DesignTokens.spacingLg), AppTheme.colors.primaryText) }
        // Keyed on the load, so a reload fetches images (a new captcha) and empties forms again.
        key(page) {
            // In full screen, tapping the page leaves full screen.
            LazyColumn(Modifier.padding(horizontal = AppTheme.DesignTokens.spacingLg).clickable(enabled = isFullScreen, onClick = onToggleFullScreen)) {
                items(page?.blocks.orEmpty()) { b -> PageBlockView(b, page?.url.orEmpty(), host) }
            }
        }
    }
}

@Composable
private fun PageBlockView(block: PageBlock, pageUrl: String, host: StandInWebViewHost) {
    val c = AppTheme.colors
    val pad = Modifier.padding(vertical = AppTheme.DesignTokens.spacingXs)
    when (block) {
        is PageBlock.Text -> Text(block.text, pad, c.primaryText)
        is PageBlock.Link -> Text(block.text, pad.clickable { host.open(WebViewLoadState(block.url, emptyMap(), null)) }, c.accent,
            textDecoration = TextDecoration.Underline)
        is PageBlock.Img -> {
            // Fetched again when the URL changes, with the page as Referer; a failed fetch or
            // decode leaves no image.
            val img by produceState<ImageBitmap?>(null, block.url) {
                value = runCatching {
                    withContext(ioDispatcher) {
                        decodeImageBitmap(OkHttpClientProviders.get().okHttpClient.newCallResponseBody { url(block.url); header("Referer", pageUrl) }.use { it.bytes() })
                    }
                }.getOrNull()
            }
            img?.let { Image(it, null, pad) }
        }
        is PageBlock.Form -> {
            // Starting values come from the page and are kept per block; fields that share a name
            // share one value.
            val values = remember(block) { mutableStateMapOf(*block.inputs.toTypedArray()) }
            Column(pad) {
                block.inputs.forEach { (name, _) -> AppUnderlineTextField(values[name].orEmpty(), { values[name] = it }, label = name, singleLine = true) }
                Row {
                    AppTextButton(block.button) {
                        // A POST sends the values as a form body; a GET appends them to the action
                        // as query parameters.
                        if (block.post) host.open(WebViewLoadState(block.action, emptyMap(), null), values.toMap())
                        else host.open(WebViewLoadState(block.action.toHttpUrl().newBuilder().apply { values.forEach { (k, v) -> addQueryParameter(k, v) } }.build().toString(), emptyMap(), null))
                    }
                }
            }
        }
    }
}
