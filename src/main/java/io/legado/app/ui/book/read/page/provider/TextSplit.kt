/*
 * Holds a list of word strings alongside a list of float widths.
 */
package io.legado.app.ui.book.read.page.provider

class TextSplit(val words: ArrayList<String>, val widths: ArrayList<Float>)
