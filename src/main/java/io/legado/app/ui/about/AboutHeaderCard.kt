/*
 * Renders the about screen's tappable header: a rounded, tinted card with the app name above a
 * description, both read from generated string resources. A tap anywhere on the card calls the
 * caller's onHeaderClick.
 */
package io.legado.app.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import io.legado.app.ui.compose.theme.AppTheme
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.about_description
import legado.ui.generated.resources.app_name
import org.jetbrains.compose.resources.stringResource

@Composable
fun AboutHeaderCard(onHeaderClick: () -> Unit) {
    val colors = AppTheme.colors

    // Modifier order matters: the first padding is the outer margin, clip rounds both the
    // background and the click ripple, and the second padding insets the text. Putting background
    // before clip would leave square corners. The title centers itself despite Alignment.Start,
    // and the description centers through full width plus TextAlign.Center.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(AppTheme.DesignTokens.spacingLg)
            .clip(AppTheme.DesignTokens.shapeDefault)
            .background(colors.bottomBackground)
            .clickable { onHeaderClick() }
            .padding(AppTheme.DesignTokens.spacingLg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 应用名称
        Text(
            text = stringResource(Res.string.app_name),
            modifier = Modifier.align(Alignment.CenterHorizontally),
            color = colors.primaryText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )

        // Uses the same token as the card padding, so the gap between name and description equals
        // the inner inset.
        Spacer(Modifier.height(AppTheme.DesignTokens.spacingLg))

        // 描述文本
        Text(
            text = stringResource(Res.string.about_description),
            modifier = Modifier.fillMaxWidth(),
            color = colors.primaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
    }
}
