/*
 * Always throws NoStackTraceException, so callers never get a normal return.
 */
package io.legado.app.ui.book.read

import io.legado.app.exception.NoStackTraceException

fun autoChangeSourceEmpty() {
    throw NoStackTraceException("没有合适书源")
}
