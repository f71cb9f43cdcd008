package io.legado.app.ui.association
