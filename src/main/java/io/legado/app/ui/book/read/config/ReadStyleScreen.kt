/*
 * Builds the reading-style panel in Compose. It has a chip row for font weight, font, indent,
 * Chinese conversion and layout info, four seek bars for text metrics, page-animation radio chips,
 * a share-layout checkbox, and a horizontal list of saved styles with an add button. Values are
 * read from ReadStyleController into local Compose state. Each edit writes to the controller,
 * updates that local state, and calls ReadStyleActions.onPostConfig with the ReadConfigChange
 * flags to apply. A refresh counter, used as the key of most remember calls, makes the panel
 * re-read the controller after a style switch, a share-layout toggle or a posted STYLE change.
 */
package io.legado.app.ui.book.read.config

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.legado.app.help.config.ReadStyleConfig
import io.legado.app.ui.book.read.ReadBookEvents
import io.legado.app.ui.book.read.ReadConfigChange
import io.legado.app.ui.compose.component.AppCheckbox
import io.legado.app.ui.compose.component.AppDetailSeekBar
import io.legado.app.ui.compose.component.AppSelectorDialog
import io.legado.app.ui.compose.component.RadioChip
import io.legado.app.ui.compose.component.StrokeTextChip
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.add
import legado.ui.generated.resources.font_weight_text
import legado.ui.generated.resources.ic_add
import legado.ui.generated.resources.indent
import legado.ui.generated.resources.information
import legado.ui.generated.resources.line_size
import legado.ui.generated.resources.page_anim
import legado.ui.generated.resources.page_anim_cover
import legado.ui.generated.resources.page_anim_none
import legado.ui.generated.resources.page_anim_scroll
import legado.ui.generated.resources.page_anim_simulation
import legado.ui.generated.resources.page_anim_slide
import legado.ui.generated.resources.paragraph_size
import legado.ui.generated.resources.share_layout
import legado.ui.generated.resources.text
import legado.ui.generated.resources.text_bg_style
import legado.ui.generated.resources.text_font
import legado.ui.generated.resources.text_font_weight
import legado.ui.generated.resources.text_font_weight_converter
import legado.ui.generated.resources.text_indent
import legado.ui.generated.resources.text_letter_spacing
import legado.ui.generated.resources.text_size
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringArrayResource
import org.jetbrains.compose.resources.stringResource

/**
 * Entry composable for the panel. bgPreviewSlot draws one saved style and receives its config,
 * whether it is the selected one, a select callback and an edit callback. The layout of each
 * preview is left to the caller.
 */
