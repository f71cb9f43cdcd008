package io.legado.app.ui.root

interface PermissionService
