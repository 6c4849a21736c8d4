@file:JvmName("MainActivityKt")

package app.mercadoria

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import app.mercadoria.ui.theme.MercadoriaAppTheme

/**
 * Renders a fixed greeting; an empty name yields "Hello !".
 */
@Composable
fun Greeting(name: String, modifier: Modifier = Modifier) {
    Text(
        text = "Hello $name!",
        modifier = modifier
    )
}

/**
 * Preview only, shown in the IDE with a background.
 */
@Preview(showBackground = true)
@Composable
fun GreetingPreview() {
    MercadoriaAppTheme {
        Greeting("Android")
    }
}
