/*
 * Shows a background picker made of two panes: a preview of the current background with its name,
 * and a gallery with category chips, a grid of selectable tiles and a browse button. The caller
 * owns which background is chosen: `customPath` and `preset` decide which tile is marked selected,
 * and every tap is reported through a callback rather than changed here. The only local state is
 * the category filter, kept by enum name so it survives recreation. `isPortraitWindow` picks the
 * layout: a stacked column in portrait, and side-by-side panes with four grid columns instead of
 * three in landscape.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ImageSearch
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.background.AppBackgroundCategory
import com.selvero.xyxpos.core.ui.background.AppBackgroundPreset
import com.selvero.xyxpos.core.ui.button.CoreButtonDefaults
import com.selvero.xyxpos.setting.R

/**
 * A non-null `customPath` marks the custom tile selected and a non-null `preset` marks its tile
 * selected. With both null the default tile is selected. Nothing here stops both from being set.
 * In that case the custom and preset tiles both show as selected, and the label below the preview
 * names the preset. `enabled` is passed to every chip, tile and the browse button, so one flag
 * locks the whole picker.
 */
@Composable
fun SettingBackgroundGallery(
    customPath: String?,
    customPreviewPath: String?,
    preset: AppBackgroundPreset?,
    enabled: Boolean,
    onDefault: () -> Unit,
    onCustom: () -> Unit,
    onPreset: (AppBackgroundPreset) -> Unit,
    onBrowse: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The filter is stored as the enum's name, a nullable String that `rememberSaveable` can put
    // in a Bundle with no custom saver. Null means the "All" chip.
    var selectedCategoryName by rememberSaveable { mutableStateOf<String?>(null) }
    // This maps the saved name back to an entry. A name that matches no current entry gives null,
    // so the filter falls back to "All" and does not fail.
    val category = AppBackgroundCategory.entries.firstOrNull { it.name == selectedCategoryName }
    // Read once and used three ways: for the outer layout, for the grid's column count and for
    // which extra texts each pane shows.
    val isPortrait = isPortraitWindow()
    // The preview pane takes its modifier as a parameter so the outer Column or Row can give it a
    // weight. Weights can only be applied in that parent's scope.
    val preview = @Composable { previewModifier: Modifier ->
        Column(
            modifier = previewModifier,
            verticalArrangement = Arrangement.spacedBy(14.sdp()),
        ) {
            Text(
                text = stringResource(R.string.setting_background_preview),
                color = Color(0xFF16171A),
                fontSize = 28.ssp(),
                fontWeight = FontWeight.SemiBold,
            )
            // `weight(1f)` lets this frame take whatever height the title and label texts leave,
            // while the image inside keeps a 16:9 shape centred in it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(16.sdp()))
                    .background(Color(0xFFF2F3F6))
                    .padding(horizontal = 16.sdp(), vertical = 26.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                // The custom path is passed along with a resource id. The id comes from the chosen
                // preset, or falls back to `login_base_bg` when no preset is set.
                SettingBackgroundImagePreview(
                    path = customPath,
                    resId = preset?.imageResId ?: CoreR.mipmap.login_base_bg,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(10.sdp())),
                )
            }
            Text(
                text = backgroundSelectionLabel(customPath = customPath, preset = preset),
                color = Color(0xFF16171A),
                fontSize = 24.ssp(),
            )
            // Only the landscape layout has room for the scope note and the trailing 80 sdp
            // spacer. In portrait both are left out.
            if (!isPortrait) {
                Text(
                    text = stringResource(R.string.setting_background_scope),
                    color = Color(0xFF636B78),
                    fontSize = 22.ssp(),
                )
                Spacer(modifier = Modifier.height(80.sdp()))
            }
        }
    }
    // The gallery pane, like the preview, takes its modifier from the parent so that it can be
    // weighted.
    val galleryContent = @Composable { galleryModifier: Modifier ->
        Column(
            modifier = galleryModifier,
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
        ) {
            // The chips scroll sideways rather than wrap, so the grid keeps the same starting
            // height whatever the screen width or label lengths.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.sdp()),
                verticalAlignment = Alignment.Top,
            ) {
                BackgroundCategoryChip(
                    label = stringResource(R.string.setting_background_all),
                    selected = category == null,
                    enabled = enabled,
                    onClick = remember { { selectedCategoryName = null } },
                )
                // There is one chip per category, in enum declaration order. `remember(item)` keys
                // each cached lambda to its own entry.
                AppBackgroundCategory.entries.forEach { item ->
                    BackgroundCategoryChip(
                        label = stringResource(item.labelRes()),
                        selected = category == item,
                        enabled = enabled,
                        onClick = remember(item) { { selectedCategoryName = item.name } },
                    )
                }
            }
            // The list is rebuilt only when the filter changes. With `category` set to CAFE, only
            // presets whose `category` is CAFE remain. With null, every preset is kept in
            // declaration order.
            val presets = remember(category) {
                AppBackgroundPreset.entries.filter { category == null || it.category == category }
            }
            // Each filter gets a new grid state, so switching categories starts the grid back at
            // the top instead of keeping the old scroll offset.
            val gridState = remember(category) { LazyGridState() }
            LazyVerticalGrid(
                modifier = Modifier.fillMaxWidth().weight(1f),
                state = gridState,
                columns = GridCells.Fixed(if (isPortrait) 3 else 4),
                verticalArrangement = Arrangement.spacedBy(14.sdp()),
                horizontalArrangement = Arrangement.spacedBy(14.sdp()),
            ) {
                // The default tile comes first, and only under "All" or GENERAL. The other
                // categories list just their own presets, followed by the custom tile.
                if (category == null || category == AppBackgroundCategory.GENERAL) {
                    item(key = "default", contentType = "image") {
                        BackgroundGalleryTile(
                            label = stringResource(R.string.setting_background_default),
                            imagePath = null,
                            preset = null,
                            selected = customPath == null && preset == null,
                            enabled = enabled,
                            onClick = onDefault,
                        )
                    }
                }
                // `storageId` is used as the lazy key, so it must be unique across all presets.
                // Compose rejects duplicate keys in a lazy grid.
                items(
                    count = presets.size,
                    key = { index -> presets[index].storageId },
                    contentType = { "image" },
                ) { index ->
                    val item = presets[index]
                    BackgroundGalleryTile(
                        label = stringResource(item.labelRes()),
                        imagePath = null,
                        preset = item,
                        selected = preset == item,
                        enabled = enabled,
                        onClick = { onPreset(item) },
                    )
                }
                // The custom tile comes last in every category. Its own content type keeps Compose
                // from reusing an image tile's composition for it.
                item(key = "custom", contentType = "custom") {
                    BackgroundGalleryTile(
                        label = stringResource(R.string.setting_background_custom),
                        imagePath = customPreviewPath,
                        preset = null,
                        selected = customPath != null,
                        enabled = enabled,
                        onClick = onCustom,
                        isCustom = true,
                    )
                }
            }
            // The browse button is defined once and placed differently per orientation. The caller
            // passes the width or weight it needs.
            val browse = @Composable { browseModifier: Modifier ->
                TextButton(
                    onClick = onBrowse,
                    enabled = enabled,
                    modifier = browseModifier.heightIn(min = 52.sdpAtLeast(44f)),
                    contentPadding = CoreButtonDefaults.contentPadding(),
                ) {
                    // The icon is decorative; the text next to it already gives the button its
                    // accessible label.
                    Icon(
                        imageVector = Icons.Filled.ImageSearch,
                        contentDescription = null,
                        tint = SettingBackgroundColors.Accent,
                        modifier = Modifier.size(24.sdp()),
                    )
                    Spacer(modifier = Modifier.width(10.sdp()))
                    Text(
                        text = stringResource(R.string.setting_background_browse),
                        color = SettingBackgroundColors.Accent,
                        fontSize = 22.ssp(),
                    )
                }
            }
            // In portrait the button fills the width and the formats note goes on its own line
            // below it. In landscape they share one row in a 1.1 : 1 split, with the note
            // right-aligned.
            if (isPortrait) {
                browse(Modifier.fillMaxWidth())
                Text(
                    text = stringResource(R.string.setting_background_formats),
                    color = Color(0xFF687382),
                    fontSize = 20.ssp(),
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    browse(Modifier.weight(1.1f))
                    Text(
                        text = stringResource(R.string.setting_background_formats),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF687382),
                        fontSize = 20.ssp(),
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
    // In portrait the preview gets 36% of the height and the gallery gets 64%. In landscape the
    // widths are split 720 : 600 after the 40 sdp gap, so the preview takes about 54.5% of the
    // rest.
    if (isPortrait) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(16.sdp()),
        ) {
            preview(Modifier.fillMaxWidth().weight(0.36f))
            galleryContent(Modifier.fillMaxWidth().weight(0.64f))
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(40.sdp()),
            verticalAlignment = Alignment.Top,
        ) {
            preview(Modifier.weight(720f).fillMaxHeight())
            galleryContent(Modifier.weight(600f).fillMaxHeight())
        }
    }
}

