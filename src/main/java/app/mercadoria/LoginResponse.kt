/*
 * Groups codempresa, usuario and email into one immutable value compared field by field.
 */
package app.mercadoria

data class LoginResponse(
    val codempresa: Int,
    val usuario: String,
    val email: String
)
