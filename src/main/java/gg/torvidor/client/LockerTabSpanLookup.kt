/*
 * Adapts a per-cosmetic span lambda to the index-based span callback a lazy grid expects.
 */
package gg.torvidor.client

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Grid span of the item at an index. */
internal class LockerTabSpanLookup(
    private val span: LazyGridItemSpanScope.(Cosmetic) -> GridItemSpan,
    private val items: List<Cosmetic>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Passes the grid scope as the lambda's receiver and resolves the item by index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
