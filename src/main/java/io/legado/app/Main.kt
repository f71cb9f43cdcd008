/*
 * Desktop start-up sets a crash handler, opens the database in the data folder and runs the
 * first-start import. It then registers the desktop implementations with the provider registries
 * and queues each non-blank argument as a launch request, all before the Compose window opens. The
 * window shares one WindowState with DesktopPlatformServices and hands its AWT window to that
 * service. It maps minimising to the navigator's lifecycle and shows AppRoot with the same
 * navigator that handles Escape.
 */
package io.legado.app

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.lifecycle.Lifecycle
import io.legado.app.data.AppDatabase
import io.legado.app.data.AppDbProviders
import io.legado.app.help.config.installBaseProviders
import io.legado.app.help.file.AppFilesDirs
import io.legado.app.ui.compose.platform.dispatchAppKeyEvent
import io.legado.app.ui.root.AppNavigator
import io.legado.app.ui.root.AppNavigatorProviders
import io.legado.app.ui.root.AppRoot
import io.legado.app.ui.root.CrashLogProvider
import io.legado.app.ui.root.LaunchRequest
import io.legado.app.ui.root.LaunchRequestBus
import io.legado.app.ui.root.PlatformCapabilityProviders
import io.legado.app.ui.root.PlatformServiceProviders
import io.legado.app.ui.root.desktop.DesktopPlatformCapabilities
import io.legado.app.ui.root.desktop.DesktopPlatformServices
import io.legado.app.help.DefaultDataShared
import kotlinx.coroutines.runBlocking
import legado.ui.generated.resources.Res
import legado.ui.generated.resources.app_name
import org.jetbrains.compose.resources.stringResource
import java.io.File

/** Starts the program; each argument (a file path or a URL) goes to its import. */
fun main(args: Array<String>) {
    installBaseProviders()
    // Each uncaught exception is recorded, then printed, because a default handler replaces the
    // stack trace printing the JVM would otherwise do.
    Thread.setDefaultUncaughtExceptionHandler { t, e ->
        CrashLogProvider.record(t, e)
        e.printStackTrace()
    }
    AppDbProviders.register(AppDatabase.create(File(AppFilesDirs.get().dataDir, "legado.db")))
    // runBlocking holds the main thread until the import ends, so the window opens only afterwards
    // and the database is already registered.
    runBlocking { DefaultDataShared.importOnFirstStart() }
    val windowState = WindowState(size = DpSize(1100.dp, 760.dp))
    val services = DesktopPlatformServices(windowState)
    PlatformServiceProviders.register(services)
    PlatformCapabilityProviders.register(DesktopPlatformCapabilities())
    io.legado.app.ui.book.changesource.ChangeBookSourcePlatformProviders.register(io.legado.app.ui.book.changesource.DesktopChangeBookSourcePlatform)
    io.legado.app.ui.book.changecover.CoverStorageServiceProviders.register(io.legado.app.ui.book.changecover.DesktopCoverStorageService)
    io.legado.app.ui.book.audio.AudioPlayPlatformProviders.register(io.legado.app.ui.book.audio.DesktopAudioPlayPlatform)
    io.legado.app.ui.book.video.VideoPlayPlatformProviders.register(io.legado.app.ui.book.video.DesktopVideoPlayPlatform)
    io.legado.app.ui.book.read.page.provider.registerDesktopTextMeasurer()
    io.legado.app.ui.book.read.ReaderPlatformProviders.register(io.legado.app.ui.book.read.DesktopReaderPlatformProvider)
    val navigator = AppNavigator()
    AppNavigatorProviders.register(navigator)
    args.filter { it.isNotBlank() }.forEach { LaunchRequestBus.send(LaunchRequest.fromArg(it)) }
    application {
        // The app dispatcher sees each key first; otherwise Escape on key down pops the navigator,
        // and the event counts as handled only when pop returns true, since && binds tighter than
        // ||.
        Window(
            onCloseRequest = ::exitApplication,
            state = windowState,
            title = stringResource(Res.string.app_name),
            onKeyEvent = { event ->
                dispatchAppKeyEvent(event) ||
                    event.key == Key.Escape && event.type == KeyEventType.KeyDown && navigator.pop()
            },
        ) {
            services.awtWindow = window
            // Keyed on isMinimized, so it reruns on each change: minimised gives CREATED, restored
            // gives RESUMED.
            LaunchedEffect(windowState.isMinimized) {
                navigator.windowLifecycle = if (windowState.isMinimized) Lifecycle.State.CREATED else Lifecycle.State.RESUMED
            }
            AppRoot(navigator)
        }
    }
}
