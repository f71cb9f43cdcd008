/*
 * JavaScript for source rules through Rhino (interpreted, safe standard objects: scripts reach no
 * Java class except the objects bound into their scope), and the `java` helper object they call.
 */
package io.legado.app.model.analyzeRule

import io.legado.app.constant.AppLog
import io.legado.app.data.entities.SourceUiRequest
import io.legado.app.help.source.SourceVerificationHelpShared
import io.legado.app.ui.association.OpenUrlConfirmPayload
import io.legado.app.ui.association.showOpenUrlConfirm
import io.legado.app.utils.FlowBus
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import java.security.MessageDigest
import java.util.Base64

object RhinoJs {
    private val shared: ScriptableObject by lazy {
        enter().let { cx -> try { cx.initSafeStandardObjects(null, true) } finally { Context.exit() } }
    }

    /** Scripts see only these Java classes: the bound objects and what their methods return, no reflection. */
    private val scriptClasses = listOf("io.legado.app.", "com.fleeksoft.ksoup.", "org.w3c.dom.", "com.sun.org.apache.xerces.internal.dom.", "java.util.", "kotlin.collections.", "java.lang.String")
    private val factory = object : ContextFactory() {
        override fun makeContext(): Context = super.makeContext().apply {
            setClassShutter { name -> scriptClasses.any { name.startsWith(it) } }
        }
    }

    private fun enter() = factory.enterContext().apply {
        optimizationLevel = -1
        languageVersion = Context.VERSION_ES6
        wrapFactory.isJavaPrimitiveWrap = false
    }

    fun eval(js: String, bindings: Map<String, Any?>, lib: String? = null): Any? {
        val cx = enter()
        try {
            val scope = cx.newObject(shared)
            scope.prototype = shared
            scope.parentScope = null
            bindings.forEach { (k, v) -> ScriptableObject.putProperty(scope, k, toJs(v, cx, scope)) }
            if (!lib.isNullOrBlank()) cx.evaluateString(scope, lib, "jsLib", 1, null)
            return toKotlin(cx.evaluateString(scope, js, "rule", 1, null))
        } finally {
            Context.exit()
        }
    }

    /** JSON-like lists and maps become JS arrays and objects, so scripts can join, map and index them. */
    private fun toJs(v: Any?, cx: Context, scope: Scriptable): Any? = when (v) {
        is List<*> -> cx.newArray(scope, v.map { toJs(it, cx, scope) }.toTypedArray())
        is Map<*, *> -> cx.newObject(scope).also { o -> v.forEach { (k, x) -> ScriptableObject.putProperty(o, k.toString(), toJs(x, cx, scope)) } }
        else -> Context.javaToJS(v, scope)
    }

    private fun toKotlin(v: Any?): Any? = when (v) {
        null, is Undefined -> null
        is NativeJavaObject -> v.unwrap()
        is NativeArray -> v.map { toKotlin(it) }
        is NativeObject -> v.entries.associate { it.key.toString() to toKotlin(it.value) }
        is CharSequence -> v.toString()
        is Double -> if (v % 1.0 == 0.0 && !v.isInfinite()) v.toLong() else v
        else -> v
    }
}

/** The `java` object of a rule's script. */
class JsExtensions(private val rule: AnalyzeRule) {
    /** The body of a URL rule's response, fetched with the source's headers and cookies; null when it fails. */
    fun ajax(url: Any?): String? = runCatching {
        runBlocking { AnalyzeUrlCore(url.toString(), source = rule.source, ruleData = rule.book, baseUrl = rule.baseUrl).getStrResponseAwait().body }
    }.onFailure { AppLog.put("ajax $url: $it", it) }.getOrNull()

    /** Shows the captcha at [imageUrl] to the user (SourceUiEventBridgeHost) and waits for the typed code. */
    fun getVerificationCode(imageUrl: String): String {
        val source = rule.source ?: return ""
        return runBlocking {
            val code = async(start = CoroutineStart.UNDISPATCHED) { SourceVerificationHelpShared.awaitResult(source.key) }
            FlowBus.with<Any>("sourceUiRequest").emit(SourceUiRequest.VerificationCode(source, rule.absoluteUrl(imageUrl)))
            code.await().orEmpty()
        }
    }

    /** Asks the user (OpenUrlConfirmDialog) before [url] opens outside the program. */
    fun openUrl(url: String) = openUrl(url, null)
    fun openUrl(url: String, mimeType: String?) {
        val source = rule.source ?: return
        showOpenUrlConfirm(OpenUrlConfirmPayload(url, mimeType, source.tag, source.key, 0))
    }

    fun base64Encode(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
    fun base64Decode(s: String): String = String(Base64.getMimeDecoder().decode(s))
    fun md5Encode(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    fun put(key: String, value: Any?): String = rule.put(key, value?.toString().orEmpty())
    fun get(key: String): String = rule.get(key)
    fun getString(ruleStr: String): String = rule.getString(ruleStr)
    fun log(msg: Any?): Any? = msg.also { AppLog.put("${rule.source?.key}: $msg") }
}
