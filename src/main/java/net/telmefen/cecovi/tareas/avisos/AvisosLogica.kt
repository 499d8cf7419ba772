package net.telmefen.cecovi.tareas.avisos

import java.io.UnsupportedEncodingException
import org.json.JSONObject

/**
 *  Lógica pura del puente con ntfy: parseo de mensajes JSON, construcción de
 *  la URL de suscripción y validación de seguridad.
 */
object AvisosLogica {

    /** Ámbitos de id de notificación, disjuntos por tipo de aviso. */
    const val ID_RETRASO = 100_000
    const val ID_TAREA = 200_000
    const val ID_ACCESO = 300_000
    const val ID_OTRO = 400_000

    /** Esquema de los enlaces propios de la app. */
    const val ESQUEMA = "cecovitareas"

    data class Evento(
        val tipo: String,
        val id: String,
        val tiempo: Long,
        val titulo: String,
        val mensaje: String,
        val enlace: String?,
        val secuencia: String?,
    ) {
        override fun toString(): String =
            "Evento(tipo=" + tipo + ", id=" + id + ", tiempo=" + tiempo + ", titulo=" + titulo + ", mensaje=" +
                mensaje + ", enlace=" + enlace + ", secuencia=" + secuencia + ")"
    }

    /** Parsea una línea NDJSON de ntfy. Devuelve null si la línea está vacía,
     *  no es JSON válido o no trae `event`. */
    fun parsear(linea: String): Evento? {
        if (linea.isBlank()) return null
        return try {
            val j = JSONObject(linea)
            val tipo = j.optString("event", "")
            if (tipo.isEmpty()) null else Evento(
                tipo = tipo,
                id = j.optString("id", ""),
                tiempo = j.optLong("time", 0L),
                titulo = j.optString("title", ""),
                mensaje = j.optString("message", ""),
                enlace = j.optString("click", "").ifEmpty { null },
                secuencia = j.optString("sequence_id", "").ifEmpty { null },
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Id estable por tipo de aviso: para `retraso-…`, `tarea-…` y `acceso-…`
     * se usa el número capturado de la secuencia; en otro caso, el hash de la
     * secuencia o, si no la hay, del id del mensaje.
     */
    fun idNotificacion(secuencia: String?, idMensaje: String): Int {
        val s = secuencia ?: ""
        RETRASO.find(s)?.let { return ID_RETRASO + (it.groupValues[1].toLong() % 100_000L).toInt() }
        TAREA.find(s)?.let { return ID_TAREA + (it.groupValues[1].toLong() % 100_000L).toInt() }
        ACCESO.find(s)?.let { return ID_ACCESO + (it.groupValues[1].toLong() % 100_000L).toInt() }
        val clave = if (s.isNotEmpty()) s else idMensaje
        return ID_OTRO + Math.floorMod(clave.hashCode(), 100_000)
    }

    private val RETRASO = Regex("^retraso-\\d+-(\\d+)$")
    private val TAREA = Regex("^tarea-\\d+-(\\d+)$")
    private val ACCESO = Regex("^acceso-(\\d+)$")

    /** Comprueba el tema contra el patrón [TEMA]. */
    fun temaValido(tema: String): Boolean = TEMA.matches(tema)

    private val TEMA = Regex("^[A-Za-z0-9_-]{1,64}$")

    /**
     * El servidor debe usar HTTPS y no llevar credenciales en la URL. Se
     * permite `http://` solo en los hosts locales de [HOSTS_LOCALES].
     */
    fun servidorValido(url: String): Boolean = try {
        val u = java.net.URI(url)
        val anfitrion = (u.host ?: "").lowercase()
        val nube = u.userInfo == null && anfitrion.isNotEmpty() && u.scheme == "https"
        val local = u.userInfo == null && anfitrion.isNotEmpty() && u.scheme == "http" &&
            anfitrion in HOSTS_LOCALES
        nube || local
    } catch (e: Exception) {
        false
    }

    private val HOSTS_LOCALES = setOf("10.0.2.2", "localhost", "127.0.0.1")

    /** URL de suscripción (NDJSON en vivo). Con `desde`, se añade
     *  `since=<desde>`. */
    @Throws(UnsupportedEncodingException::class)
    fun urlSuscripcion(servidor: String, tema: String, desde: String?): String {
        val base = servidor.trimEnd('/') + "/" + tema + "/json"
        return if (desde.isNullOrEmpty()) base
        else base + "?since=" + java.net.URLEncoder.encode(desde, "UTF-8")
    }

    /** ¿Es un `click` de ntfy apuntando al esquema de la app? */
    fun enlaceDeLaApp(enlace: String?): Boolean = try {
        enlace != null && java.net.URI(enlace).scheme == ESQUEMA
    } catch (e: Exception) {
        false
    }

    /** ¿Está el evento atrasado respecto a su momento? 10 min de margen por
     *  defecto. */
    fun esAntiguo(tiempoSeg: Long, ahoraMs: Long, margenMs: Long = 10 * 60 * 1000L): Boolean =
        tiempoSeg > 0 && ahoraMs - tiempoSeg * 1000L > margenMs
}
