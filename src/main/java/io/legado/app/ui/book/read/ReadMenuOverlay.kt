/*
 * The read menu over the page: a top bar (book, chapter, source actions, refresh, overflow of menu
 * actions) and a bottom bar (chapter seek, previous and next chapter, four round buttons and the
 * catalogue, read aloud, style and settings). A tap outside the bars or Esc closes it.
 */
package io.legado.app.ui.book.read

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Slider
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.*
import androidx.compose.material.SliderDefaults
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.platform.BackLayerHandler
import io.legado.app.ui.compose.platform.rememberPainter
import io.legado.app.ui.compose.theme.AppTheme

/** Actions of the source button: log in, buy the chapter, edit or disable the source. */
enum class SourceAction(val title: String) { LOGIN("Log in"), CHAPTER_PAY("Buy chapter"), EDIT_SOURCE("Edit source"), DISABLE_SOURCE("Disable source") }

/** The overflow menu: its actions in order, with a tick on the [checked] ones. */
class TopMenuState(val actions: List<ReadMenuAction>, val checked: Set<ReadMenuAction>)

/** Menu colours: the reading style's when immersive, else the theme's. */
@Composable
fun rememberReadMenuPalette(immersive: Boolean, bgColor: Int, textColor: Int): ReadMenuPalette {
    /**
     * Theme colours are read outside remember and passed as a key. A theme switch therefore
     * rebuilds the palette, just as a change of the immersive flag or the style colours does.
     */
    val c = AppTheme.colors
    return remember(immersive, bgColor, textColor, c) {
        // In immersive mode the style background is passed for both surface slots and the text
        // colour is passed twice, the second time at 70% alpha. For example, an opaque black text
        // colour yields a secondary text of black at alpha 0.7.
        if (immersive) ReadMenuPalette(Color(bgColor), Color(textColor), Color(bgColor), Color(textColor).copy(alpha = 0.7f))
        else ReadMenuPalette(c.background, c.primaryText, c.background, c.secondaryText)
    }
}

/** Material icons for the menu's icon names; other names come from the drawables. */
private val menuIcons = mapOf(
    "ic_search" to Icons.Filled.Search, "ic_auto_page" to Icons.Filled.PlayCircleOutline,
    "ic_auto_page_stop" to Icons.Filled.StopCircle, "ic_find_replace" to Icons.Filled.FindReplace,
    "ic_brightness" to Icons.Filled.DarkMode, "ic_daytime" to Icons.Filled.LightMode, "ic_toc" to Icons.AutoMirrored.Filled.List,
    "ic_read_aloud" to Icons.Filled.RecordVoiceOver, "ic_interface_setting" to Icons.Filled.TextFields,
    "ic_settings" to Icons.Filled.Settings, "ic_arrow_back" to Icons.AutoMirrored.Filled.ArrowBack,
    "ic_more_vert" to Icons.Filled.MoreVert, "ic_refresh_black_24dp" to Icons.Filled.Refresh,
    "ic_arrow_right" to Icons.AutoMirrored.Filled.KeyboardArrowRight,
)

/**
 * Names found in menuIcons draw as vectors, and any other name goes to rememberPainter as a
 * drawable name. A new icon needs either a map entry here or a drawable of that name.
 */
@Composable
private fun MenuIcon(name: String, desc: String, tint: Color, modifier: Modifier = Modifier) {
    val vector = menuIcons[name]
    if (vector != null) Icon(vector, desc, modifier, tint) else Icon(rememberPainter(name), desc, modifier, tint)
}

/**
 * A round floating button of the bottom row. The padding comes before size, so 8dp of spacing sits
 * outside the 44dp circle and each button takes a 60dp slot. Modifiers passed in iconModifier are
 * applied before the fixed 22dp icon size.
 */
@Composable
fun ReadMenuFab(
    icon: String,
    desc: String,
    menuBg: Color,
    menuTextColor: Color,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(modifier.padding(8.dp).size(44.dp), CircleShape, menuBg, elevation = 4.dp) {
        // The click handler sits on the content inside the circular Surface, so taps register
        // within the circle rather than on the outer padding.
        Box(Modifier.clickable(onClick = onClick), contentAlignment = Alignment.Center) {
            MenuIcon(icon, desc, menuTextColor, iconModifier.size(22.dp))
        }
    }
}

