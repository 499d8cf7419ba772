/*
 * Stores the service settings and the connection's memory in a private SharedPreferences file and
 * acts as the Almacen for ConexionNtfy. Writes use apply and are asynchronous, while every read
 * goes back to SharedPreferences. Seen ids are kept as one comma-joined string trimmed to the last
 * MAX_VISTOS entries.
 */
package net.telmefen.cecovi.tareas.avisos

import android.content.Context
import android.content.SharedPreferences

/**
 * Guarda la configuración del aviso permanente y la memoria (anti-reentrega) de
 * la conexión con ntfy.
 *
 * La memoria (`últimoId` + avisos ya vistos) sobrevive a los reinicios del
 * servicio a propósito: la conexión pide el histórico reciente con
 * `since=<últimoId>`, y sin persistir eso se empieza de cero (y sin "ya visto")
 * cada vez, repitiendo avisos antiguos.
 */
class Preferencias(contexto: Context) : ConexionNtfy.Almacen {

  private val p: SharedPreferences =
    contexto.applicationContext.getSharedPreferences("avisos_ntfy", Context.MODE_PRIVATE)

  /**
   * Defaults to true, so a fresh install counts as active as soon as a server and topic are set.
   */
  var activo: Boolean
    get() = p.getBoolean("activo", true)
    set(v) = p.edit().putBoolean("activo", v).apply()

  var sonido: Boolean
    get() = p.getBoolean("sonido", true)
    set(v) = p.edit().putBoolean("sonido", v).apply()

  val servidor: String? get() = p.getString("servidor", null)
  val tema: String? get() = p.getString("tema", null)

  /**
   * Guarda el servidor y el tema. Solo vacía la memoria si cambia el servidor
   * o el tema: así volver a guardar la misma configuración no deja huecos de
   * avisos.
   */
  fun configurar(servidor: String, tema: String) {
    // Compared with the stored values before the edit, so the first call, when both are null, also
    // clears the memory.
    val cambioDeCanal = servidor != this.servidor || tema != this.tema
    val e = p.edit().putString("servidor", servidor).putString("tema", tema)
    if (cambioDeCanal) e.remove("ultimo_id").remove("vistos")
    e.apply()
  }

  /** Olvida la configuración y la memoria de la conexión. */
  fun olvidar() {
    // activo and sonido are kept.
    p.edit().remove("servidor").remove("tema").remove("ultimo_id").remove("vistos").apply()
  }

  /** ¿Hay un servidor y un tema para escuchar? */
  val listo: Boolean get() = activo && !servidor.isNullOrEmpty() && !tema.isNullOrEmpty()

  override fun ultimoId(): String? = p.getString("ultimo_id", null)
  override fun guardarUltimoId(id: String) = p.edit().putString("ultimo_id", id).apply()

  /**
   * Splitting an empty string yields one empty element, which the filter drops, so nothing stored
   * gives an empty list.
   */
  private fun vistos(): List<String> =
    p.getString("vistos", "")!!.split(',').filter { it.isNotEmpty() }

  /**
   * A linear lookup over at most 100 ids.
   */
  override fun yaVisto(id: String): Boolean = id in vistos()

  override fun marcarVisto(id: String) {
    // With 100 ids stored, adding one keeps the newest 100 and drops the oldest.
    val nuevos = (vistos() + id).takeLast(MAX_VISTOS)
    p.edit().putString("vistos", nuevos.joinToString(",")).apply()
  }

  private companion object {
    const val MAX_VISTOS = 100
  }
}
