/*
 * Renders one cosmetic tile of a lazy grid, looked up by index in items. A single equipped flag,
 * from comparing the cosmetic's id with the id stored for its slot in m.equipped, drives the
 * animated ring, the corner badge, the subtitle and the click action built for the tile. Taps go
 * to an EquipClickAction that shares busyState, errorState and mineState with the caller, and
 * busyState also switches the click off for every tile.
 */
package gg.torvidor.client

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope

// One locker grid cell; tapping it equips or unequips the cosmetic.
internal class LockerItemContent(
    private val items: List<Cosmetic>,
    private val m: MyCosmetics,
    private val scope: CoroutineScope,
    private val activity: LauncherActivity,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val mineState: MutableState<MyCosmetics?>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so the grid must use this same
        // list for its positions.
        val cosmetic: Cosmetic = items[index]
        // The flag comes from m, the snapshot given at construction, not from mineState, so the
        // tile changes only when a new m is supplied.
        val equipped: Boolean = m.equipped[cosmetic.slot] == cosmetic.id
        // Whenever equipped flips, the ring fades between the primary colour and transparent over
        // 100 ms. The string labels the animation for inspection tools.
        val ringColor: Color by animateColorAsState(
            if (equipped) Seer.primary else Color.Transparent,
            tween(100),
            "cos-ring",
        )
        // The same card shape clips the tile and shapes the border, so the ring follows the
        // rounded corners.
        val tile: Modifier = Modifier.fadeIn()
            .clip(Seer.card)
            .background(Seer.panel)
            .border(2.dp, ringColor, Seer.card)
        // While busyState is true, taps on every tile are ignored.
        val enabled: Boolean = !busyState.value
        // The action is rebuilt when the cosmetic or the equipped flag changes, so a click always
        // carries the current flag. The three MutableState holders are passed as objects rather
        // than their values, so they need no key.
        val onClick = remember(scope, activity, cosmetic, equipped) {
            EquipClickAction(
                scope,
                busyState,
                errorState,
                activity,
                cosmetic,
                equipped,
                mineState,
            )
        }
        Column(tile.clickable(enabled = enabled, onClick = onClick)) {
            Box(
                Modifier.fillMaxWidth().aspectRatio(1.0f).background(Seer.raised),
                contentAlignment = Alignment.Center,
            ) {
                // Without a preview URL, a shirt icon fills the square instead of a remote image.
                if (cosmetic.previewUrl != null) {
                    // Fit scales the whole picture into the square with an 8 dp inset, without
                    // cropping.
                    AsyncImage(
                        model = cosmetic.previewUrl,
                        contentDescription = cosmetic.name,
                        modifier = Modifier.fillMaxSize().padding(8.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    SeerIcon("shirt", 28.dp, tint = Seer.subtle)
                }
                if (equipped) {
                    Text(
                        "Equipped",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(Seer.primary)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Column(Modifier.padding(10.dp)) {
                Text(
                    cosmetic.name,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // An unequipped tile shows its slot as a label. For example, "back_bling" becomes
                // "Back bling": underscores turn into spaces and the first character is
                // uppercased.
                Text(
                    if (equipped) "Tap to unequip" else cosmetic.slot.replace('_', ' ').replaceFirstChar { it.uppercase() },
                    color = Seer.muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
