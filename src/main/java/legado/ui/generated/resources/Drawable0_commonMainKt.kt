/*
 * Declares a fixed catalog of 100 vector drawable icons for this module, each one a
 * DrawableResource that pairs a "drawable:" id with one XML file under
 * composeResources/legado.ui.generated.resources/drawable. Every icon has the same three parts: a
 * private lazy holder that builds the resource on first read, an internal extension property on
 * Res.drawable that returns the holder's value, and one line in
 * _collectCommonMainDrawable0Resources that registers it in a caller's map under its bare name.
 * Nothing here reads file contents; the path is only stored for the resources library to resolve
 * later. Adding or renaming an icon means changing all three parts with matching names.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package legado.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Kotlin's lazy with no mode argument is synchronized, so this block runs at most once even if two
 * threads read ic_add at the same moment, and every later read returns that same DrawableResource
 * object. Until the first read nothing is allocated, so an icon that is never read costs only this
 * holder.
 */
private val resource_ic_add = lazy {
  // The first argument is the resource id: "drawable:" plus the file name without its extension,
  // here "drawable:ic_add". The collector below registers this resource under the shorter key
  // "ic_add", so the id and the key differ only by that prefix.
  DrawableResource("drawable:ic_add",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_add.xml", -1, -1)))
}

/**
 * An extension property with only a getter has no backing field, so each read forwards to the
 * holder's value and the resource is built on the first read. Internal visibility keeps the
 * accessor inside this module, and because the holder is private it can only be reached through
 * this property.
 */
internal val Res.drawable.ic_add: DrawableResource
  get() = resource_ic_add.value

/**
 * Every holder repeats the ic_add shape. For ic_arrow_back, the holder suffix, the id after
 * "drawable:", the XML file name and the collector key must all read ic_arrow_back. Renaming only
 * one of them leaves the property pointing at an id or file that no longer matches the others.
 */
private val resource_ic_arrow_back = lazy {
  DrawableResource("drawable:ic_arrow_back",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_arrow_back.xml", -1, -1)))
}

internal val Res.drawable.ic_arrow_back: DrawableResource
  get() = resource_ic_arrow_back.value

/**
 * ic_arrow_down and ic_arrow_drop_down are unrelated entries with their own files. Nothing in this
 * file derives one from the other, so editing one icon's XML never changes the other.
 */
private val resource_ic_arrow_down = lazy {
  DrawableResource("drawable:ic_arrow_down",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_arrow_down.xml", -1, -1)))
}

internal val Res.drawable.ic_arrow_down: DrawableResource
  get() = resource_ic_arrow_down.value

/**
 * The drop_down and drop_up holders are separate lazy instances, so reading one never builds the
 * other. Each carries its own id and its own path.
 */
private val resource_ic_arrow_drop_down = lazy {
  DrawableResource("drawable:ic_arrow_drop_down",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_arrow_drop_down.xml", -1, -1)))
}

internal val Res.drawable.ic_arrow_drop_down: DrawableResource
  get() = resource_ic_arrow_drop_down.value

private val resource_ic_arrow_drop_up = lazy {
  DrawableResource("drawable:ic_arrow_drop_up",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_arrow_drop_up.xml", -1, -1)))
}

internal val Res.drawable.ic_arrow_drop_up: DrawableResource
  get() = resource_ic_arrow_drop_up.value

/**
 * Entries are laid out in ascending character order of their names, and the collector lists them
 * in the same order. The order has no effect on the result, because every key is different.
 * Keeping it still makes a missing holder, getter or map line easy to spot. For example,
 * ic_arrow_forward sorts before ic_arrow_right because f comes before r.
 */
private val resource_ic_arrow_forward = lazy {
  DrawableResource("drawable:ic_arrow_forward",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_arrow_forward.xml", -1, -1)))
}

internal val Res.drawable.ic_arrow_forward: DrawableResource
  get() = resource_ic_arrow_forward.value

private val resource_ic_arrow_right = lazy {
  DrawableResource("drawable:ic_arrow_right",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_arrow_right.xml", -1, -1)))
}

internal val Res.drawable.ic_arrow_right: DrawableResource
  get() = resource_ic_arrow_right.value

/**
 * ic_author follows the plain pattern. Its resource object is created only when
 * Res.drawable.ic_author is first read, or when the collector runs, whichever happens first.
 */
private val resource_ic_author = lazy {
  DrawableResource("drawable:ic_author",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_author.xml", -1, -1)))
}

internal val Res.drawable.ic_author: DrawableResource
  get() = resource_ic_author.value

/**
 * ic_auto_page and ic_auto_page_stop share a prefix yet are two ids, "drawable:ic_auto_page" and
 * "drawable:ic_auto_page_stop". The collector registers them under two separate keys, so neither
 * replaces the other in the map.
 */
private val resource_ic_auto_page = lazy {
  DrawableResource("drawable:ic_auto_page",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_auto_page.xml", -1, -1)))
}

internal val Res.drawable.ic_auto_page: DrawableResource
  get() = resource_ic_auto_page.value

private val resource_ic_auto_page_stop = lazy {
  DrawableResource("drawable:ic_auto_page_stop",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_auto_page_stop.xml", -1, -1)))
}

internal val Res.drawable.ic_auto_page_stop: DrawableResource
  get() = resource_ic_auto_page_stop.value

private val resource_ic_baseline_close = lazy {
  DrawableResource("drawable:ic_baseline_close",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_baseline_close.xml", -1, -1)))
}

internal val Res.drawable.ic_baseline_close: DrawableResource
  get() = resource_ic_baseline_close.value

/**
 * Digits in a name, as in ic_baseline_sort_24, are carried unchanged into the holder, the id, the
 * file name ic_baseline_sort_24.xml and the map key. This entry and ic_sort further down are two
 * independent resources backed by two files.
 */
private val resource_ic_baseline_sort_24 = lazy {
  DrawableResource("drawable:ic_baseline_sort_24",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_baseline_sort_24.xml", -1, -1)))
}

internal val Res.drawable.ic_baseline_sort_24: DrawableResource
  get() = resource_ic_baseline_sort_24.value

/**
 * ic_book_has, ic_book_last and ic_bookmark sit in this order because the underscore sorts before
 * the letter m. They are three separate files, not variants of one resource; a variant would
 * appear as an extra ResourceItem inside a single set.
 */
private val resource_ic_book_has = lazy {
  DrawableResource("drawable:ic_book_has",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_book_has.xml", -1, -1)))
}

internal val Res.drawable.ic_book_has: DrawableResource
  get() = resource_ic_book_has.value

private val resource_ic_book_last = lazy {
  DrawableResource("drawable:ic_book_last",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_book_last.xml", -1, -1)))
}

internal val Res.drawable.ic_book_last: DrawableResource
  get() = resource_ic_book_last.value

private val resource_ic_bookmark = lazy {
  DrawableResource("drawable:ic_bookmark",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bookmark.xml", -1, -1)))
}

internal val Res.drawable.ic_bookmark: DrawableResource
  get() = resource_ic_bookmark.value

/**
 * Names ending in _e and _s come in pairs, and each half is its own holder, property and map entry
 * with its own XML file. Because the suffix is part of the id, switching to the other half means
 * reading the other property, not passing a qualifier.
 */
private val resource_ic_bottom_books_e = lazy {
  DrawableResource("drawable:ic_bottom_books_e",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_books_e.xml", -1, -1)))
}

internal val Res.drawable.ic_bottom_books_e: DrawableResource
  get() = resource_ic_bottom_books_e.value

private val resource_ic_bottom_books_s = lazy {
  DrawableResource("drawable:ic_bottom_books_s",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_books_s.xml", -1, -1)))
}

/**
 * Like every getter here, this returns the holder's cached instance. After the first call,
 * repeated reads cost only the lazy value lookup and allocate nothing new.
 */
internal val Res.drawable.ic_bottom_books_s: DrawableResource
  get() = resource_ic_bottom_books_s.value

private val resource_ic_bottom_explore_e = lazy {
  DrawableResource("drawable:ic_bottom_explore_e",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_explore_e.xml", -1, -1)))
}

internal val Res.drawable.ic_bottom_explore_e: DrawableResource
  get() = resource_ic_bottom_explore_e.value

private val resource_ic_bottom_explore_s = lazy {
  DrawableResource("drawable:ic_bottom_explore_s",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_explore_s.xml", -1, -1)))
}

internal val Res.drawable.ic_bottom_explore_s: DrawableResource
  get() = resource_ic_bottom_explore_s.value

/**
 * The home pair repeats the books and explore pairs exactly. Changing one half's path does not
 * affect its partner, since each lazy block builds its own set with its own ResourceItem.
 */
private val resource_ic_bottom_home_e = lazy {
  DrawableResource("drawable:ic_bottom_home_e",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_home_e.xml", -1, -1)))
}

internal val Res.drawable.ic_bottom_home_e: DrawableResource
  get() = resource_ic_bottom_home_e.value

private val resource_ic_bottom_home_s = lazy {
  DrawableResource("drawable:ic_bottom_home_s",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_home_s.xml", -1, -1)))
}

internal val Res.drawable.ic_bottom_home_s: DrawableResource
  get() = resource_ic_bottom_home_s.value

private val resource_ic_bottom_person_e = lazy {
  DrawableResource("drawable:ic_bottom_person_e",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_person_e.xml", -1, -1)))
}

internal val Res.drawable.ic_bottom_person_e: DrawableResource
  get() = resource_ic_bottom_person_e.value

private val resource_ic_bottom_person_s = lazy {
  DrawableResource("drawable:ic_bottom_person_s",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bottom_person_s.xml", -1, -1)))
}

internal val Res.drawable.ic_bottom_person_s: DrawableResource
  get() = resource_ic_bottom_person_s.value

/**
 * ic_brightness, like every entry, has exactly one ResourceItem. Adding a second item with a
 * non-empty qualifier set is how a variant of the same id would be attached, rather than declaring
 * a new holder.
 */
private val resource_ic_brightness = lazy {
  DrawableResource("drawable:ic_brightness",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_brightness.xml", -1, -1)))
}

internal val Res.drawable.ic_brightness: DrawableResource
  get() = resource_ic_brightness.value

private val resource_ic_bug_report = lazy {
  DrawableResource("drawable:ic_bug_report",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_bug_report.xml", -1, -1)))
}

internal val Res.drawable.ic_bug_report: DrawableResource
  get() = resource_ic_bug_report.value

/**
 * The ic_cfg_ group of seven entries, from ic_cfg_about to ic_cfg_web, follows the plain pattern
 * with no state shared among them. The common prefix exists only in the names, and each file is
 * resolved from its own path.
 */
private val resource_ic_cfg_about = lazy {
  DrawableResource("drawable:ic_cfg_about",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cfg_about.xml", -1, -1)))
}

internal val Res.drawable.ic_cfg_about: DrawableResource
  get() = resource_ic_cfg_about.value

private val resource_ic_cfg_backup = lazy {
  DrawableResource("drawable:ic_cfg_backup",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cfg_backup.xml", -1, -1)))
}

internal val Res.drawable.ic_cfg_backup: DrawableResource
  get() = resource_ic_cfg_backup.value

private val resource_ic_cfg_other = lazy {
  DrawableResource("drawable:ic_cfg_other",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cfg_other.xml", -1, -1)))
}

internal val Res.drawable.ic_cfg_other: DrawableResource
  get() = resource_ic_cfg_other.value

private val resource_ic_cfg_replace = lazy {
  DrawableResource("drawable:ic_cfg_replace",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cfg_replace.xml", -1, -1)))
}

internal val Res.drawable.ic_cfg_replace: DrawableResource
  get() = resource_ic_cfg_replace.value

private val resource_ic_cfg_source = lazy {
  DrawableResource("drawable:ic_cfg_source",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cfg_source.xml", -1, -1)))
}

internal val Res.drawable.ic_cfg_source: DrawableResource
  get() = resource_ic_cfg_source.value

private val resource_ic_cfg_theme = lazy {
  DrawableResource("drawable:ic_cfg_theme",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cfg_theme.xml", -1, -1)))
}

internal val Res.drawable.ic_cfg_theme: DrawableResource
  get() = resource_ic_cfg_theme.value

private val resource_ic_cfg_web = lazy {
  DrawableResource("drawable:ic_cfg_web",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cfg_web.xml", -1, -1)))
}

internal val Res.drawable.ic_cfg_web: DrawableResource
  get() = resource_ic_cfg_web.value

private val resource_ic_chapter_list = lazy {
  DrawableResource("drawable:ic_chapter_list",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_chapter_list.xml", -1, -1)))
}

internal val Res.drawable.ic_chapter_list: DrawableResource
  get() = resource_ic_chapter_list.value

private val resource_ic_check = lazy {
  DrawableResource("drawable:ic_check",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_check.xml", -1, -1)))
}

internal val Res.drawable.ic_check: DrawableResource
  get() = resource_ic_check.value

/**
 * ic_clear_all sorts after ic_check because the letter l comes after h at the fourth character.
 * Both appear in that same order in the collector.
 */
private val resource_ic_clear_all = lazy {
  DrawableResource("drawable:ic_clear_all",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_clear_all.xml", -1, -1)))
}

internal val Res.drawable.ic_clear_all: DrawableResource
  get() = resource_ic_clear_all.value

private val resource_ic_copy = lazy {
  DrawableResource("drawable:ic_copy",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_copy.xml", -1, -1)))
}

internal val Res.drawable.ic_copy: DrawableResource
  get() = resource_ic_copy.value

/**
 * A longer name such as ic_create_folder_outline changes nothing in the pattern. The id becomes
 * "drawable:ic_create_folder_outline" and the path ends in ic_create_folder_outline.xml, and no
 * code here limits name length.
 */
private val resource_ic_create_folder_outline = lazy {
  DrawableResource("drawable:ic_create_folder_outline",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_create_folder_outline.xml", -1, -1)))
}

internal val Res.drawable.ic_create_folder_outline: DrawableResource
  get() = resource_ic_create_folder_outline.value

/**
 * ic_cursor_left and ic_cursor_right are two separate files. Nothing here flips or reuses one
 * drawable to produce the other.
 */
private val resource_ic_cursor_left = lazy {
  DrawableResource("drawable:ic_cursor_left",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cursor_left.xml", -1, -1)))
}

internal val Res.drawable.ic_cursor_left: DrawableResource
  get() = resource_ic_cursor_left.value

private val resource_ic_cursor_right = lazy {
  DrawableResource("drawable:ic_cursor_right",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_cursor_right.xml", -1, -1)))
}

internal val Res.drawable.ic_cursor_right: DrawableResource
  get() = resource_ic_cursor_right.value

private val resource_ic_daytime = lazy {
  DrawableResource("drawable:ic_daytime",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_daytime.xml", -1, -1)))
}

internal val Res.drawable.ic_daytime: DrawableResource
  get() = resource_ic_daytime.value

/**
 * ic_download sorts before ic_download_line because a string that is a prefix of another sorts
 * first. The same rule places ic_folder before ic_folder_open and ic_more before ic_more_vert.
 */
private val resource_ic_download = lazy {
  DrawableResource("drawable:ic_download",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_download.xml", -1, -1)))
}

internal val Res.drawable.ic_download: DrawableResource
  get() = resource_ic_download.value

private val resource_ic_download_line = lazy {
  DrawableResource("drawable:ic_download_line",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_download_line.xml", -1, -1)))
}

internal val Res.drawable.ic_download_line: DrawableResource
  get() = resource_ic_download_line.value

/**
 * Every id in this file is distinct, one per file. Two holders with the same id string but
 * different paths would give two objects that both claim the same id, and no code here would
 * detect that.
 */
private val resource_ic_edit = lazy {
  DrawableResource("drawable:ic_edit",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_edit.xml", -1, -1)))
}

internal val Res.drawable.ic_edit: DrawableResource
  get() = resource_ic_edit.value

private val resource_ic_exchange = lazy {
  DrawableResource("drawable:ic_exchange",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_exchange.xml", -1, -1)))
}

internal val Res.drawable.ic_exchange: DrawableResource
  get() = resource_ic_exchange.value

private val resource_ic_expand_less = lazy {
  DrawableResource("drawable:ic_expand_less",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_expand_less.xml", -1, -1)))
}

internal val Res.drawable.ic_expand_less: DrawableResource
  get() = resource_ic_expand_less.value

private val resource_ic_expand_more = lazy {
  DrawableResource("drawable:ic_expand_more",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_expand_more.xml", -1, -1)))
}

internal val Res.drawable.ic_expand_more: DrawableResource
  get() = resource_ic_expand_more.value

private val resource_ic_export = lazy {
  DrawableResource("drawable:ic_export",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_export.xml", -1, -1)))
}

internal val Res.drawable.ic_export: DrawableResource
  get() = resource_ic_export.value

/**
 * ic_fast_forward and ic_fast_rewind are built independently. Reading one during startup leaves
 * the other unallocated until its own first read.
 */
private val resource_ic_fast_forward = lazy {
  DrawableResource("drawable:ic_fast_forward",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_fast_forward.xml", -1, -1)))
}

internal val Res.drawable.ic_fast_forward: DrawableResource
  get() = resource_ic_fast_forward.value

private val resource_ic_fast_rewind = lazy {
  DrawableResource("drawable:ic_fast_rewind",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_fast_rewind.xml", -1, -1)))
}

internal val Res.drawable.ic_fast_rewind: DrawableResource
  get() = resource_ic_fast_rewind.value

private val resource_ic_find_replace = lazy {
  DrawableResource("drawable:ic_find_replace",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_find_replace.xml", -1, -1)))
}

internal val Res.drawable.ic_find_replace: DrawableResource
  get() = resource_ic_find_replace.value

private val resource_ic_folder = lazy {
  DrawableResource("drawable:ic_folder",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_folder.xml", -1, -1)))
}

internal val Res.drawable.ic_folder: DrawableResource
  get() = resource_ic_folder.value

private val resource_ic_folder_open = lazy {
  DrawableResource("drawable:ic_folder_open",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_folder_open.xml", -1, -1)))
}

internal val Res.drawable.ic_folder_open: DrawableResource
  get() = resource_ic_folder_open.value

/**
 * The fullscreen enter and exit icons are two entries, so switching between them means reading a
 * different property. No state in this file records which one is current.
 */
private val resource_ic_fullscreen_enter = lazy {
  DrawableResource("drawable:ic_fullscreen_enter",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_fullscreen_enter.xml", -1, -1)))
}

internal val Res.drawable.ic_fullscreen_enter: DrawableResource
  get() = resource_ic_fullscreen_enter.value

private val resource_ic_fullscreen_exit = lazy {
  DrawableResource("drawable:ic_fullscreen_exit",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_fullscreen_exit.xml", -1, -1)))
}

internal val Res.drawable.ic_fullscreen_exit: DrawableResource
  get() = resource_ic_fullscreen_exit.value

private val resource_ic_groups = lazy {
  DrawableResource("drawable:ic_groups",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_groups.xml", -1, -1)))
}

internal val Res.drawable.ic_groups: DrawableResource
  get() = resource_ic_groups.value

/**
 * ic_help and ic_material_help are distinct entries with distinct files. The overlapping names do
 * not link them in any way.
 */
private val resource_ic_help = lazy {
  DrawableResource("drawable:ic_help",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_help.xml", -1, -1)))
}

internal val Res.drawable.ic_help: DrawableResource
  get() = resource_ic_help.value

private val resource_ic_history = lazy {
  DrawableResource("drawable:ic_history",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_history.xml", -1, -1)))
}

internal val Res.drawable.ic_history: DrawableResource
  get() = resource_ic_history.value

private val resource_ic_import = lazy {
  DrawableResource("drawable:ic_import",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_import.xml", -1, -1)))
}

internal val Res.drawable.ic_import: DrawableResource
  get() = resource_ic_import.value

private val resource_ic_interface_setting = lazy {
  DrawableResource("drawable:ic_interface_setting",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_interface_setting.xml", -1, -1)))
}

internal val Res.drawable.ic_interface_setting: DrawableResource
  get() = resource_ic_interface_setting.value

/**
 * ic_layout_list and ic_layout_video each point at their own XML. Any property read resolves to
 * exactly one path, because each set holds a single item.
 */
private val resource_ic_layout_list = lazy {
  DrawableResource("drawable:ic_layout_list",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_layout_list.xml", -1, -1)))
}

internal val Res.drawable.ic_layout_list: DrawableResource
  get() = resource_ic_layout_list.value

private val resource_ic_layout_video = lazy {
  DrawableResource("drawable:ic_layout_video",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_layout_video.xml", -1, -1)))
}

internal val Res.drawable.ic_layout_video: DrawableResource
  get() = resource_ic_layout_video.value

private val resource_ic_lock_outline = lazy {
  DrawableResource("drawable:ic_lock_outline",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_lock_outline.xml", -1, -1)))
}

internal val Res.drawable.ic_lock_outline: DrawableResource
  get() = resource_ic_lock_outline.value

private val resource_ic_material_help = lazy {
  DrawableResource("drawable:ic_material_help",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_material_help.xml", -1, -1)))
}

internal val Res.drawable.ic_material_help: DrawableResource
  get() = resource_ic_material_help.value

private val resource_ic_menu = lazy {
  DrawableResource("drawable:ic_menu",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_menu.xml", -1, -1)))
}

internal val Res.drawable.ic_menu: DrawableResource
  get() = resource_ic_menu.value

private val resource_ic_more = lazy {
  DrawableResource("drawable:ic_more",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_more.xml", -1, -1)))
}

internal val Res.drawable.ic_more: DrawableResource
  get() = resource_ic_more.value

private val resource_ic_more_vert = lazy {
  DrawableResource("drawable:ic_more_vert",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_more_vert.xml", -1, -1)))
}

internal val Res.drawable.ic_more_vert: DrawableResource
  get() = resource_ic_more_vert.value

private val resource_ic_network_check = lazy {
  DrawableResource("drawable:ic_network_check",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_network_check.xml", -1, -1)))
}

internal val Res.drawable.ic_network_check: DrawableResource
  get() = resource_ic_network_check.value

/**
 * The _24 suffix in ic_outline_cloud_24 is part of the name everywhere it appears, so the map key
 * is "ic_outline_cloud_24" and a lookup for "ic_outline_cloud" finds nothing.
 */
private val resource_ic_outline_cloud_24 = lazy {
  DrawableResource("drawable:ic_outline_cloud_24",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_outline_cloud_24.xml", -1, -1)))
}

internal val Res.drawable.ic_outline_cloud_24: DrawableResource
  get() = resource_ic_outline_cloud_24.value

/**
 * ic_pause_24dp and ic_play_24dp keep the _24dp suffix in every string derived from the name. The
 * map key is therefore "ic_pause_24dp", and a lookup by "ic_pause" returns null from the map.
 */
private val resource_ic_pause_24dp = lazy {
  DrawableResource("drawable:ic_pause_24dp",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_pause_24dp.xml", -1, -1)))
}

internal val Res.drawable.ic_pause_24dp: DrawableResource
  get() = resource_ic_pause_24dp.value

private val resource_ic_picture_in_picture = lazy {
  DrawableResource("drawable:ic_picture_in_picture",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_picture_in_picture.xml", -1, -1)))
}

internal val Res.drawable.ic_picture_in_picture: DrawableResource
  get() = resource_ic_picture_in_picture.value

private val resource_ic_play_24dp = lazy {
  DrawableResource("drawable:ic_play_24dp",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_play_24dp.xml", -1, -1)))
}

internal val Res.drawable.ic_play_24dp: DrawableResource
  get() = resource_ic_play_24dp.value

/**
 * The four ic_play_mode_ holders are built independently. Reading ic_play_mode_random does not
 * build the loop or end_stop icons, so only the icons actually read are ever allocated.
 */
private val resource_ic_play_mode_list_end_stop = lazy {
  DrawableResource("drawable:ic_play_mode_list_end_stop",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_play_mode_list_end_stop.xml", -1, -1)))
}

internal val Res.drawable.ic_play_mode_list_end_stop: DrawableResource
  get() = resource_ic_play_mode_list_end_stop.value

private val resource_ic_play_mode_list_loop = lazy {
  DrawableResource("drawable:ic_play_mode_list_loop",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_play_mode_list_loop.xml", -1, -1)))
}

internal val Res.drawable.ic_play_mode_list_loop: DrawableResource
  get() = resource_ic_play_mode_list_loop.value

private val resource_ic_play_mode_random = lazy {
  DrawableResource("drawable:ic_play_mode_random",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_play_mode_random.xml", -1, -1)))
}

internal val Res.drawable.ic_play_mode_random: DrawableResource
  get() = resource_ic_play_mode_random.value

private val resource_ic_play_mode_single_loop = lazy {
  DrawableResource("drawable:ic_play_mode_single_loop",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_play_mode_single_loop.xml", -1, -1)))
}

internal val Res.drawable.ic_play_mode_single_loop: DrawableResource
  get() = resource_ic_play_mode_single_loop.value

/**
 * ic_praise follows the plain pattern. ic_play_mode_single_loop sorts before it because the letter
 * l comes before r at the fourth character.
 */
private val resource_ic_praise = lazy {
  DrawableResource("drawable:ic_praise",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_praise.xml", -1, -1)))
}

internal val Res.drawable.ic_praise: DrawableResource
  get() = resource_ic_praise.value

private val resource_ic_read_aloud = lazy {
  DrawableResource("drawable:ic_read_aloud",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_read_aloud.xml", -1, -1)))
}

internal val Res.drawable.ic_read_aloud: DrawableResource
  get() = resource_ic_read_aloud.value

private val resource_ic_reduce = lazy {
  DrawableResource("drawable:ic_reduce",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_reduce.xml", -1, -1)))
}

internal val Res.drawable.ic_reduce: DrawableResource
  get() = resource_ic_reduce.value

private val resource_ic_refresh_black_24dp = lazy {
  DrawableResource("drawable:ic_refresh_black_24dp",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_refresh_black_24dp.xml", -1, -1)))
}

internal val Res.drawable.ic_refresh_black_24dp: DrawableResource
  get() = resource_ic_refresh_black_24dp.value

/**
 * The review icons come in plain and _filled names as separate files. The filled and plain forms
 * of a thumb never resolve to the same XML, because each has its own id and path.
 */
private val resource_ic_review_close = lazy {
  DrawableResource("drawable:ic_review_close",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_review_close.xml", -1, -1)))
}

internal val Res.drawable.ic_review_close: DrawableResource
  get() = resource_ic_review_close.value

private val resource_ic_review_thumb_down = lazy {
  DrawableResource("drawable:ic_review_thumb_down",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_review_thumb_down.xml", -1, -1)))
}

internal val Res.drawable.ic_review_thumb_down: DrawableResource
  get() = resource_ic_review_thumb_down.value

private val resource_ic_review_thumb_down_filled = lazy {
  DrawableResource("drawable:ic_review_thumb_down_filled",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_review_thumb_down_filled.xml", -1, -1)))
}

internal val Res.drawable.ic_review_thumb_down_filled: DrawableResource
  get() = resource_ic_review_thumb_down_filled.value

private val resource_ic_review_thumb_up = lazy {
  DrawableResource("drawable:ic_review_thumb_up",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_review_thumb_up.xml", -1, -1)))
}

internal val Res.drawable.ic_review_thumb_up: DrawableResource
  get() = resource_ic_review_thumb_up.value

private val resource_ic_review_thumb_up_filled = lazy {
  DrawableResource("drawable:ic_review_thumb_up_filled",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_review_thumb_up_filled.xml", -1, -1)))
}

internal val Res.drawable.ic_review_thumb_up_filled: DrawableResource
  get() = resource_ic_review_thumb_up_filled.value

/**
 * From ic_save on, the remaining entries still follow the single-item, empty-qualifier pattern.
 * None of them carries a variant, so each id maps to one file for every configuration.
 */
private val resource_ic_save = lazy {
  DrawableResource("drawable:ic_save",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_save.xml", -1, -1)))
}

internal val Res.drawable.ic_save: DrawableResource
  get() = resource_ic_save.value

private val resource_ic_search = lazy {
  DrawableResource("drawable:ic_search",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_search.xml", -1, -1)))
}

internal val Res.drawable.ic_search: DrawableResource
  get() = resource_ic_search.value

private val resource_ic_settings = lazy {
  DrawableResource("drawable:ic_settings",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_settings.xml", -1, -1)))
}

internal val Res.drawable.ic_settings: DrawableResource
  get() = resource_ic_settings.value

private val resource_ic_share = lazy {
  DrawableResource("drawable:ic_share",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_share.xml", -1, -1)))
}

internal val Res.drawable.ic_share: DrawableResource
  get() = resource_ic_share.value

private val resource_ic_skip_next = lazy {
  DrawableResource("drawable:ic_skip_next",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_skip_next.xml", -1, -1)))
}

internal val Res.drawable.ic_skip_next: DrawableResource
  get() = resource_ic_skip_next.value

private val resource_ic_skip_previous = lazy {
  DrawableResource("drawable:ic_skip_previous",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_skip_previous.xml", -1, -1)))
}

internal val Res.drawable.ic_skip_previous: DrawableResource
  get() = resource_ic_skip_previous.value

/**
 * ic_sort is unrelated to ic_baseline_sort_24 above. The two ids differ, so the map holds both,
 * and one can be replaced without touching the other.
 */
private val resource_ic_sort = lazy {
  DrawableResource("drawable:ic_sort",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_sort.xml", -1, -1)))
}

internal val Res.drawable.ic_sort: DrawableResource
  get() = resource_ic_sort.value

private val resource_ic_speed = lazy {
  DrawableResource("drawable:ic_speed",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_speed.xml", -1, -1)))
}

internal val Res.drawable.ic_speed: DrawableResource
  get() = resource_ic_speed.value

private val resource_ic_star = lazy {
  DrawableResource("drawable:ic_star",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_star.xml", -1, -1)))
}

internal val Res.drawable.ic_star: DrawableResource
  get() = resource_ic_star.value

private val resource_ic_star_border = lazy {
  DrawableResource("drawable:ic_star_border",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_star_border.xml", -1, -1)))
}

internal val Res.drawable.ic_star_border: DrawableResource
  get() = resource_ic_star_border.value

/**
 * ic_stop_black_24dp sorts after ic_star_border because o comes after a at the fifth character.
 * The collector keeps that same position.
 */
private val resource_ic_stop_black_24dp = lazy {
  DrawableResource("drawable:ic_stop_black_24dp",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_stop_black_24dp.xml", -1, -1)))
}

internal val Res.drawable.ic_stop_black_24dp: DrawableResource
  get() = resource_ic_stop_black_24dp.value

/**
 * ic_time_add_24dp sorts ahead of ic_timer_black_24dp because the underscore after "ic_time" comes
 * before the letter r. That is why the two appear in this order in both the holders and the
 * collector.
 */
private val resource_ic_time_add_24dp = lazy {
  DrawableResource("drawable:ic_time_add_24dp",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_time_add_24dp.xml", -1, -1)))
}

internal val Res.drawable.ic_time_add_24dp: DrawableResource
  get() = resource_ic_time_add_24dp.value

private val resource_ic_timer_black_24dp = lazy {
  DrawableResource("drawable:ic_timer_black_24dp",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_timer_black_24dp.xml", -1, -1)))
}

internal val Res.drawable.ic_timer_black_24dp: DrawableResource
  get() = resource_ic_timer_black_24dp.value

private val resource_ic_toc = lazy {
  DrawableResource("drawable:ic_toc",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_toc.xml", -1, -1)))
}

internal val Res.drawable.ic_toc: DrawableResource
  get() = resource_ic_toc.value

private val resource_ic_translate = lazy {
  DrawableResource("drawable:ic_translate",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_translate.xml", -1, -1)))
}

internal val Res.drawable.ic_translate: DrawableResource
  get() = resource_ic_translate.value

/**
 * ic_update is the last entry in character order. A new icon whose name sorts after it goes below
 * this getter and as the final put in the collector.
 */
private val resource_ic_update = lazy {
  DrawableResource("drawable:ic_update",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_update.xml", -1, -1)))
}

/**
 * Reading any of these properties never touches the map filled below. The property and the map
 * entry are two routes to the same cached object.
 */
internal val Res.drawable.ic_update: DrawableResource
  get() = resource_ic_update.value

/**
 * This marker puts the collector in the library's opt-in internal API, so any caller must itself
 * opt in to InternalResourceApi before calling it, as this file does at its top.
 */
@InternalResourceApi
internal fun  _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Key "ic_add" maps to the resource whose id is "drawable:ic_add". Every key here is the id
  // minus that prefix, so a caller holding only a bare name can find the resource without building
  // the prefix.
  map.put("ic_add", Res.drawable.ic_add)
  map.put("ic_arrow_back", Res.drawable.ic_arrow_back)
  map.put("ic_arrow_down", Res.drawable.ic_arrow_down)
  map.put("ic_arrow_drop_down", Res.drawable.ic_arrow_drop_down)
  map.put("ic_arrow_drop_up", Res.drawable.ic_arrow_drop_up)
  map.put("ic_arrow_forward", Res.drawable.ic_arrow_forward)
  map.put("ic_arrow_right", Res.drawable.ic_arrow_right)
  map.put("ic_author", Res.drawable.ic_author)
  map.put("ic_auto_page", Res.drawable.ic_auto_page)
  map.put("ic_auto_page_stop", Res.drawable.ic_auto_page_stop)
  map.put("ic_baseline_close", Res.drawable.ic_baseline_close)
  map.put("ic_baseline_sort_24", Res.drawable.ic_baseline_sort_24)
  map.put("ic_book_has", Res.drawable.ic_book_has)
  map.put("ic_book_last", Res.drawable.ic_book_last)
  map.put("ic_bookmark", Res.drawable.ic_bookmark)
  // Both halves of each _e/_s pair are registered, so a name lookup for either suffix succeeds.
  // Dropping one put would leave its property working but make it unreachable by name.
  map.put("ic_bottom_books_e", Res.drawable.ic_bottom_books_e)
  map.put("ic_bottom_books_s", Res.drawable.ic_bottom_books_s)
  map.put("ic_bottom_explore_e", Res.drawable.ic_bottom_explore_e)
  map.put("ic_bottom_explore_s", Res.drawable.ic_bottom_explore_s)
  map.put("ic_bottom_home_e", Res.drawable.ic_bottom_home_e)
  map.put("ic_bottom_home_s", Res.drawable.ic_bottom_home_s)
  map.put("ic_bottom_person_e", Res.drawable.ic_bottom_person_e)
  map.put("ic_bottom_person_s", Res.drawable.ic_bottom_person_s)
  map.put("ic_brightness", Res.drawable.ic_brightness)
  map.put("ic_bug_report", Res.drawable.ic_bug_report)
  map.put("ic_cfg_about", Res.drawable.ic_cfg_about)
  map.put("ic_cfg_backup", Res.drawable.ic_cfg_backup)
  map.put("ic_cfg_other", Res.drawable.ic_cfg_other)
  map.put("ic_cfg_replace", Res.drawable.ic_cfg_replace)
  map.put("ic_cfg_source", Res.drawable.ic_cfg_source)
  map.put("ic_cfg_theme", Res.drawable.ic_cfg_theme)
  map.put("ic_cfg_web", Res.drawable.ic_cfg_web)
  map.put("ic_chapter_list", Res.drawable.ic_chapter_list)
  map.put("ic_check", Res.drawable.ic_check)
  map.put("ic_clear_all", Res.drawable.ic_clear_all)
  map.put("ic_copy", Res.drawable.ic_copy)
  map.put("ic_create_folder_outline", Res.drawable.ic_create_folder_outline)
  map.put("ic_cursor_left", Res.drawable.ic_cursor_left)
  map.put("ic_cursor_right", Res.drawable.ic_cursor_right)
  map.put("ic_daytime", Res.drawable.ic_daytime)
  map.put("ic_download", Res.drawable.ic_download)
  map.put("ic_download_line", Res.drawable.ic_download_line)
  map.put("ic_edit", Res.drawable.ic_edit)
  map.put("ic_exchange", Res.drawable.ic_exchange)
  map.put("ic_expand_less", Res.drawable.ic_expand_less)
  map.put("ic_expand_more", Res.drawable.ic_expand_more)
  map.put("ic_export", Res.drawable.ic_export)
  map.put("ic_fast_forward", Res.drawable.ic_fast_forward)
  map.put("ic_fast_rewind", Res.drawable.ic_fast_rewind)
  // put returns any earlier value, and that value is ignored here. A duplicate key added by
  // mistake would therefore keep only the later resource without any error. All keys in this list
  // are distinct, which keeps the count at 100.
  map.put("ic_find_replace", Res.drawable.ic_find_replace)
  map.put("ic_folder", Res.drawable.ic_folder)
  map.put("ic_folder_open", Res.drawable.ic_folder_open)
  map.put("ic_fullscreen_enter", Res.drawable.ic_fullscreen_enter)
  map.put("ic_fullscreen_exit", Res.drawable.ic_fullscreen_exit)
  map.put("ic_groups", Res.drawable.ic_groups)
  map.put("ic_help", Res.drawable.ic_help)
  map.put("ic_history", Res.drawable.ic_history)
  map.put("ic_import", Res.drawable.ic_import)
  map.put("ic_interface_setting", Res.drawable.ic_interface_setting)
  map.put("ic_layout_list", Res.drawable.ic_layout_list)
  map.put("ic_layout_video", Res.drawable.ic_layout_video)
  map.put("ic_lock_outline", Res.drawable.ic_lock_outline)
  map.put("ic_material_help", Res.drawable.ic_material_help)
  map.put("ic_menu", Res.drawable.ic_menu)
  map.put("ic_more", Res.drawable.ic_more)
  map.put("ic_more_vert", Res.drawable.ic_more_vert)
  map.put("ic_network_check", Res.drawable.ic_network_check)
  map.put("ic_outline_cloud_24", Res.drawable.ic_outline_cloud_24)
  map.put("ic_pause_24dp", Res.drawable.ic_pause_24dp)
  map.put("ic_picture_in_picture", Res.drawable.ic_picture_in_picture)
  map.put("ic_play_24dp", Res.drawable.ic_play_24dp)
  // These keys must match the property names exactly. A typo such as a missing underscore does not
  // fail at build time, because the key is just a string, and the resource would then be reachable
  // only through its property.
  map.put("ic_play_mode_list_end_stop", Res.drawable.ic_play_mode_list_end_stop)
  map.put("ic_play_mode_list_loop", Res.drawable.ic_play_mode_list_loop)
  map.put("ic_play_mode_random", Res.drawable.ic_play_mode_random)
  map.put("ic_play_mode_single_loop", Res.drawable.ic_play_mode_single_loop)
  map.put("ic_praise", Res.drawable.ic_praise)
  map.put("ic_read_aloud", Res.drawable.ic_read_aloud)
  map.put("ic_reduce", Res.drawable.ic_reduce)
  map.put("ic_refresh_black_24dp", Res.drawable.ic_refresh_black_24dp)
  map.put("ic_review_close", Res.drawable.ic_review_close)
  // The plain and _filled review icons are registered under four separate keys. A lookup for
  // "ic_review_thumb_up" never returns the filled form.
  map.put("ic_review_thumb_down", Res.drawable.ic_review_thumb_down)
  map.put("ic_review_thumb_down_filled", Res.drawable.ic_review_thumb_down_filled)
  map.put("ic_review_thumb_up", Res.drawable.ic_review_thumb_up)
  map.put("ic_review_thumb_up_filled", Res.drawable.ic_review_thumb_up_filled)
  map.put("ic_save", Res.drawable.ic_save)
  map.put("ic_search", Res.drawable.ic_search)
  map.put("ic_settings", Res.drawable.ic_settings)
  map.put("ic_share", Res.drawable.ic_share)
  map.put("ic_skip_next", Res.drawable.ic_skip_next)
  map.put("ic_skip_previous", Res.drawable.ic_skip_previous)
  map.put("ic_sort", Res.drawable.ic_sort)
  map.put("ic_speed", Res.drawable.ic_speed)
  map.put("ic_star", Res.drawable.ic_star)
  map.put("ic_star_border", Res.drawable.ic_star_border)
  map.put("ic_stop_black_24dp", Res.drawable.ic_stop_black_24dp)
  map.put("ic_time_add_24dp", Res.drawable.ic_time_add_24dp)
  map.put("ic_timer_black_24dp", Res.drawable.ic_timer_black_24dp)
  map.put("ic_toc", Res.drawable.ic_toc)
  map.put("ic_translate", Res.drawable.ic_translate)
  // Last registration: the collector has one put per holder declared above, so an icon added to
  // the catalog needs its own line here to be found by name.
  map.put("ic_update", Res.drawable.ic_update)
}
