package io.legado.app.utils

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** The shared JSON codec: tolerant on input, writes defaults and leaves out nulls. */
val KS_JSON: Json = Json {
    isLenient = true
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
    coerceInputValues = true
}

inline fun <reified T> T.toJson(): String = KS_JSON.encodeToString(this)

/** True when the text is a JSON object or array. */
fun String?.isJson(): Boolean {
    val s = this?.trim() ?: return false
    val shaped = s.startsWith("{") && s.endsWith("}") || s.startsWith("[") && s.endsWith("]")
    return shaped && runCatching { Json.parseToJsonElement(s) }.isSuccess
}
