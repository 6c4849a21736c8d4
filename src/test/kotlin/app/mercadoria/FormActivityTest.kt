package app.mercadoria

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class FormActivityTest {
    private val stub = startStub()
    private lateinit var form: FormActivity

    @After
    fun stopStub() = stub.stop()

    private fun open(intent: android.content.Intent = formIntent()) {
        form = Robolectric.buildActivity(FormActivity::class.java, intent).setup().get()
    }

    private fun field(id: Int) = form.findViewById<EditText>(id)

    private fun branches(): List<Any> {
        val spinner = form.findViewById<Spinner>(R.id.list_view)
        waitFor("the branch list") { spinner.adapter != null }
        return (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
    }

    /** Types [code] into field1 and moves the focus on, as a user leaving the field. */
    private fun lookUp(code: String) {
        field(R.id.field1).apply { requestFocus(); setText(code) }
        field(R.id.field4).requestFocus()
    }

    private fun waitForProduct(name: String) =
        waitFor("product text '$name'") { field(R.id.editTextTextMultiLine).text.toString() == name }

    private fun fill(code: String, validade: String, qtd: String, produto: String) {
        field(R.id.field1).setText(code)
        field(R.id.field2).setText(validade)
        field(R.id.field3).setText("L-42")
        field(R.id.field4).setText(qtd)
        field(R.id.editTextTextMultiLine).setText(produto)
    }

    private fun save(): String? {
        ShadowToast.reset()
        form.findViewById<View>(R.id.save_button).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun branchesOfCompanyTwoFillTheSpinner() {
        open()
        assertEquals(listOf("3 - Centro", "4 - Bairro Novo"), branches())
    }

    @Test
    fun leavingTheCodeFieldLooksUpTheProduct() {
        open()
        lookUp("7891234567802")
        waitForProduct("Café Torrado e Moído 500g")
        lookUp("7890000000000")
        waitForProduct("Produto não encontrado")
    }

    @Test
    fun savingSendsTheEntryAndClearsTheForm() {
        open()
        branches()
        form.findViewById<Spinner>(R.id.list_view).setSelection(1)
        lookUp("7891234567802")
        waitForProduct("Café Torrado e Moído 500g")
        fill("7891234567802", "31/12/2026", "5", field(R.id.editTextTextMultiLine).text.toString())

        save()
        waitFor("the success toast") { ShadowToast.getTextOfLatestToast() == "Sucesso: Lançamento adicionado!" }
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        val expected = """{"codfilial":4,"codbar":"7891234567802","qtd":5,"validade":"2026-12-31","lote":"L-42","data":"$today"}"""
        assertEquals(listOf(JsonParser.parseString(expected)), stub.lancamentos)
        for (id in listOf(R.id.field1, R.id.field2, R.id.field3, R.id.field4, R.id.editTextTextMultiLine)) {
            assertEquals("", field(id).text.toString())
        }
    }

    @Test
    fun invalidEntriesAreRefusedWithTheirToast() {
        open()
        branches()
        val produto = "Café Torrado e Moído 500g"
        fill("", "31/12/2026", "5", produto)
        assertEquals("Por favor, insira o código do produto.", save())
        fill("7891234567802", "", "5", produto)
        assertEquals("Por favor, insira a data de validade.", save())
        fill("7891234567802", "31/12/2026", "2,5", produto)
        assertEquals("Por favor, insira uma quantidade válida.", save())
        fill("7891234567802", "31/12/2026", "5", "Produto não encontrado")
        assertEquals("Produto não encontrado. Verifique o código do produto.", save())
        fill("7891234567802", "2026-12-31", "5", produto)
        assertEquals("Data de validade inválida. Use o formato dd/MM/yyyy.", save())
        assertTrue(stub.lancamentos.isEmpty())

        // A code the API does not know is refused there, with its status.
        fill("7890000000000", "31/12/2026", "5", produto)
        save()
        waitFor("the API's refusal") { ShadowToast.getTextOfLatestToast() == "Erro: 400 Bad Request" }
        assertTrue(stub.lancamentos.isEmpty())
    }

    @Test
    fun withoutTheApiEachCallGivesItsToast() {
        val intent = formIntent()
        stub.stop()
        open(intent)
        waitFor("the branch error") { ShadowToast.getTextOfLatestToast() == "Erro ao buscar filiais" }
        lookUp("7891234567802")
        waitFor("the product error") { ShadowToast.getTextOfLatestToast() == "Erro ao buscar produto" }
    }
}