/**
 * A filter chip exposed to accessibility as a tab. A selected chip gets a warm fill, an orange
 * border and darker orange text. An unselected chip has a grey fill and no border.
 */
@Composable
private fun BackgroundCategoryChip(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The 48 sdp minimum height, with the `sdpAtLeast(44f)` floor, keeps every chip at the same
    // touch-target height however short its label is.
    Surface(
        modifier = Modifier
            .heightIn(min = 48.sdpAtLeast(44f))
            .selectable(
                selected = selected,
                onClick = onClick,
                enabled = enabled,
                role = Role.Tab,
            ),
        shape = RoundedCornerShape(24.sdp()),
        color = Color(if (selected) 0xFFFFF0E8 else 0xFFF3F4F6),
        border = if (selected) BorderStroke(1.sdp(), Color(0xFFFF5C00)) else null,
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 14.sdp(), vertical = 8.sdp()),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = label,
                color = Color(if (selected) 0xFFBC4300 else 0xFF404956),
                fontSize = 22.ssp(),
            )
        }
    }
}

/**
 * One selectable tile, exposed as a radio button. The border is 2 sdp and orange when selected, 1
 * sdp and grey otherwise. `isCustom` is only checked together with a missing `imagePath`, to show
 * the import icon instead of a preview.
 */