@Composable
fun ReadStyleScreen(
    controller: ReadStyleController,
    actions: ReadStyleActions,
    bgPreviewSlot: @Composable (config: ReadStyleConfig, isSelected: Boolean, onClick: () -> Unit, onEdit: () -> Unit) -> Unit,
) {
    val colors = AppTheme.colors

    val fontWeightTextStr = stringResource(Res.string.font_weight_text)
    val textFontStr = stringResource(Res.string.text_font)
    val textIndentStr = stringResource(Res.string.text_indent)
    val informationStr = stringResource(Res.string.information)
    val textSizeStr = stringResource(Res.string.text_size)
    val textLetterSpacingStr = stringResource(Res.string.text_letter_spacing)
    val lineSizeStr = stringResource(Res.string.line_size)
    val paragraphSizeStr = stringResource(Res.string.paragraph_size)
    val pageAnimStr = stringResource(Res.string.page_anim)
    val textBgStyleStr = stringResource(Res.string.text_bg_style)
    val shareLayoutStr = stringResource(Res.string.share_layout)
    val addStr = stringResource(Res.string.add)
    val textStr = stringResource(Res.string.text)

    val pageAnimCoverStr = stringResource(Res.string.page_anim_cover)
    val pageAnimSlideStr = stringResource(Res.string.page_anim_slide)
    val pageAnimSimulationStr = stringResource(Res.string.page_anim_simulation)
    val pageAnimScrollStr = stringResource(Res.string.page_anim_scroll)
    val pageAnimNoneStr = stringResource(Res.string.page_anim_none)

    // 字体粗细选项数组
    val textFontWeightArray = stringArrayResource(Res.array.text_font_weight)
    // 缩进选项数组
    val indentArray = stringArrayResource(Res.array.indent)

    val curTextColorInt = controller.curTextColor()
    val curTextColor = Color(curTextColorInt)

    // 刷新计数器
    val refresh = remember { mutableIntStateOf(0) }
    // a style imported, deleted or recoloured in the style dialog, or a new conversion type, is read again
    LaunchedEffect(Unit) { ReadBookEvents.configChange.collect { if (it == ReadConfigChange.STYLE || it == ReadConfigChange.BG || it == ReadConfigChange.UP_CONTENT) refresh.intValue++ } }

    // 状态
    val textBold = remember(refresh.intValue) { mutableIntStateOf(controller.getTextBold()) }
    // Like its neighbours this is keyed on refresh, so it is read again from the controller when
    // refresh changes.
    val chineseType = remember(refresh.intValue) { mutableIntStateOf(controller.getChineseType()) }
    val pageAnim = remember(refresh.intValue) { mutableIntStateOf(controller.getPageAnim()) }
    val shareLayout = remember(refresh.intValue) { mutableStateOf(controller.getShareLayout()) }
    // The controller holds the size and the slider holds the size minus 5. For example, size 20
    // gives progress 15, and the 0..45 slider covers sizes 5..50.
    val textSize = remember(refresh.intValue) { mutableIntStateOf(controller.getTextSize() - 5) }
    // Maps controller letter spacing onto a 0..100 slider centred on 50. For example, 0.1 becomes
    // 0.1*100 = 10, plus 50, giving 60. Spacing -0.5 gives 0 and spacing 0.5 gives 100.
    val letterSpacing = remember(refresh.intValue) { mutableIntStateOf((controller.getLetterSpacing() * 100).toInt() + 50) }
    // Line and paragraph spacing are stored with no offset, so progress and controller value are
    // the same integer.
    val lineSize = remember(refresh.intValue) { mutableIntStateOf(controller.getLineSpacingExtra()) }
    val paragraphSpacing = remember(refresh.intValue) { mutableIntStateOf(controller.getParagraphSpacing()) }
    val styleSelect = remember(refresh.intValue) { mutableIntStateOf(controller.getStyleSelect()) }

    // 选择器显示状态
    val showTextBoldSelector = remember { mutableStateOf(false) }
    // Dialog visibility flags are not keyed on refresh, so an open selector survives a refresh.
    val showTextIndentSelector = remember { mutableStateOf(false) }

    // The column scrolls vertically because the panel can be taller than the space it gets.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Row 1: 字体按钮 Row
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = AppTheme.DesignTokens.spacingLg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The map turns textBold 0, 1 or 2 into a [start, end) character range of the label to
            // tint. Any other value yields null, which leaves the label untinted. Tapping opens
            // the weight selector dialog below.
            SegmentChip(
                segments = fontWeightTextStr,
                activeRange = mapOf(
                    0 to (0 to 1),
                    1 to (2 to 3),
                    2 to (4 to 5)
                )[textBold.intValue],
                textColor = colors.secondaryText,
                onClick = { showTextBoldSelector.value = true }
            )
            // Weighted spacers between the chips share the leftover width equally, so the five
            // chips spread across the row.
            Spacer(modifier = Modifier.weight(1f))
            StrokeTextChip(
                text = textFontStr,
                textColor = colors.secondaryText,
                onClick = { actions.showFontSelect() }
            )
            Spacer(modifier = Modifier.weight(1f))
            StrokeTextChip(
                text = textIndentStr,
                textColor = colors.secondaryText,
                onClick = { showTextIndentSelector.value = true }
            )
            Spacer(modifier = Modifier.weight(1f))
            // Highlights one half of the label. Type 1 tints range 0..1, which is "简", and type 2
            // tints range 2..3, which is "繁". Any other type, such as 0, leaves both plain.
            SegmentChip(
                segments = "简/繁",
                activeRange = mapOf(
                    1 to (0 to 1),
                    2 to (2 to 3)
                )[chineseType.intValue],
                textColor = colors.secondaryText,
                onClick = { actions.showChineseConverter() }
            )
            Spacer(modifier = Modifier.weight(1f))
            StrokeTextChip(
                text = informationStr,
                textColor = colors.secondaryText,
                onClick = { actions.showLayoutConfig() }
            )
        }

        // 滑块
        AppDetailSeekBar(
            title = textSizeStr,
            progress = textSize.intValue,
            maxProgress = 45,
            onProgressChange = {
                textSize.intValue = it
                controller.setTextSize(it + 5)
                actions.onPostConfig(listOf(ReadConfigChange.CHAPTER_STYLE, ReadConfigChange.LOAD_CONTENT))
            },
            modifier = Modifier.padding(top = AppTheme.DesignTokens.spacingXs),
            offset = 5,
            primaryColor = colors.primaryText,
            progressText = {
                (it + 5).toString()
            }
        )
        // Inverse of the mapping used for letterSpacing. Progress 60 gives (60-50)/100 = 0.1,
        // which is both stored in the controller and shown as "0.1".
        AppDetailSeekBar(
            title = textLetterSpacingStr,
            progress = letterSpacing.intValue,
            maxProgress = 100,
            onProgressChange = {
                letterSpacing.intValue = it
                controller.setLetterSpacing((it - 50) / 100.0f)
                actions.onPostConfig(listOf(ReadConfigChange.CHAPTER_STYLE, ReadConfigChange.LOAD_CONTENT))
            },
            offset = 30,
            primaryColor = colors.primaryText,
            progressText = {
                ((it - 50) / 100.0f).toString()
            }
        )
        // The raw progress is stored, but the label shows (progress-10)/10. So 12 reads "0.2", 10
        // reads "0.0" and 0 reads "-1.0".
        AppDetailSeekBar(
            title = lineSizeStr,
            progress = lineSize.intValue,
            maxProgress = 20,
            onProgressChange = {
                lineSize.intValue = it
                controller.setLineSpacingExtra(it)
                actions.onPostConfig(listOf(ReadConfigChange.CHAPTER_STYLE, ReadConfigChange.LOAD_CONTENT))
            },
            offset = 5,
            primaryColor = colors.primaryText,
            progressText = {
                ((it - 10) / 10.0f).toString()
            }
        )
        // The raw progress is stored and shown divided by 10, so progress 15 reads "1.5" and 20
        // reads "2.0".
        AppDetailSeekBar(
            title = paragraphSizeStr,
            progress = paragraphSpacing.intValue,
            maxProgress = 20,
            onProgressChange = {
                paragraphSpacing.intValue = it
                controller.setParagraphSpacing(it)
                actions.onPostConfig(listOf(ReadConfigChange.CHAPTER_STYLE, ReadConfigChange.LOAD_CONTENT))
            },
            primaryColor = colors.primaryText,
            progressText = {
                (it / 10.0f).toString()
            }
        )

        // 分割线
        Divider()

        // 翻页动画
        Text(
            text = pageAnimStr,
            modifier = Modifier.padding(bottom = AppTheme.DesignTokens.spacingXs),
            color = colors.primaryText.copy(alpha = 0.75f),
            fontSize = 12.sp
        )
        // Radio row for the page-turn animation. Only the chip whose code equals pageAnim is shown
        // as selected.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The integer paired with each label is the code written to controller.pageAnim.
            val pageAnimItems = listOf(
                pageAnimCoverStr to 0,
                pageAnimSlideStr to 1,
                pageAnimSimulationStr to 2,
                pageAnimScrollStr to 3,
                pageAnimNoneStr to 4
            )
            // Each chip takes weight 1f, so the five options split the row width evenly. A tap
            // writes the controller first, then local state, then calls onUpPageAnim. onPostConfig
            // is not used here.
            pageAnimItems.forEach { (label, value) ->
                RadioChip(
                    text = label,
                    checked = pageAnim.intValue == value,
                    modifier = Modifier.weight(1f).padding(AppTheme.DesignTokens.spacingXs),
                    textColor = colors.primaryText,
                    onClick = {
                        controller.setPageAnim(value)
                        pageAnim.intValue = value
                        actions.onUpPageAnim()
                    }
                )
            }
        }

        Divider()

        // 文字背景样式 + 共享布局
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label takes all remaining width, which pushes the share-layout text and checkbox
            // to the right edge.
            Text(
                text = textBgStyleStr,
                modifier = Modifier.weight(1f),
                color = colors.primaryText.copy(alpha = 0.75f),
                fontSize = 12.sp
            )
            Text(text = shareLayoutStr, color = colors.primaryText)
            // After storing the flag, the refresh counter is bumped so every remember keyed on it
            // rebuilds from the controller. The post asks for background, style, page animation
            // and content to be reloaded.
            AppCheckbox(
                checked = shareLayout.value,
                onCheckedChange = {
                    controller.setShareLayout(it)
                    shareLayout.value = it
                    refresh.intValue++
                    actions.onPostConfig(listOf(ReadConfigChange.BG, ReadConfigChange.STYLE, ReadConfigChange.PAGE_ANIM, ReadConfigChange.LOAD_CONTENT))
                },
                modifier = Modifier.padding(start = AppTheme.DesignTokens.spacingDefault, end = AppTheme.DesignTokens.spacingLg)
            )
        }

        // 状态配置列表 (LazyRow)
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(bottom = AppTheme.DesignTokens.spacingDefault),
            contentPadding = PaddingValues(horizontal = AppTheme.DesignTokens.spacingXs, vertical = 0.dp)
        ) {
            // One preview per entry in configList, with the list index used as the style index.
            // Select calls changeBgTextConfig, and edit calls showBgTextConfig, which selects and
            // then opens the editor.
            items(controller.getConfigList().size) { index ->
                val config = controller.getConfigList()[index]
                val isSelected = styleSelect.intValue == index

                // the style object is changed in place, so the chip is drawn anew on each refresh
                key(refresh.intValue) {
                    bgPreviewSlot(
                        config,
                        isSelected,
                        { changeBgTextConfig(controller, actions, styleSelect, refresh, index) },
                        { showBgTextConfig(actions, controller, styleSelect, refresh, index) }
                    )
                }
            }
            // A fixed trailing item after all style previews, so the add button always sits at the
            // end of the list.
            item {
                // addStyle returns the index of the new style. It is saved before the new style is
                // selected and its editor is opened.
                AddStyleItem(
                    textColor = colors.primaryText,
                    onClick = {
                        val newIndex = controller.addStyle()
                        controller.save()
                        showBgTextConfig(actions, controller, styleSelect, refresh, newIndex)
                    }
                )
            }
        }
    }

    // AppSelectorDialog 覆盖
    if (showTextBoldSelector.value) {
        // The chosen option index is written as textBold. The post invalidates the rendered text
        // pages and updates content, in place of the LOAD_CONTENT used by the sliders.
        AppSelectorDialog(
            onDismissRequest = { showTextBoldSelector.value = false },
            title = stringResource(Res.string.text_font_weight_converter),
            options = textFontWeightArray,
            onOptionSelected = { index ->
                controller.setTextBold(index)
                textBold.intValue = index
                actions.onPostConfig(listOf(ReadConfigChange.CHAPTER_STYLE, ReadConfigChange.INVALIDATE_TEXT_PAGE, ReadConfigChange.UP_CONTENT))
            }
        )
    }

    // Indent choice. Option index n becomes n ideographic spaces (U+3000), so index 2 gives a
    // two-character indent and 0 gives an empty string. No local state mirrors this value.
    if (showTextIndentSelector.value) {
        AppSelectorDialog(
            onDismissRequest = { showTextIndentSelector.value = false },
            title = textIndentStr,
            options = indentArray,
            onOptionSelected = { index ->
                val indentStr = "　".repeat(index)
                controller.setParagraphIndent(indentStr)
                actions.onPostConfig(listOf(ReadConfigChange.CHAPTER_STYLE, ReadConfigChange.LOAD_CONTENT))
            }
        )
    }
}

