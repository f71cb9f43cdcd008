/*
 * Shows a dialog for adding or editing a WebDAV server entry with name, url, username and password
 * fields. The fields are local Compose state seeded from the given server. The save icon builds a
 * Server from the current text through getServer and hands it to onSave. The dialog never closes
 * itself: saving only calls onSave, and the close button or an outside dismiss calls onDismiss, so
 * the caller decides when to hide it.
 */
package io.legado.app.ui.book.import_.remote

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation

import io.legado.app.data.entities.Server
import io.legado.app.ui.compose.component.AppDialog
import io.legado.app.ui.compose.component.AppDialogSizes
import io.legado.app.ui.compose.component.AppUnderlineTextField
import io.legado.app.ui.compose.component.DialogTitleBar
import io.legado.app.ui.compose.component.appDialogSize
import io.legado.app.ui.compose.theme.AppTheme
import io.legado.app.utils.KS_JSON

import legado.ui.generated.resources.Res
import legado.ui.generated.resources.action_save
import legado.ui.generated.resources.ic_save
import legado.ui.generated.resources.name

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

@Composable
fun ServerConfigDialog(
    server: Server?,
    onSave: (Server) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = AppTheme.colors
    // Keying remember on server resets every field whenever a different server object is passed
    // in; a null server starts all fields empty.
    var name by remember(server) { mutableStateOf(server?.name ?: "") }
    // The config is read once per server. When server or its WebDAV config is null, the three
    // fields below fall back to empty strings.
    val config = remember(server) { server?.getWebDavConfig() }
    var url by remember(server) { mutableStateOf(config?.url ?: "") }
    var username by remember(server) { mutableStateOf(config?.username ?: "") }
    var password by remember(server) { mutableStateOf(config?.password ?: "") }

    AppDialog(
        onDismissRequest = onDismiss,
        properties = AppDialogSizes.properties()
    ) {
        Surface(
            modifier = Modifier.appDialogSize(),
            shape = AppTheme.DesignTokens.shapeDefault,
            color = colors.fillet
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The title is left empty, so only the close button and the save action fill the
                // bar.
                DialogTitleBar(
                    title = "",
                    onCloseClick = onDismiss,
                    actions = {
                        IconButton(onClick = {
                            onSave(
                                getServer(server, name, url, username, password)
                            )
                        }) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_save),
                                contentDescription = stringResource(Res.string.action_save),
                                tint = colors.primaryText
                            )
                        }
                    }
                )

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = AppTheme.DesignTokens.spacingDefault)
                ) {
                    AppUnderlineTextField(
                        value = name,
                        onValueChange = { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = stringResource(Res.string.name),
                        singleLine = true
                    )

                    // The type is shown as fixed text and cannot be changed, because getServer
                    // always writes WEBDAV.
                    Row(
                        modifier = Modifier.padding(top = AppTheme.DesignTokens.spacingDefault),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "TYPE",
                            color = colors.accent,
                            modifier = Modifier.padding(AppTheme.DesignTokens.spacingDefault)
                        )
                        Text(text = "WEBDAV", color = colors.primaryText)
                    }

                    AppUnderlineTextField(
                        value = url,
                        onValueChange = { url = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = "url",
                        singleLine = true
                    )

                    AppUnderlineTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = "username",
                        singleLine = true
                    )

                    // The transformation only masks what is drawn. The password state and the
                    // saved config still hold the plain text.
                    AppUnderlineTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = "password",
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
            }
        }
    }
}

/**
 * Merges the edited text into a Server ready to save. It never changes the server passed in.
 */
private fun getServer(
    server: Server?,
    name: String,
    url: String,
    username: String,
    password: String
): Server {
    // When editing, it starts from server?.copy(), so fields not assigned below carry over from
    // that copy. When adding, it starts from a fresh Server().
    return (server?.copy() ?: Server()).apply {
        this.name = name
        // The type is forced to WEBDAV even if the original server had another type.
        type = Server.TYPE.WEBDAV
        // The connection details are stored as one JSON string built from WebDavConfig by KS_JSON,
        // not as separate fields. For example, url "u", username "a" and password "p" become a
        // single encoded object in config.
        config = KS_JSON.encodeToString(
            Server.WebDavConfig.serializer(),
            Server.WebDavConfig(url, username, password)
        )
    }
}