@Composable
internal fun BackgroundGalleryTile(
    label: String,
    imagePath: String?,
    preset: AppBackgroundPreset?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    isCustom: Boolean = false,
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = selected,
                onClick = onClick,
                enabled = enabled,
                role = Role.RadioButton,
            ),
        shape = RoundedCornerShape(12.sdp()),
        color = Color.White,
        border = BorderStroke(
            width = (if (selected) 2 else 1).sdp(),
            color = Color(if (selected) 0xFFFF5C00 else 0xFFDBDFE6),
        ),
    ) {
        Column(
            modifier = Modifier.padding(6.sdp()),
            verticalArrangement = Arrangement.spacedBy(7.sdp()),
        ) {
            // A fixed aspect ratio gives every thumbnail in a row the same height, whatever the
            // image. The grey background shows behind the import icon and behind any area the
            // image leaves uncovered.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.3297873f)
                    .clip(RoundedCornerShape(8.sdp()))
                    .background(Color(0xFFF4F5F7)),
                contentAlignment = Alignment.TopStart,
            ) {
                // A custom tile without a chosen image shows the import icon instead of a preview
                if (isCustom && imagePath == null) {
                    Image(
                        painter = painterResource(R.drawable.background_import),
                        contentDescription = null,
                        modifier = Modifier.size(33.sdp()).align(Alignment.Center),
                    )
                } else {
                    // Preset tiles pass a null path with the preset's resource id. The default
                    // tile passes neither, so it gets `login_base_bg`. The custom tile passes its
                    // preview path.
                    SettingBackgroundImagePreview(
                        path = imagePath,
                        resId = preset?.imageResId ?: CoreR.mipmap.login_base_bg,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                // This is declared after the image, so the Box draws the check badge on top of it
                // in the top-right corner.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.sdp())
                            .size(26.sdp())
                            .background(Color(0xFFFF5C00), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.background_check),
                            contentDescription = null,
                            modifier = Modifier.size(18.sdp()),
                        )
                    }
                }
            }
            // The minimum height and the two-line limit keep tiles with one-line and two-line
            // names the same height within a row. Longer names end in an ellipsis.
            Text(
                text = label,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 37.sdp()),
                color = SettingBackgroundColors.Ink,
                fontSize = 20.ssp(),
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Chooses the name the same way the preview does: the preset first, then "custom" if a path is
 * set, otherwise "default". For example, a null preset with a non-null `customPath` gives the
 * custom string. It is composable only because `stringResource` needs a composition.
 */
