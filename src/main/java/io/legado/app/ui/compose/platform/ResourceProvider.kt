/*
 * Resolves drawable and string resources from a text key and falls back when no resource matches;
 * colors and launcher icons are declared here and supplied by each platform.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.ic_material_help
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** 从资源系统获取图标 Painter；key 找不到对应资源时回退到 ic_material_help。 */
@Composable
fun rememberPainter(key: String): Painter {
    // An unknown key still yields the help icon, so callers always get a painter.
    val resource = findDrawableResource(key) ?: Res.drawable.ic_material_help
    return painterResource(resource)
}

/**
 * 从资源系统获取字符串。
 *
 * key 找不到对应资源时返回 key 本身（不抛异常）。
 */
@Composable
fun rememberString(key: String, vararg formatArgs: Any): String {
    // Returning the raw key keeps text on screen instead of failing.
    val resource = findStringResource(key) ?: return key
    // Without formatArgs the plain overload is used.
    return if (formatArgs.isEmpty()) {
        stringResource(resource)
    } else {
        stringResource(resource, *formatArgs)
    }
}
