/*
 * Builds lookup tables from resource name to compose resource handle, one per resource kind, by
 * running every generated collector function into a fresh mutable map inside a Lazy. Only the
 * drawable and string tables are exposed as Res extensions.
 */
@file:OptIn(InternalResourceApi::class)

package legado.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Built once, on the first read of allDrawableResources; each collector puts its batch of entries
 * into the same map, so a name that appears in two batches keeps the entry from the later
 * collector.
 */
private val allDrawableResourcesLazy = lazy {
    mutableMapOf<String, DrawableResource>().apply {
        run { _collectCommonMainDrawable0Resources(this) }
        run { _collectCommonMainDrawable1Resources(this) }
    }
}
val Res.allDrawableResources: Map<String, DrawableResource> get() = allDrawableResourcesLazy.value
private val allStringResourcesLazy = lazy {
    mutableMapOf<String, StringResource>().apply {
        // Collectors run in the text order of their names, so batches 10 to 14 come before batch
        // 1; the order only matters if two batches share a key.
        run { _collectCommonMainString0Resources(this) }
        run { _collectCommonMainString10Resources(this) }
        run { _collectCommonMainString11Resources(this) }
        run { _collectCommonMainString12Resources(this) }
        run { _collectCommonMainString13Resources(this) }
        run { _collectCommonMainString14Resources(this) }
        run { _collectCommonMainString1Resources(this) }
        run { _collectCommonMainString2Resources(this) }
        run { _collectCommonMainString3Resources(this) }
        run { _collectCommonMainString4Resources(this) }
        run { _collectCommonMainString5Resources(this) }
        run { _collectCommonMainString6Resources(this) }
        run { _collectCommonMainString7Resources(this) }
        run { _collectCommonMainString8Resources(this) }
        run { _collectCommonMainString9Resources(this) }
    }
}
val Res.allStringResources: Map<String, StringResource> get() = allStringResourcesLazy.value
private val allStringArrayResourcesLazy = lazy {
    mutableMapOf<String, StringArrayResource>().apply {
        run { _collectCommonMainArray0Resources(this) }
    }
}
private val allPluralStringResourcesLazy = lazy {
    mutableMapOf<String, Any>().apply {
    }
}
private val allFontResourcesLazy = lazy {
    mutableMapOf<String, Any>().apply {
    }
}
