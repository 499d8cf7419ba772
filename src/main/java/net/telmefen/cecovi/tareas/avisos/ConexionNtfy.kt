/*
 * Keeps a streaming subscription open on a daemon thread and hands each parsed line to an Oyente.
 * iniciar starts bucle, which runs conectarYLeer, reports the disconnection and then waits for
 * Espera's delay on a condition that despertar can signal to cut the wait short. Each connection
 * asks for history after the last stored id, or else after the time of the first open event. The
 * Almacen then filters and records delivered ids so that redelivered events are skipped. detener,
 * despertar and reconectar are called from other threads and act through the volatile viva,
 * hilo and llamada fields.
 */
package net.telmefen.cecovi.tareas.avisos

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Mantiene la conexión de streaming con ntfy y hace llegar cada evento a un
 * [Oyente]:
 *
 *  - lee la respuesta en streaming (NDJSON) en un hilo propio;
 *  - si cae, reintenta con espera exponencial;
 *  - el `readTimeout` va por encima del keepalive: así el silencio normal no
 *    corta la conexión y solo se reconecta si está de verdad muerta.
 *
 * Deduplica por id: al reconectar con `since` puede volver a llegar algo
 * reciente, y no queremos repetir el aviso.
 */
class ConexionNtfy(
  private val servidor: String,
  private val tema: String,
  private val almacen: Almacen,
  private val oyente: Oyente,
  silencioMaxSeg: Long = 110,
  cliente: OkHttpClient? = null,
  private val espera: Espera = Espera(),
) {

  /** Lo que la conexión necesita de almacén, en lugar de SharedPreferences, para
   *  poder probarse sin Android. */
  interface Almacen {
    /**
     * Feeds the since parameter of the next connection; null means no id has been stored yet.
     */
    fun ultimoId(): String?
    fun guardarUltimoId(id: String)
    /**
     * Checked before delivery; marcarVisto and guardarUltimoId are called only after the Oyente
     * has handled the event.
     */
    fun yaVisto(id: String): Boolean
    fun marcarVisto(id: String)
  }

  /** A quién se entregan las señales. */
  interface Oyente {
    /**
     * Both run on the reader thread, in the order the lines arrive.
     */
    fun alAviso(evento: AvisosLogica.Evento)
    fun alQuitar(evento: AvisosLogica.Evento)

    /** La conexión se levantó (true) o cayó (false). Opcional. */
    fun alEstado(conectado: Boolean) {}
  }

  /**
   * With the default 110 s, a gap of more than 110 s between lines makes the read throw, and bucle
   * treats that as a dead connection followed by a backoff wait. newBuilder keeps a supplied
   * client's other settings.
   */
  private val http: OkHttpClient = (cliente ?: OkHttpClient()).newBuilder()
    // readTimeout por encima del keepalive de ntfy: el silencio normal no
    // corta la conexión; solo se reconecta si está de verdad muerta.
    .readTimeout(silencioMaxSeg, TimeUnit.SECONDS)
    .connectTimeout(20, TimeUnit.SECONDS)
    .retryOnConnectionFailure(true)
    .build()

  private val cerrojo = ReentrantLock()
  /**
   * Used only to interrupt the backoff wait; bucle waits with a timeout, so a missed signal only
   * delays it until the timeout.
   */
  private val despierto = cerrojo.newCondition()

  /** `since` de respaldo cuando aún no hay `ultimoId`: se toma del evento
   *  `open` de la primera conexión. */
  @Volatile
  private var desde: Long? = null

  @Volatile
  private var viva = false

  /**
   * Set by iniciar and cleared by detener; a reader thread that is no longer hilo stops, even when a
   * later iniciar has made viva true again.
   */
  @Volatile
  private var hilo: Thread? = null

  /** Whether the calling reader thread is still the running one. */
  private val sigue: Boolean get() = viva && hilo === Thread.currentThread()

  /** La llamada activa, para poder cancelar la lectura de golpe al parar. */
  @Volatile
  private var llamada: Call? = null

  val activa: Boolean get() = viva

  /** Lanza la conexión. Idempotente. */
  fun iniciar() {
    if (viva) return
    viva = true
    // A daemon thread, so it does not keep the JVM alive on its own. hilo is set before start, so
    // the new thread finds itself there.
    hilo = Thread(::bucle, "avisos-ntfy").apply { isDaemon = true }
    hilo?.start()
  }

  /** Para conexión y bucle. El siguiente `iniciar()` los reanuda. */
  fun detener() {
    // viva goes false first so that the loop, once the cancel, signal or interrupt below unblocks
    // it, exits instead of reconnecting.
    viva = false
    llamada?.cancel()
    despertar()
    hilo?.interrupt()
    hilo = null
  }

  /** Rompe la espera de la reconexión y reintenta ya (p. ej. vuelve la red). */
  fun despertar() {
    // Resetting the counter makes the wait after the next failure start again at Espera's base.
    espera.reiniciar()
    cerrojo.withLock { despierto.signalAll() }
  }

  /** Fuerza una conexión nueva. */
  fun reconectar() {
    // Cancelar la llamada rompe el read bloqueado y el bucle reconecta solo;
    // si estaba esperando, lo despertamos.
    llamada?.cancel()
    despertar()
  }

  private fun bucle() {
    while (sigue) {
      try {
        conectarYLeer()
      } catch (e: Exception) {
        // Red caída, stream reseteado, timeout… Reintentamos tras la espera.
      }
      // Reported after every finished attempt, including ones that never opened, so listeners get
      // repeated false values.
      oyente.alEstado(false)
      if (!sigue) break
      // With the default Espera, failures with no open event in between wait 1 s, 2 s, 4 s and so
      // on, up to 300 s.
      val demora = espera.siguiente()
      cerrojo.withLock {
        try {
          despierto.await(demora, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
          // Interrumpido al detener: el bucle comprueba `sigue` y sale.
        }
      }
    }
  }

  /**
   * since is the last delivered id when one is stored, otherwise the timestamp taken from the
   * first open event, and null when neither exists.
   */
  private fun conectarYLeer() {
    // `since` por id, con respaldo por tiempo.
    val url = AvisosLogica.urlSuscripcion(servidor, tema, almacen.ultimoId() ?: desde?.toString())
    // llamada is set before execute blocks, so reconectar and detener can cancel the call while it
    // is connecting or reading.
    val respuesta = http.newCall(Request.Builder().url(url).header("Accept", "application/x-ndjson").build())
      .also { llamada = it }
      .execute()

    // A non-2xx response is thrown as an error that bucle handles like a network failure.
    respuesta.use { resp ->
      if (!resp.isSuccessful) error("HTTP ${resp.code}")
      val fuente = resp.body?.source() ?: return
      while (sigue) {
        // null means the server closed the stream; the loop ends and bucle reconnects after the
        // wait.
        val linea = fuente.readUtf8Line() ?: break
        val evento = AvisosLogica.parsear(linea) ?: continue

        when (evento.tipo) {
          "open" -> {
            // Sin `ultimoId`, fijamos el instante de la primera apertura como
            // frontera para no pedir todo el histórico al reconectar.
            if (desde == null && evento.tiempo > 0) desde = evento.tiempo
            // An open event counts as a successful connection, so the backoff starts again from
            // the base.
            espera.reiniciar()
            oyente.alEstado(true)
          }
          "message", "message_clear", "message_delete" -> {
            // Dedup: aviso por id ya visto → fuera (p. ej. reentrega al reconectar).
            if (evento.id.isNotEmpty() && almacen.yaVisto(evento.id)) continue

            // Reached only for events not yet seen; events with an empty id skip the check and are
            // delivered every time they arrive.
            if (evento.tipo == "message") oyente.alAviso(evento) else oyente.alQuitar(evento)

            if (evento.id.isNotEmpty()) {
              almacen.marcarVisto(evento.id)
              // Stored after delivery, so if the process dies while an event is being handled,
              // that event can arrive again on the next connection.
              almacen.guardarUltimoId(evento.id)
            }
          }
          else -> {}
        }
      }
    }
  }
}
