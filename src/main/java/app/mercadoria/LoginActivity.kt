package app.mercadoria

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.serialization.gson.gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    /**
     * One client per activity instance, configured with Gson so setBody can serialize LoginRequest
     * as JSON.
     */
    private val client = HttpClient(OkHttp) {
        install(ContentNegotiation) {
            gson()
        }
    }

    // Base URL of the sign-in service; the JVM property mercadoria.auth.url points it elsewhere.
    private val authUrl: String
        get() = System.getProperty("mercadoria.auth.url", "https://auth.service.example")

    // The sign-in request in flight, if any.
    private var loginJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val username = findViewById<EditText>(R.id.username)
        val password = findViewById<EditText>(R.id.password)
        val loginButton = findViewById<Button>(R.id.login_button)
        val errorMessage = findViewById<TextView>(R.id.error_message)
        val versionTextView = findViewById<TextView>(R.id.versionTextView)

        // Exibir a versão do APK
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            // versionName can be null, so "N/A" keeps the label readable.
            val version = packageInfo.versionName ?: "N/A"
            versionTextView.text = "Versão: $version"
        } catch (e: Exception) {
            Log.e("LoginActivity", "Erro ao obter a versão do aplicativo", e)
            versionTextView.text = "Versão: N/A"
        }

        // A tap while a request is still running is ignored, so only one FormActivity opens.
        loginButton.setOnClickListener {
            if (loginJob?.isActive == true) return@setOnClickListener
            val usernameInput = username.text.toString()
            val passwordInput = password.text.toString()

            val loginRequest = LoginRequest(usernameInput, passwordInput)

            // Coroutine para fazer a chamada de API, cancelada quando a atividade é destruída
            loginJob = lifecycleScope.launch(Dispatchers.IO) {
                try {
                    val response: HttpResponse = client.post("$authUrl/autenticar") {
                        headers {
                            append("x-api-key", "YOUR_API_KEY") // Token/API Key no cabeçalho
                        }
                        contentType(ContentType.Application.Json) // Usando ContentType da Ktor
                        setBody(loginRequest) // Envio o LoginRequest no corpo
                    }

                    // Only 200 counts as success; any other 2xx status falls through to the
                    // generic error branch.
                    if (response.status == HttpStatusCode.OK) {
                        val responseBody = response.bodyAsText() // Usar `bodyAsText()` na Ktor
                        // Gson builds the object without checking fields, so a body missing
                        // codempresa, usuario or email yields nulls that are passed on as extras.
                        val loginResponse = Gson().fromJson(responseBody, LoginResponse::class.java)

                        // Trocar para a Main Thread para atualizar a UI
                        withContext(Dispatchers.Main) {
                            val intent = Intent(this@LoginActivity, FormActivity::class.java)
                            intent.putExtra("codempresa", loginResponse.codempresa)
                            intent.putExtra("usuario", loginResponse.usuario)
                            intent.putExtra("email", loginResponse.email)
                            startActivity(intent)
                        }
                    } else if (response.status == HttpStatusCode.NotFound) {
                        withContext(Dispatchers.Main) {
                            errorMessage.text = "Usuário ou senha inválidos"
                            errorMessage.visibility = View.VISIBLE
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@LoginActivity, "Erro: ${response.status}", Toast.LENGTH_SHORT)
                                .show()
                            errorMessage.text = "Erro: ${response.status}"
                            errorMessage.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    // Log do erro para ajudar no debug
                    Log.e("LoginActivity", "Erro na chamada de API", e)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(this@LoginActivity, "Erro de autenticação", Toast.LENGTH_SHORT)
                            .show()
                        errorMessage.text = "Usuário ou senha incorretos"
                        errorMessage.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing here releases the OkHttp engine; lifecycleScope has already cancelled a request
        // still in flight, so it touches no view of this activity.
        client.close() // Fecha o cliente Ktor quando a atividade é destruída
    }
}
