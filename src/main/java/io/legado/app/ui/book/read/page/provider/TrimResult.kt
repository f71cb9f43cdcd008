/*
 * Holds a list of widths plus optional draw offsets, which may be null.
 */
package io.legado.app.ui.book.read.page.provider

class TrimResult(val widths: List<Float>, val drawOffsets: List<Float>?)
