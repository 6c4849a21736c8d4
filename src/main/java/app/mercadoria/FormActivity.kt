/*
 * Runs a stock-entry form: the user fills in a product code, an expiry date, a batch and a
 * quantity, picks a branch from a list loaded from the inventory API, and posts the entry back to
 * that API. Three buttons open the back camera through CameraX, and three boolean flags decide
 * whether each analysed frame goes to ML Kit barcode scanning or to text recognition. The first
 * usable result fills its field, clears the flag and unbinds the camera. Network calls run in
 * lifecycleScope on the IO dispatcher and switch to the main dispatcher for each view update.
 * Saving runs validateFields, then saveLancamento, then clearFields after a 200 reply.
 */
package app.mercadoria

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.gson.gson
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View state lives in the lateinit fields set in onCreate. The scan flags are written on the main
 * thread and read by the analyzer on cameraExecutor. ML Kit task listeners added without an
 * executor run on the main thread, so the scan callbacks can touch views directly.
 */
class FormActivity : AppCompatActivity() {

    /**
     * field1 holds the product code (filled by the barcode scanner, and it triggers the product
     * lookup), field2 the expiry date as dd/MM/yyyy, field3 the batch, and field4 the integer
     * quantity.
     */
    private lateinit var field1: EditText
    private lateinit var field2: EditText
    private lateinit var field3: EditText
    private lateinit var field4: EditText
    /**
     * Holds the product name returned by fetchProdutoData, or the fixed not-found text;
     * validateFields reads it to decide whether a product was found.
     */
    private lateinit var editTextTextMultiLine: EditText
    private lateinit var spinner: Spinner
    /**
     * button2 scans a barcode into field1, button3 reads text into field2, and button4 reads text
     * into field3.
     */
    private lateinit var button2: Button
    private lateinit var button3: Button
    private lateinit var button4: Button
    private lateinit var buttonClose: Button
    private lateinit var saveButton: Button
    private lateinit var previewView: PreviewView
    /**
     * Single thread on which the ImageAnalysis analyzer runs, so frames are handled one at a time;
     * created in onCreate and shut down in onDestroy.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * The buttons set these so that at most one is true; the analyzer tests them in the order
     * barcode, field2 text, field3 text.
     */
    private var isScanningBarcode = false
    private var isScanningText = false
    private var isScanningTextForField3 = false

    /**
     * One client is shared by every request. The gson content negotiation lets body<T>() decode
     * JSON into the response classes and lets setBody send LancamentoRequest as JSON. The client
     * is closed in onDestroy.
     */
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            gson()
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the camera permission reply.
         */
        private const val REQUEST_CAMERA_PERMISSION = 100
        private const val TAG = "FormActivity"

