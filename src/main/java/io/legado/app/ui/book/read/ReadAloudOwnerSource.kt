package io.legado.app.ui.book.read

/** The read-aloud owner port under the name the owner flows use. */
typealias ReadAloudOwnerSource = io.legado.app.model.ActiveReadAloudOwner
