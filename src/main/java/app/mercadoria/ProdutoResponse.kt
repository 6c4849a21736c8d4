/*
 * Holds one product's fields. All of them are strings, including peso, quantidade_embalagem and
 * preco_medio, so numbers stay text until something parses them.
 */
package app.mercadoria

data class ProdutoResponse(
    val codbar: String,
    val produto: String,
    val produto_upper: String,
    val produto_acento: String,
    val peso: String,
    val ncm: String,
    val cest_codigo: String,
    val embalagem: String,
    val quantidade_embalagem: String,
    val foto_png: String,
    val foto_webp: String,
    val foto_jpg500: String,
    val img_gtin: String,
    val preco_medio: String,
    val marca: String,
    val categoria: String
)