        // Base URL of the inventory API; the JVM property mercadoria.api.url points it elsewhere.
        private val apiUrl: String
            get() = System.getProperty("mercadoria.api.url", "https://api.inventory-service.example")
    }

    /**
     * Every findViewById runs before fetchFiliaisData and before any listener is attached, because
     * the coroutines and listeners read these lateinit fields; cameraExecutor is created before
     * any button can start the camera.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form)

        // Inicializando os componentes (EditTexts, Buttons, etc.)
        field1 = findViewById(R.id.field1)
        field2 = findViewById(R.id.field2)
        field3 = findViewById(R.id.field3)
        field4 = findViewById(R.id.field4)
        editTextTextMultiLine = findViewById(R.id.editTextTextMultiLine)
        button2 = findViewById(R.id.button2)
        button3 = findViewById(R.id.button3)
        button4 = findViewById(R.id.button4)
        buttonClose = findViewById(R.id.buttonClose)
        saveButton = findViewById(R.id.save_button)
        previewView = findViewById(R.id.viewFinder)
        spinner = findViewById(R.id.list_view)

        cameraExecutor = Executors.newSingleThreadExecutor()

        buttonClose.setOnClickListener {
            finishAffinity() // Fecha esta atividade e todas as atividades da mesma tarefa
            System.exit(0) // Garante que o Android encerre completamente a aplicação
        }

        // Configuração do Spinner com dados da API
        fetchFiliaisData()

        // Salva o lançamento ao clicar no botão "Salvar"
        saveButton.setOnClickListener {
            // Validation runs first, and saveLancamento is reached only when every check passes.
            attemptSaveLancamento()
        }

        // Buscar dados do produto ao sair do campo field1
        field1.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) { // Quando o usuário sai do campo
                // Runs on every focus loss, so leaving the field again with the same code repeats
                // the lookup; an empty code makes no request.
                val codigo = field1.text.toString()
                if (codigo.isNotEmpty()) {
                    fetchProdutoData(codigo) // Faz a chamada à API do produto
                }
            }
        }

        // Each scan button sets its flag before the delayed startCamera, so the first analysed
        // frame is already routed to the right recognizer. Without the permission, only the
        // request is made here, and the flags stay as they were.
        button2.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                previewView.visibility = PreviewView.VISIBLE
                isScanningBarcode = true
                isScanningText = false
                isScanningTextForField3 = false
                Handler(Looper.getMainLooper()).postDelayed({ startCamera() }, 500) // Pequeno delay para inicializar
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
        // Same flow as button2, but frames go to text recognition and the result goes into field2.
        button3.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                previewView.visibility = PreviewView.VISIBLE
                isScanningBarcode = false
                isScanningText = true
                isScanningTextForField3 = false
                Handler(Looper.getMainLooper()).postDelayed({ startCamera() }, 500) // Pequeno delay para inicializar
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
        // Same flow, with the recognized text going into field3.
        button4.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                previewView.visibility = PreviewView.VISIBLE
                isScanningBarcode = false
                isScanningText = false
                isScanningTextForField3 = true
                Handler(Looper.getMainLooper()).postDelayed({ startCamera() }, 500) // Pequeno delay para inicializar
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
            }
        }
    }

    /**
     * getInstance returns a future, and the listener runs on the main executor, so binding happens
     * on the main thread. Preview draws into previewView, and ImageAnalysis passes each frame to
     * the analyzer. Binding to this activity ties the camera to its lifecycle. Any failure while
     * getting the provider or binding is caught, logged and shown as a toast.
     */
    private fun startCamera() {
        Log.d(TAG, "Iniciando a câmera...")
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            try {
                val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder()
                    .build()
                    .also {
                        it.setSurfaceProvider(previewView.surfaceProvider)
                    }

                val imageAnalyzer = ImageAnalysis.Builder()
                    .build()
                    .also {
                        // The mode is chosen again for every frame, so a flag cleared by a scan
                        // result takes effect on the next frame without rebinding.
                        it.setAnalyzer(cameraExecutor) { imageProxy ->
                            if (isScanningBarcode) {
                                processBarcodeImage(imageProxy)
                            } else if (isScanningText) {
                                processTextImage(imageProxy, field2)
                            } else if (isScanningTextForField3) {
                                processTextImage(imageProxy, field3)
                            }
                        }
                    }

                // Dropping earlier bindings first means that pressing another scan button replaces
                // the running use cases rather than adding a second set.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalyzer)
                Log.d(TAG, "Câmera iniciada com sucesso.")
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao iniciar a câmera", e)
                Toast.makeText(this, "Erro ao abrir a câmera", Toast.LENGTH_SHORT).show()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Each ImageProxy must be closed before CameraX delivers the next frame. A frame with no image
     * is closed at once. Otherwise the proxy is closed in the complete listener, which fires after
     * success and after failure alike. The rotation is passed so that ML Kit sees the frame
     * upright.
     */
    private fun processBarcodeImage(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        val scanner = BarcodeScanning.getClient()

        scanner.process(image)
            .addOnSuccessListener { barcodes ->
                for (barcode in barcodes) {
                    // Only EAN-13 codes are taken, and other formats are skipped so scanning goes
                    // on with later frames. The first EAN-13 in the list fills field1, stops the
                    // camera and starts the lookup; a null rawValue is passed on as an empty code.
                    if (barcode.format == Barcode.FORMAT_EAN_13) {
                        Log.d(TAG, "Código EAN-13 detectado: ${barcode.rawValue}")
                        field1.setText(barcode.rawValue)
                        isScanningBarcode = false
                        stopCamera()
                        fetchProdutoData(barcode.rawValue ?: "") // Busca as informações do produto
                        break
                    }
                }
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "Erro ao escanear código de barras", exception)
            }
            .addOnCompleteListener {
                imageProxy.close()
            }
    }

    /**
     * visionText.text is all of the recognized text in the frame, so a multi-line label goes into
     * targetField whole. An empty result keeps the camera running for the next frame. A non-empty
     * result clears both text flags, whichever field was the target, and stops the camera.
     */
    private fun processTextImage(imageProxy: ImageProxy, targetField: EditText) {
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            imageProxy.close()
            return
        }
        val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
        val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                if (visionText.text.isNotEmpty()) {
                    Log.d(TAG, "Texto escaneado: ${visionText.text}")
                    targetField.setText(visionText.text)
                    isScanningText = false
                    isScanningTextForField3 = false
                    stopCamera()
                } else {
                    Log.d(TAG, "Nenhum texto encontrado.")
                }
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "Erro ao escanear texto", exception)
            }
            .addOnCompleteListener {
                imageProxy.close()
            }
    }

    /**
     * Sends a GET to /produto/{codigo}, with the code inserted into the path as typed. A 200 reply
     * puts produto_acento into the name box, and a 404 reply writes the not-found text. Any other
     * status or exception clears the box, so a name left from an earlier code cannot let
     * validateFields pass.
     */
    private fun fetchProdutoData(codigo: String) {
        // Iniciar chamada à API com o código de barras para buscar o nome do produto
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val call = client.get("$apiUrl/produto/$codigo") {
                    headers {
                        append("x-api-key", "YOUR_API_KEY")
                    }
                }

                if (call.status == HttpStatusCode.OK) {
                    val produtoResponse = call.body<ProdutoResponse>()
                    withContext(Dispatchers.Main) {
                        editTextTextMultiLine.setText(produtoResponse.produto_acento)
                    }
                } else if (call.status == HttpStatusCode.NotFound) {
                    withContext(Dispatchers.Main) {
                        // This text must stay identical to the string that validateFields compares
                        // against, or a missing product would pass validation.
                        editTextTextMultiLine.setText("Produto não encontrado")
                    }
                } else {
                    Log.e(TAG, "Erro: ${call.status}")
                    withContext(Dispatchers.Main) {
                        editTextTextMultiLine.text.clear() // O nome anterior não vale para este código
                        Toast.makeText(this@FormActivity, "Erro: ${call.status}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao buscar dados do produto", e)
                withContext(Dispatchers.Main) {
                    editTextTextMultiLine.text.clear()
                    Toast.makeText(this@FormActivity, "Erro ao buscar produto", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Called once from onCreate to fill the branch spinner from GET /filiais/2. Each entry becomes
     * "codigo - nome"; for example, code 7 and name Loja Norte give "7 - Loja Norte", which
     * saveLancamento later splits on " - ". On failure the spinner keeps no adapter, selectedItem
     * stays null, and saving stops at the branch check.
     */
    private fun fetchFiliaisData() {
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val call = client.get("$apiUrl/filiais/2") {
                    headers {
                        append("x-api-key", "YOUR_API_KEY")
                    }
                }

                if (call.status == HttpStatusCode.OK) {
                    val filiaisResponse = call.body<List<FiliaisResponse>>()
                    withContext(Dispatchers.Main) {
                        val options = filiaisResponse.map { "${it.codigo} - ${it.nome}" }
                        val adapter = ArrayAdapter(this@FormActivity, android.R.layout.simple_spinner_item, options)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        spinner.adapter = adapter
                    }
                } else {
                    Log.e(TAG, "Erro: ${call.status}")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@FormActivity, "Erro: ${call.status}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao buscar dados das filiais", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FormActivity, "Erro ao buscar filiais", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Expects validateFields to have passed. It builds the request from the form on the main
     * thread and sends it from a coroutine. An early return, for a missing branch or a bad date,
     * shows a toast and sends nothing.
     */
    private fun saveLancamento() {
        // The filial code is the text before " - " in the spinner label built in fetchFiliaisData,
        // e.g. "12 - Centro" gives 12; with no list loaded or a non-numeric prefix nothing is saved.
        val selectedFilial = spinner.selectedItem?.toString()?.split(" - ")?.get(0)?.toIntOrNull()
            ?: run { // Obter o código da filial do item selecionado
                Toast.makeText(this, "Por favor, selecione uma filial.", Toast.LENGTH_SHORT).show()
                return
            }
        val codBar = field1.text.toString()
        val qtd = field4.text.toString().toIntOrNull() ?: 0
        val validadeStr = field2.text.toString()
        // The batch is not checked anywhere and is sent as typed, empty included.
        val lote = field3.text.toString() // Número do lote

        // Converter a data de validade para o formato "yyyy-MM-dd"
        val inputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { isLenient = false }
        val outputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        val validadeFormatada: String
        try {
            // Strict parsing: isLenient false rejects impossible dates such as 31/02/2025. parse
            // returns null when the text does not start with a date, and the ParsePosition check
            // rejects leftover text such as "05/03/2025x". A valid "05/03/2025" becomes
            // "2025-03-05".
            val position = ParsePosition(0)
            val validadeDate: Date? = inputFormat.parse(validadeStr, position)
            if (validadeDate == null || validadeStr.substring(position.index).isNotBlank()) {
                throw IllegalArgumentException("Formato de data inválido")
            }
            // The try assigns validadeFormatada, and the catch returns, so the value is always set
            // when the request is built.
            validadeFormatada = outputFormat.format(validadeDate)
        } catch (e: Exception) {
            Toast.makeText(this, "Data de validade inválida. Use o formato dd/MM/yyyy.", Toast.LENGTH_SHORT).show()
            return
        }

        // Data atual para o campo data
        val dataAtualFormatada = outputFormat.format(Date())

        // Construir o objeto de requisição
        val lancamentoRequest = LancamentoRequest(
            codfilial = selectedFilial,
            codbar = codBar,
            qtd = qtd,
            validade = validadeFormatada,
            lote = lote,
            data = dataAtualFormatada
        )

        // Enviar a requisição para a API
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The same key header is sent on every call, and setBody sends the request
                // JSON-encoded by the gson converter.
                val call = client.post("$apiUrl/lancamentos") {
                    headers {
                        append("x-api-key", "YOUR_API_KEY")
                    }
                    contentType(ContentType.Application.Json)
                    setBody(lancamentoRequest)
                }

                // Exibir mensagem de sucesso ou erro
                withContext(Dispatchers.Main) {
                    // Only a 200 reply counts as success and clears the form; any other status
                    // leaves the fields filled so the user can try again.
                    if (call.status == HttpStatusCode.OK) {
                        // The reply body is read as text and discarded.
                        call.body<String>()
                        Toast.makeText(this@FormActivity, "Sucesso: Lançamento adicionado!", Toast.LENGTH_LONG).show()
                        clearFields()
                    } else {
                        Toast.makeText(this@FormActivity, "Erro: ${call.status}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erro ao salvar lançamento", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@FormActivity, "Erro ao salvar lançamento", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Runs the checks in order and stops at the first failure, each with its own toast. The
     * product check depends on fetchProdutoData having run, so a code typed without leaving field1
     * leaves the name empty and blocks saving. Quantity has to parse as Int: "12" and "-3" pass,
     * while "1.5" fails.
     */
    private fun validateFields(): Boolean {
        val codigo = field1.text.toString().trim()
        val validade = field2.text.toString().trim()
        val quantidadeStr = field4.text.toString().trim()
        val produtoInfo = editTextTextMultiLine.text.toString().trim() // Nome do produto retornado pela API

        // Validação do campo de código do produto
        if (codigo.isEmpty()) {
            Toast.makeText(this, "Por favor, insira o código do produto.", Toast.LENGTH_SHORT).show()
            return false
        }

        // Validação do campo de data de validade
        if (validade.isEmpty()) {
            Toast.makeText(this, "Por favor, insira a data de validade.", Toast.LENGTH_SHORT).show()
            return false
        }

        // Validação da quantidade
        val quantidade = quantidadeStr.toIntOrNull()
        if (quantidadeStr.isEmpty() || quantidade == null) {
            Toast.makeText(this, "Por favor, insira uma quantidade válida.", Toast.LENGTH_SHORT).show()
            return false
        }

        // Validação para garantir que o produto foi encontrado
        if (produtoInfo.isEmpty() || produtoInfo == "Produto não encontrado") {
            Toast.makeText(this, "Produto não encontrado. Verifique o código do produto.", Toast.LENGTH_SHORT).show()
            return false
        }

        // Se todas as validações forem bem-sucedidas
        return true
    }

    /**
     * Runs validation first, so saveLancamento only ever sees a form that has passed the checks.
     */
    private fun attemptSaveLancamento() {
        if (validateFields()) {
            saveLancamento()
        }
    }

    /**
     * Empties the text fields and the product name after a successful save; the spinner keeps its
     * selection, so the next entry goes to the same branch.
     */
    private fun clearFields() {
        field1.text.clear()
        field2.text.clear()
        field3.text.clear()
        field4.text.clear()
        editTextTextMultiLine.text.clear()
    }

    /**
     * Hides the preview and unbinds every use case, which stops the analyzer receiving frames.
     * get() waits on the provider future, and any error is only logged.
     */
    private fun stopCamera() {
        try {
            previewView.visibility = PreviewView.GONE // Ocultar PreviewView
            val cameraProvider = ProcessCameraProvider.getInstance(this).get()
            cameraProvider.unbindAll() // Desvincular os casos de uso da câmera
            Log.d(TAG, "Câmera parada e PreviewView ocultado.")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao parar a câmera", e)
        }
    }

    /**
     * Only the first result is checked, since the request asks for CAMERA alone. On a grant the
     * camera starts at once, without the 500 ms delay, using whatever scan flags are already set.
     * A denial, or any other request code, shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            previewView.visibility = PreviewView.VISIBLE
            startCamera()
        } else {
            Toast.makeText(this, "Permissão de câmera necessária para escanear", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * shutdown stops cameraExecutor from taking new frames while a frame already running may
     * finish; closing the client releases the OkHttp engine shared by all requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        client.close()
    }
}
