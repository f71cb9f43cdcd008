/*
 * Declares a batch of drawable resource handles and a function that copies them into a name-keyed
 * map. Each handle is a Res.drawable extension property delegated to a private Lazy, so its
 * DrawableResource is made on first access and reused after that. The collector reads every
 * property in this batch, which forces all of them to be built when the drawable table is filled.
 */
@file:OptIn(InternalResourceApi::class)

package legado.ui.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The id carries a drawable prefix, while the item path points into this module's compose
 * resources directory. The empty qualifier set means one variant serves every configuration, and
 * the two -1 values leave the read unrestricted to a byte range of the file.
 */
private val ic_visibility_offLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:ic_visibility_off",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_visibility_off.xml", -1, -1),
    )
)
}

/**
 * Every read of this property returns the same instance held by ic_visibility_offLazy.
 */
public val Res.drawable.ic_visibility_off: DrawableResource by ic_visibility_offLazy

private val ic_deleteLazy: Lazy<DrawableResource> = lazy {
  DrawableResource("drawable:ic_delete",
      setOf(ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_delete.xml", -1, -1)))
}

public val Res.drawable.ic_delete: DrawableResource by ic_deleteLazy

private val ic_volume_upLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:ic_volume_up",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_volume_up.xml", -1, -1),
    )
)
}

public val Res.drawable.ic_volume_up: DrawableResource by ic_volume_upLazy

private val ic_web_outlineLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:ic_web_outline",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_web_outline.xml", -1, -1),
    )
)
}

public val Res.drawable.ic_web_outline: DrawableResource by ic_web_outlineLazy

private val ic_web_service_notiLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:ic_web_service_noti",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/ic_web_service_noti.xml", -1, -1),
    )
)
}

public val Res.drawable.ic_web_service_noti: DrawableResource by ic_web_service_notiLazy

/**
 * Raster images sit beside the XML vectors. Only the file extension in the path differs in how the
 * handle is declared.
 */
private val image_cover_defaultLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:image_cover_default",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/image_cover_default.jpg", -1, -1),
    )
)
}

public val Res.drawable.image_cover_default: DrawableResource by image_cover_defaultLazy

private val image_donate_qrcodeLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:image_donate_qrcode",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/image_donate_qrcode.jpg", -1, -1),
    )
)
}

public val Res.drawable.image_donate_qrcode: DrawableResource by image_donate_qrcodeLazy

private val image_loading_errorLazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:image_loading_error",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/image_loading_error.png", -1, -1),
    )
)
}

public val Res.drawable.image_loading_error: DrawableResource by image_loading_errorLazy

private val outline_filter_alt_24Lazy: Lazy<DrawableResource> = lazy {
      DrawableResource(
  "drawable:outline_filter_alt_24",
    setOf(
      ResourceItem(setOf(), "composeResources/legado.ui.generated.resources/drawable/outline_filter_alt_24.xml", -1, -1),
    )
)
}

public val Res.drawable.outline_filter_alt_24: DrawableResource by outline_filter_alt_24Lazy

/**
 * Keys are the bare names without the drawable prefix: ic_volume_up maps to the handle whose id is
 * drawable:ic_volume_up. put replaces any existing entry with the same key.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable1Resources(map: MutableMap<String, DrawableResource>) {
  map.put("ic_delete", Res.drawable.ic_delete)
  map.put("ic_visibility_off", Res.drawable.ic_visibility_off)
  map.put("ic_volume_up", Res.drawable.ic_volume_up)
  map.put("ic_web_outline", Res.drawable.ic_web_outline)
  map.put("ic_web_service_noti", Res.drawable.ic_web_service_noti)
  map.put("image_cover_default", Res.drawable.image_cover_default)
  map.put("image_donate_qrcode", Res.drawable.image_donate_qrcode)
  map.put("image_loading_error", Res.drawable.image_loading_error)
  map.put("outline_filter_alt_24", Res.drawable.outline_filter_alt_24)
}
