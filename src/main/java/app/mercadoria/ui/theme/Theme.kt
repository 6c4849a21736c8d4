package app.mercadoria.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's Compose theme: Material 3 defaults around the content.
 */
@Composable
fun MercadoriaAppTheme(content: @Composable () -> Unit) {
    // No colour scheme, typography or shapes are passed, so the Material 3 defaults apply.
    MaterialTheme(content = content)
}
