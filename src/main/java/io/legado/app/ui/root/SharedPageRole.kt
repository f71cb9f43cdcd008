/*
 * A page takes one of two roles: Source or Destination.
 */
package io.legado.app.ui.root

internal enum class SharedPageRole { Source, Destination }