@Composable
fun backgroundSelectionLabel(customPath: String?, preset: AppBackgroundPreset?): String =
    stringResource(
        preset?.labelRes()
            ?: if (customPath == null) R.string.setting_background_default else R.string.setting_background_custom,
    )

/**
 * The `when` is exhaustive over the enum, so adding a category will not compile until it is given
 * a label here.
 */
private fun AppBackgroundCategory.labelRes(): Int = when (this) {
    AppBackgroundCategory.FOOD -> R.string.setting_background_category_food
    AppBackgroundCategory.CAFE -> R.string.setting_background_category_cafe
    AppBackgroundCategory.BAKERY -> R.string.setting_background_category_bakery
    AppBackgroundCategory.BAR -> R.string.setting_background_category_bar
    AppBackgroundCategory.GENERAL -> R.string.setting_background_category_general
}

/**
 * This is also exhaustive, so each new preset needs a string mapping before the build succeeds. It
 * is internal so other parts of this module can reuse the same names.
 */
internal fun AppBackgroundPreset.labelRes(): Int = when (this) {
    AppBackgroundPreset.RESTAURANT_NIGHT -> R.string.setting_background_preset_restaurant_night
    AppBackgroundPreset.FAST_FOOD -> R.string.setting_background_preset_fast_food
    AppBackgroundPreset.PIZZA -> R.string.setting_background_preset_pizza
    AppBackgroundPreset.FOOD_TRUCK -> R.string.setting_background_preset_food_truck
    AppBackgroundPreset.COFFEE -> R.string.setting_background_preset_coffee
    AppBackgroundPreset.TEA -> R.string.setting_background_preset_tea
    AppBackgroundPreset.FRUIT_DRINK -> R.string.setting_background_preset_fruit_drink
    AppBackgroundPreset.BAKERY -> R.string.setting_background_preset_bakery
    AppBackgroundPreset.PATISSERIE -> R.string.setting_background_preset_patisserie
    AppBackgroundPreset.BREAD -> R.string.setting_background_preset_bread
    AppBackgroundPreset.AMBER_BAR -> R.string.setting_background_preset_amber_bar
    AppBackgroundPreset.ROOFTOP_BAR -> R.string.setting_background_preset_rooftop_bar
    AppBackgroundPreset.CRAFT_PUB -> R.string.setting_background_preset_craft_pub
    AppBackgroundPreset.ORIGINAL_POS -> R.string.setting_background_preset_original_pos
    AppBackgroundPreset.SOFT -> R.string.setting_background_preset_soft
    AppBackgroundPreset.MOUNTAIN -> R.string.setting_background_preset_mountain
    AppBackgroundPreset.FOREST -> R.string.setting_background_preset_forest
    AppBackgroundPreset.COAST -> R.string.setting_background_preset_coast
    AppBackgroundPreset.GEOMETRY -> R.string.setting_background_preset_geometry
    AppBackgroundPreset.BLUE_GRADIENT -> R.string.setting_background_preset_blue_gradient
    AppBackgroundPreset.STONE -> R.string.setting_background_preset_stone
    AppBackgroundPreset.FABRIC -> R.string.setting_background_preset_fabric
    AppBackgroundPreset.SAND -> R.string.setting_background_preset_sand
    AppBackgroundPreset.BRAND_LIGHT -> R.string.setting_background_preset_brand_light
    AppBackgroundPreset.BRAND_NAVY -> R.string.setting_background_preset_brand_navy
}
