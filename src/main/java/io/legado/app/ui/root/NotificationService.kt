/*
 * Declares an empty interface with no members, used purely as a type.
 */
package io.legado.app.ui.root

interface NotificationService
