/*
 * Bundles a usuario and a senha string into one immutable value.
 */
package app.mercadoria

data class LoginRequest(
    val usuario: String,
    val senha: String
)
