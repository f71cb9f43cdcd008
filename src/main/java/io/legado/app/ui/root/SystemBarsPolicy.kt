/*
 * Enumerates how a page shows or hides its status and navigation bars.
 */
package io.legado.app.ui.root

enum class SystemBarsPolicy { Default, Hidden, Visible, Immersive, HiddenStatusBar, HiddenNavigationBar }