/**
 * Thin separator: 0.8dp high at 30% alpha of the secondary text colour, with default spacing above
 * and below.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = AppTheme.DesignTokens.spacingDefault)
            .height(0.8.dp)
            .background(AppTheme.colors.secondaryText.copy(alpha = 0.3f))
    )
}

/**
 * A bordered one-line label in which one character range is drawn in the accent colour and the
 * rest in textColor. A null activeRange draws the whole label in textColor.
 */
@Composable
private fun SegmentChip(
    segments: String,
    activeRange: Pair<Int, Int>?,
    textColor: Color,
    onClick: () -> Unit
) {
    val activeColor = AppTheme.colors.accent
    val annotatedString = buildAnnotatedString {
        append(segments)
        if (activeRange != null) {
            // The range is applied with end exclusive, so the pair (0 to 1) tints only the
            // character at index 0. Indices beyond the label length are not checked here.
            addStyle(SpanStyle(color = activeColor), activeRange.first, activeRange.second)
        }
    }
    val shape = AppTheme.DesignTokens.shapeSm
    Text(
        text = annotatedString,
        modifier = Modifier
            .clip(shape)
            .border(AppTheme.DesignTokens.strokeThin, textColor, shape)
            .combinedClickable(onClick = onClick)
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault, vertical = AppTheme.DesignTokens.spacingXs),
        color = textColor,
        fontSize = 14.sp,
        maxLines = 1
    )
}