/**
 * A labelled icon of the bottom row. Clip comes before combinedClickable so the press ripple stays
 * inside the small rounded shape. Padding comes after it, so the 6dp margin is part of the touch
 * area. With onLongClick null, only the plain click reacts.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun BottomMenuItem(icon: String, title: String, color: Color, modifier: Modifier = Modifier, onLongClick: (() -> Unit)? = null, onClick: () -> Unit) {
    Column(
        modifier.clip(AppTheme.DesignTokens.shapeSm).combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MenuIcon(icon, title, color, Modifier.size(22.dp))
        Text(title, color = color, fontSize = 12.sp)
    }
}

/**
 * Shows the menu from menuState.visibleState and reports back to it. The whole overlay fades while
 * the bars slide in from their edges, and the state learns when an animation has settled.
 */
@Composable
fun ReadMenuOverlay(menuState: ReadMenuState) {
    val s = menuState
    val visible = s.visibleState
    // Keyed on both isIdle and currentState, the effect runs again after each finished transition.
    // It calls onTransitionIdle only once the state is idle, so a hide reports false after the
    // fade-out ends, not when it starts.
    LaunchedEffect(visible.isIdle, visible.currentState) {
        if (visible.isIdle) s.onTransitionIdle(visible.currentState)
    }
    // Back is caught from the moment a show is requested (targetState), not only after the enter
    // animation. It is handled the same way as a tap outside the bars.
    BackLayerHandler(visible.targetState) { s.onBgClick() }
    val palette = rememberReadMenuPalette(s.immersive, s.bgColor, s.textColor)
    AnimatedVisibility(visible, enter = fadeIn(), exit = fadeOut()) {
        Box(Modifier.fillMaxSize()) {
            // This full-screen catcher is placed first, so the bars drawn over it keep their own
            // taps. A null indication means no ripple shows over the page.
            Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) { s.onBgClick() })
            // slideInVertically with -it starts the top bar one full bar height above its place,
            // off the top edge.
            TopBar(s, palette, Modifier.align(Alignment.TopCenter).animateEnterExit(slideInVertically { -it }, slideOutVertically { -it }))
            // A positive offset of the bar's own height brings the bottom bar in from below the
            // screen.
            BottomBar(s, palette, Modifier.align(Alignment.BottomCenter).animateEnterExit(slideInVertically { it }, slideOutVertically { it }))
        }
    }
}

