/*
 * Shows the selected profile's cover as a 24 dp rounded-corner thumbnail, picking the image
 * through coverFor from the profile's version.
 */
package gg.torvidor.client

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LaunchCover(profile: Profile, installed: List<String>) {
    // The profile's own version wins; without one the first installed version is used, and with an
    // empty list null goes on to coverFor.
    val version = profile.minecraftVersion ?: installed.firstOrNull()
    val image: Painter = painterResource(coverFor(version))
    Image(image, null,
        Modifier.size(24.dp).clip(RoundedCornerShape(5.dp)),
        contentScale = ContentScale.Crop)
}
