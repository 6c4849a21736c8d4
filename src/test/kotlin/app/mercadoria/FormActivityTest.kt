/*
 * Drives FormActivity under Robolectric against the local API stub, which each test instance
 * starts in a field and the @After stops. Each test opens the form with the intent a real sign-in
 * to the stub produces, so the form gets the company, user and email the stub returned. The
 * helpers type into fields, wait on the main looper for the asynchronous answers (branch list,
 * product look-up, toasts) and click save, reading the toast it leaves. Tests cover branch
 * loading, look-up on leaving the code field, saving and its checks, behaviour with the stub
 * stopped, camera permission and scanning, and closing.
 */
package app.mercadoria

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.security.Permission
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class FormActivityTest {
    /**
     * JUnit 4 builds a new instance per test, so each test gets its own stub on a free port, and
     * the URL properties point at it before any activity is built.
     */
    private val stub = startStub()
    private lateinit var form: FormActivity

    @After
    fun stopStub() = stub.stop()

    /**
     * The default argument is evaluated at each call, so it signs in while the stub runs; a test
     * that stops the stub first must build the intent beforehand and pass it in.
     */
    private fun open(intent: android.content.Intent = formIntent()) {
        form = Robolectric.buildActivity(FormActivity::class.java, intent).setup().get()
    }

    private fun field(id: Int) = form.findViewById<EditText>(id)

    /**
     * The branches arrive asynchronously, so this waits until the spinner has an adapter; the
     * tests compare the items with strings such as "3 - Centro".
     */
    private fun branches(): List<Any> {
        val spinner = form.findViewById<Spinner>(R.id.list_view)
        waitFor("the branch list") { spinner.adapter != null }
        return (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
    }

    /** Types [code] into field1 and moves the focus on, as a user leaving the field. */
    private fun lookUp(code: String) {
        field(R.id.field1).apply { requestFocus(); setText(code) }
        // Moving the focus off field1 is what the tests rely on to start the look-up; setting the
        // text alone is not enough for them.
        field(R.id.field4).requestFocus()
    }

    private fun waitForProduct(name: String) =
        waitFor("product text '$name'") { field(R.id.editTextTextMultiLine).text.toString() == name }

    /**
     * The product name is set directly, so the save checks can be tried without a look-up; the lot
     * is always "L-42".
     */
    private fun fill(code: String, validade: String, qtd: String, produto: String) {
        field(R.id.field1).setText(code)
        field(R.id.field2).setText(validade)
        field(R.id.field3).setText("L-42")
        field(R.id.field4).setText(qtd)
        field(R.id.editTextTextMultiLine).setText(produto)
    }

    private fun save(): String? {
        // Resetting first means a toast from an earlier step cannot be mistaken for this save's;
        // null means the click showed no toast straight away, and answers from the API still need
        // waitFor.
        ShadowToast.reset()
        form.findViewById<View>(R.id.save_button).performClick()
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun branchesOfCompanyTwoFillTheSpinner() {
        open()
        // Company 2 comes from the sign-in intent; each item reads "code - name".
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
        // Index 1 is "4 - Bairro Novo", which is why the expected entry has codfilial 4.
        form.findViewById<Spinner>(R.id.list_view).setSelection(1)
        lookUp("7891234567802")
        waitForProduct("Café Torrado e Moído 500g")
        // Reusing the looked-up name lets the product check pass.
        fill("7891234567802", "31/12/2026", "5", field(R.id.editTextTextMultiLine).text.toString())

        save()
        waitFor("the success toast") { ShadowToast.getTextOfLatestToast() == "Sucesso: Lançamento adicionado!" }
        // The entry's data field is today's date in yyyy-MM-dd; the validade 31/12/2026 is sent as
        // 2026-12-31 and the quantity "5" as the number 5.
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        val expected = """{"codfilial":4,"codbar":"7891234567802","qtd":5,"validade":"2026-12-31","lote":"L-42","data":"$today"}"""
        // Both sides are Gson trees, so key order and spacing do not matter.
        assertEquals(listOf(JsonParser.parseString(expected)), stub.lancamentos)
        // After a success all five fields are empty.
        for (id in listOf(R.id.field1, R.id.field2, R.id.field3, R.id.field4, R.id.editTextTextMultiLine)) {
            assertEquals("", field(id).text.toString())
        }
    }

    @Test
    fun invalidEntriesAreRefusedWithTheirToast() {
        open()
        branches()
        val produto = "Café Torrado e Moído 500g"
        // Each fill differs from a valid entry in one field only, so each toast belongs to one
        // check.
        fill("", "31/12/2026", "5", produto)
        assertEquals("Por favor, insira o código do produto.", save())
        fill("7891234567802", "", "5", produto)
        assertEquals("Por favor, insira a data de validade.", save())
        // A comma decimal such as "2,5" is refused.
        fill("7891234567802", "31/12/2026", "2,5", produto)
        assertEquals("Por favor, insira uma quantidade válida.", save())
        fill("7891234567802", "31/12/2026", "5", "Produto não encontrado")
        assertEquals("Produto não encontrado. Verifique o código do produto.", save())
        // The ISO form, an impossible day (31/02) and trailing text are all refused with the same
        // toast.
        for (validade in listOf("2026-12-31", "31/02/2026", "31/12/2026 lote 7")) {
            fill("7891234567802", validade, "5", produto)
            assertEquals("Data de validade inválida. Use o formato dd/MM/yyyy.", save())
        }
        // None of these refusals reached the stub.
        assertTrue(stub.lancamentos.isEmpty())

        // A code the API does not know is refused there, with its status.
        fill("7890000000000", "31/12/2026", "5", produto)
        save()
        // The stub answers 400 for an unknown codbar, and the form shows the status in its toast.
        waitFor("the API's refusal") { ShadowToast.getTextOfLatestToast() == "Erro: 400 Bad Request" }
        assertTrue(stub.lancamentos.isEmpty())
    }

    @Test
    fun withoutTheApiEachCallGivesItsToast() {
        val intent = formIntent()
        // The sign-in has already happened, so only the form's own calls meet a closed port.
        stub.stop()
        open(intent)
        waitFor("the branch error") { ShadowToast.getTextOfLatestToast() == "Erro ao buscar filiais" }

        // With no branch to pick, saving says so.
        fill("7891234567802", "31/12/2026", "5", "Café Torrado e Moído 500g")
        // No branch was loaded, so the spinner is empty.
        assertEquals("Por favor, selecione uma filial.", save())

        // A failed look-up leaves no earlier product name behind to pass the checks.
        lookUp("7891234567819")
        waitFor("the product error") { ShadowToast.getTextOfLatestToast() == "Erro ao buscar produto" }
        assertEquals("", field(R.id.editTextTextMultiLine).text.toString())
    }

    @Test
    fun scanButtonsAskForTheCameraFirst() {
        open()
        form.findViewById<View>(R.id.button2).performClick()
        val request = shadowOf(form).lastRequestedPermission
        assertEquals(listOf(CAMERA), request.requestedPermissions.toList())
        // The test answers the request itself with a denial, using the request code Robolectric
        // recorded.
        form.onRequestPermissionsResult(request.requestCode, arrayOf(CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permissão de câmera necessária para escanear", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withThePermissionEachScanButtonOpensTheCamera() {
        open()
        // Granted up front, each click goes straight to the camera without asking.
        shadowOf(form.application).grantPermissions(CAMERA)
        for (button in listOf(R.id.button2, R.id.button3, R.id.button4)) {
            ShadowToast.reset()
            form.findViewById<View>(button).performClick()
            // The viewfinder shows as soon as the button is clicked, before the camera is bound.
            assertEquals(View.VISIBLE, form.findViewById<View>(R.id.viewFinder).visibility)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            // No machine here has a camera: binding it ends in the activity's own error toast.
            waitFor("the camera") { ShadowToast.getTextOfLatestToast() == "Erro ao abrir a câmera" }
        }
    }

    @Test
    fun closeFinishesTheTaskAndEndsTheProcess() {
        open()
        var exitStatus: Int? = null
        // The manager stops System.exit by throwing, keeping the test JVM alive, and records the
        // status.
        System.setSecurityManager(object : SecurityManager() {
            // Every other check is allowed, so only the exit is intercepted.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) {
                exitStatus = status
                throw SecurityException("System.exit stopped by the test")
            }
        })
        try {
            // The SecurityException thrown by the exit check comes out through performClick.
            assertThrows(SecurityException::class.java) { form.findViewById<View>(R.id.buttonClose).performClick() }
        } finally {
            // Restoring in finally keeps the manager out of later tests even if the assertion
            // fails.
            System.setSecurityManager(null)
        }
        assertEquals(0, exitStatus)
        // The exit threw and ended the click handler, so the finish this shows must have been
        // requested before the exit.
        assertTrue(form.isFinishing)
    }
}