@Composable
private fun TopBar(s: ReadMenuState, p: ReadMenuPalette, modifier: Modifier) {
    // Both dropdown flags live in this composition. They return to closed whenever the overlay
    // content leaves composition after hiding.
    var sourceMenu by remember { mutableStateOf(false) }
    var overflow by remember { mutableStateOf(false) }
    Surface(modifier.fillMaxWidth(), color = p.topSurface, elevation = 4.dp) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(s::supportFinishAfterTransition) { MenuIcon("ic_arrow_back", "Back", p.onSurface) }
            Column(Modifier.weight(1f).clickable(onClick = s::openBookInfoActivity)) {
                Text(s.title, color = p.onSurface, fontSize = 18.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The chapter name line needs both the chapter-name flag and the general title-bar
                // extras flag.
                if (s.chapterNameVisible && s.titleBarAdditionVisible) {
                    Text(s.chapterName, color = p.secondaryText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (s.chapterUrlVisible && s.titleBarAdditionVisible) {
                // The URL text also takes weight 1f, so when shown it splits the free width evenly
                // with the title column.
                Text(
                    s.chapterUrl, Modifier.weight(1f).clickable(onClick = s::onChapterViewClick).padding(8.dp),
                    p.secondaryText, 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // The Box anchors the DropdownMenu to the source button.
            if (s.sourceActionVisible) Box {
                TextButton({ sourceMenu = true }) { Text(s.sourceActionText.orEmpty(), color = p.onSurface) }
                DropdownMenu(sourceMenu, { sourceMenu = false }) {
                    // Entries keep enum order. Edit and disable are always offered, while log-in
                    // and buy-chapter depend on the two state checks, since && binds tighter than
                    // ||. With both checks false, the menu lists only Edit source and Disable
                    // source.
                    SourceAction.entries.filter {
                        it == SourceAction.EDIT_SOURCE || it == SourceAction.DISABLE_SOURCE ||
                            it == SourceAction.LOGIN && s.sourceLoginVisible() || it == SourceAction.CHAPTER_PAY && s.sourcePayVisible()
                    }.forEach { a ->
                        DropdownMenuItem({ sourceMenu = false; s.onSourceAction(a) }) { Text(a.title) }
                    }
                }
            }
            IconButton(s::onRefresh) { MenuIcon("ic_refresh_black_24dp", "Refresh", p.onSurface) }
            Box {
                // onOverflowOpened runs each time the menu is opened, before the recomposition
                // that reads the items from s.topMenu.
                IconButton({ overflow = true; s.onOverflowOpened() }) { MenuIcon("ic_more_vert", "More", p.onSurface) }
                DropdownMenu(overflow, { overflow = false }) {
                    s.topMenu.actions.forEach { a ->
                        DropdownMenuItem({ overflow = false; s.onTopMenuAction(a) }) {
                            // Checked actions get a tick prefix. The text comes from the label
                            // property at the end of this file.
                            Text((if (a in s.topMenu.checked) "✓ " else "") + a.label)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BottomBar(s: ReadMenuState, p: ReadMenuPalette, modifier: Modifier) {
    // The four round buttons sit in their own row above the Surface, so the page stays visible
    // between them.
    Column(modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            ReadMenuFab("ic_search", "Search", p.surface, p.onSurface, onClick = s::clickSearch)
            // The icon shows what a click will do: a stop icon while auto paging runs, otherwise
            // the start icon. The night mode button likewise shows the daytime icon while night
            // mode is on.
            ReadMenuFab(if (s.autoPage) "ic_auto_page_stop" else "ic_auto_page", "Auto page", p.surface, p.onSurface, onClick = s::clickAutoPage)
            ReadMenuFab("ic_find_replace", "Replace rules", p.surface, p.onSurface, onClick = s::clickReplaceRule)
            ReadMenuFab(if (s.isNightTheme) "ic_daytime" else "ic_brightness", "Night mode", p.surface, p.onSurface, onClick = s::clickNightTheme)
        }
        Surface(color = p.surface, elevation = 4.dp) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Previous and next stay in place but are disabled when the state's flags are
                    // false.
                    TextButton(s::clickPre, enabled = s.prevEnabled) { Text("Previous", color = p.onSurface) }
                    // The slider keeps a local value that leads during a drag. Keying remember on
                    // seekValue resets that value to the state's value whenever the state changes.
                    var seek by remember(s.seekValue) { mutableFloatStateOf(s.seekValue.toFloat()) }
                    Slider(
                        seek, { if (seek == s.seekValue.toFloat()) s.onSeekDragStart(); seek = it },
                        Modifier.weight(1f), valueRange = 0f..s.seekMax.coerceAtLeast(1).toFloat(),
                        onValueChangeFinished = { s.onSeekStop(seek.toInt()) },
                        colors = SliderDefaults.colors(thumbColor = AppTheme.colors.accent, activeTrackColor = AppTheme.colors.accent),
                    )
                    TextButton(s::clickNext, enabled = s.nextEnabled) { Text("Next", color = p.onSurface) }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    BottomMenuItem("ic_toc", "Contents", p.onSurface, onClick = s::clickCatalog)
                    // Read aloud is the only item that also reacts to a long press.
                    BottomMenuItem("ic_read_aloud", "Read aloud", p.onSurface, onLongClick = s::longClickReadAloud, onClick = s::clickReadAloud)
                    BottomMenuItem("ic_interface_setting", "Style", p.onSurface, onClick = s::clickFont)
                    BottomMenuItem("ic_settings", "Settings", p.onSurface, onClick = s::clickSetting)
                }
            }
        }
    }
}

/** The title of an overflow entry. */
val ReadMenuAction.label: String
    get() = when (this) {
        // Five actions have written titles. Every other entry goes to the else branch, which
        // lowercases the enum name, turns underscores into spaces and capitalises the first
        // letter, so a name shaped like FOO_BAR reads Foo bar.
        ReadMenuAction.REFRESH_DUR -> "Refresh this chapter"
        ReadMenuAction.REFRESH_AFTER -> "Refresh from this chapter on"
        ReadMenuAction.REFRESH_ALL -> "Refresh all chapters"
        ReadMenuAction.CHAPTER_CHANGE_SOURCE -> "Change this chapter's source"
        ReadMenuAction.TOC_REGEX -> "TXT contents rule"
        else -> name.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
    }
