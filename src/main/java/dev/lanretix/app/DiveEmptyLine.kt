package dev.lanretix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The dive list's empty-state line, in the muted colour. */
@Composable
internal fun LazyItemScope.DiveEmptyLine(row: ShadeRow, model: AppModel) {
    // The wording comes from emptyLine for this row and model; only the colour is fixed here.
    Text(emptyLine(row, model), color = Cs.muted)
}
