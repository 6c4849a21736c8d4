/*
 * Groups six values; codfilial and qtd are Int, while validade and data stay unparsed Strings.
 */
package app.mercadoria

data class LancamentoRequest(
    val codfilial: Int,
    val codbar: String,
    val qtd: Int,
    val validade: String,
    val lote: String,
    val data: String
)
