package io.legado.app.exception

/** An expected failure whose message is all the user needs; no stack trace is filled in. */
class NoStackTraceException(msg: String) : Exception(msg) {
    override fun fillInStackTrace(): Throwable = this
}
