/*
 * Declares an empty interface that has no members to implement.
 */
package io.legado.app.ui.root

interface MediaService
