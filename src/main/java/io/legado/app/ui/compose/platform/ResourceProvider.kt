/*
 * Resolves drawable and string resources from a text key and falls back when no resource matches;
 * colors and launcher icons are declared here and supplied by each platform.
 */
package io.legado.app.ui.compose.platform

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Toc
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ClearAll
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.StopCircle
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.ic_material_help
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/** Material icons for the keys callers pass; the drawables of these names are placeholder shapes. */
private val materialIcons = mapOf(
    "ic_more_vert" to Icons.Filled.MoreVert, "ic_clear_all" to Icons.Filled.ClearAll, "ic_lock_outline" to Icons.Outlined.Lock,
    "ic_expand_less" to Icons.Filled.ExpandLess, "ic_check" to Icons.Filled.Check, "ic_outline_cloud_24" to Icons.Outlined.Cloud,
    "ic_toc" to Icons.AutoMirrored.Filled.Toc, "ic_menu" to Icons.Filled.Menu, "ic_auto_page_stop" to Icons.Filled.StopCircle,
    "ic_settings" to Icons.Filled.Settings,
)

/** 从资源系统获取图标 Painter；key 找不到对应资源时回退到 ic_material_help。 */
@Composable
fun rememberPainter(key: String): Painter {
    materialIcons[key]?.let { return rememberVectorPainter(it) }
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
