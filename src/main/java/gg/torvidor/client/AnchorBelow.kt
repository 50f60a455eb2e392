package gg.torvidor.client

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Anchor-relative popup positioning. Places the popup below the trigger (flipping above when it
 * doesn't fit below and there's more room above), aligned to the trigger's left/right edge, then
 * clamps it horizontally inside the window with a [marginPx] margin and keeps its top at least
 * [marginPx] from the window's top.
 */
internal class AnchorBelow(
    private val alignEnd: Boolean,
    private val gapPx: Int,
    private val marginPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x0 = if (alignEnd) anchorBounds.right - popupContentSize.width else anchorBounds.left
        // maxOf keeps the upper bound at least marginPx, since coerceIn throws when min exceeds
        // max. Example: window 400, popup 390, margin 8 gives bound 2, raised to 8, so x = 8.
        val x = x0.coerceIn(marginPx, maxOf(marginPx, windowSize.width - popupContentSize.width - marginPx))
        val h = popupContentSize.height
        val belowTop = anchorBounds.bottom + gapPx
        // Free height below the trigger, stopping marginPx short of the window bottom.
        val belowBottom = windowSize.height - belowTop - marginPx
        val aboveBottom = anchorBounds.top - gapPx
        val aboveTop = marginPx
        val below = h <= belowBottom
        // Flipping only happens when the popup doesn't fit below and there is strictly more room
        // above.
        val y = when {
            below -> belowTop
            (aboveBottom - aboveTop) > belowBottom -> aboveBottom - h  // flip above
            else -> belowTop                               // neither side is roomier: place below
        }.coerceAtLeast(marginPx)
        // A flipped popup taller than the room above is pinned at marginPx and may overlap the
        // trigger.
        return IntOffset(x, y)
    }
}