/**
 * Round "add style" button. The 48dp box minus 6dp padding on each side leaves a 36dp circle,
 * clipped and bordered in textColor.
 */
@Composable
private fun AddStyleItem(
    textColor: Color,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .padding(horizontal = AppTheme.DesignTokens.spacingDefault)
            .size(48.dp)
            .padding(6.dp)
            .clip(CircleShape)
            .border(AppTheme.DesignTokens.strokeThin, textColor, CircleShape)
            .combinedClickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(Res.drawable.ic_add),
            contentDescription = stringResource(Res.string.add),
            tint = textColor
        )
    }
}

/**
 * Switches the active style only when index differs from controller.styleSelect, so tapping the
 * current style does nothing. The order matters. The controller is set first, then local
 * selection, then refresh is bumped so the other controls re-read the controller. Finally the
 * reload is posted and the action bar is told to update.
 */
private fun changeBgTextConfig(
    controller: ReadStyleController,
    actions: ReadStyleActions,
    styleSelectState: MutableIntState,
    refresh: MutableIntState,
    index: Int
) {
    if (index != controller.getStyleSelect()) {
        controller.setStyleSelect(index)
        styleSelectState.intValue = index
        refresh.intValue++
        actions.onPostConfig(listOf(ReadConfigChange.BG, ReadConfigChange.STYLE, ReadConfigChange.PAGE_ANIM, ReadConfigChange.LOAD_CONTENT))
        actions.onPostActionBarChange()
    }
}

/**
 * Selects the style first through changeBgTextConfig, which does nothing if it is already
 * selected. It then asks actions to open the style editor for the same index.
 */
private fun showBgTextConfig(
    actions: ReadStyleActions,
    controller: ReadStyleController,
    styleSelectState: MutableIntState,
    refresh: MutableIntState,
    index: Int
) {
    changeBgTextConfig(controller, actions, styleSelectState, refresh, index)
    actions.showBgTextConfig(index)
}
