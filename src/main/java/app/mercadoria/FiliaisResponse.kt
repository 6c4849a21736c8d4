/*
 * Holds one record of seven String fields, CEP included, with data-class equality and copy.
 */
package app.mercadoria

data class FiliaisResponse(
    val codigo: String,
    val codempresa: String,
    val nome: String,
    val endereco: String,
    val cidade: String,
    val estado: String,
    val CEP: String
)
