package net.telmefen.cecovi.tareas.avisos

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.telmefen.cecovi.tareas.MainActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork

/** El servicio arrancado como lo arranca Android, contra un flujo ntfy real en esta máquina. */
@RunWith(RobolectricTestRunner::class)
class AvisosServiceTest {

  private val app = RuntimeEnvironment.getApplication()
  private val prefs = Preferencias(app)
  private val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val ntfy = MockWebServer()
  private var servicio: ServiceController<AvisosService>? = null
  private val ahora = System.currentTimeMillis() / 1000

  @Before
  fun configurar() {
    ntfy.start(InetAddress.getByName("127.0.0.1"), 0)
    prefs.configurar("http://127.0.0.1:${ntfy.port}/", "equipo")
  }

  @After
  fun terminar() {
    servicio?.destroy()
    ntfy.shutdown()
  }

  private fun arrancar(): AvisosService {
    servicio = Robolectric.buildService(AvisosService::class.java, Intent(app, AvisosService::class.java))
      .create().startCommand(0, 1)
    return servicio!!.get()
  }

  private fun parar() {
    servicio!!.destroy()
    servicio = null
  }

  /** Un flujo NDJSON con estas líneas; `abierto` anuncia más bytes de los que manda, así que la
   *  conexión sigue abierta tras ellas. */
  private fun flujo(vararg lineas: String, abierto: Boolean = false) =
    MockResponse().setBody(lineas.joinToString("") { "$it\n" })
      .apply { if (abierto) setHeader("Content-Length", 1 shl 20) }

  private fun evento(
    tipo: String, id: String, secuencia: String? = null, titulo: String = "", mensaje: String = "",
    tiempo: Long = ahora, click: String? = null,
  ) = JSONObject().put("event", tipo).put("id", id).put("time", tiempo).put("topic", "equipo")
    .put("title", titulo).put("message", mensaje).put("sequence_id", secuencia).put("click", click).toString()

  private fun esperar(que: String, condicion: () -> Boolean) {
    val fin = System.currentTimeMillis() + 10_000
    while (!condicion()) {
      if (System.currentTimeMillis() > fin) fail("no llegó: $que")
      Thread.sleep(20)
    }
  }

  private fun Notification?.texto(campo: String = Notification.EXTRA_TEXT) = this?.extras?.getCharSequence(campo)?.toString()

  @Test
  fun primerPlanoConLaNotificacionPermanente() {
    ntfy.enqueue(flujo(evento("open", "o1"), abierto = true))
    val s = shadowOf(arrancar())

    assertEquals(AvisosService.ID_PERMANENTE, s.lastForegroundNotificationId)
    assertEquals(AvisosService.CANAL_SERVICIO, s.lastForegroundNotification.channelId)
    assertEquals("Conectando…", s.lastForegroundNotification.texto())
    esperar("conectado") { avisos.getNotification(AvisosService.ID_PERMANENTE).texto() == "Te avisaremos al momento." }
    assertTrue(AvisosService.enMarcha)
    assertTrue(AvisosService.conectado)

    parar()
    assertFalse(AvisosService.enMarcha)
    assertFalse(AvisosService.conectado)
  }

  @Test
  fun unaConfiguracionInutilParaElServicio() {
    prefs.configurar("http://avisos.example", "equipo")
    assertTrue(shadowOf(arrancar()).isStoppedBySelf)
    assertEquals(0, ntfy.requestCount)
  }

  @Test
  fun cadaMensajeEsUnaNotificacion() {
    ntfy.enqueue(flujo(
      evento("open", "o1"),
      evento("message", "m1", "tarea-9-12", "Tarea nueva", "Revisa el parte", click = "cecovitareas://tareas/12"),
      evento("message", "m2", "retraso-1-3", mensaje = "Vas tarde", tiempo = ahora - 11 * 60, click = "https://otra.example"),
      abierto = true,
    ))
    arrancar()
    esperar("los dos avisos") { avisos.getNotification(100_003) != null }

    val tarea = avisos.getNotification(200_012)
    assertEquals(AvisosService.CANAL_SONIDO, tarea.channelId)
    assertEquals("Tarea nueva", tarea.texto(Notification.EXTRA_TITLE))
    assertEquals("Revisa el parte", tarea.texto())
    assertEquals(Notification.GROUP_ALERT_ALL, tarea.groupAlertBehavior)
    val abrirTarea = shadowOf(tarea.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, abrirTarea.component?.className)
    assertEquals("cecovitareas://tareas/12", abrirTarea.dataString)

    val retraso = avisos.getNotification(100_003)
    assertEquals("Minut0", retraso.texto(Notification.EXTRA_TITLE))
    assertEquals(Notification.GROUP_ALERT_SUMMARY, retraso.groupAlertBehavior)
    val abrirRetraso = shadowOf(retraso.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, abrirRetraso.component?.className)
    assertNull(abrirRetraso.data)
  }

  @Test
  fun clearYDeleteQuitanSuNotificacion() {
    ntfy.enqueue(flujo(
      evento("open", "o1"),
      evento("message", "m1", "tarea-1-5", mensaje = "Tarea"),
      evento("message", "m2", "retraso-2-7", mensaje = "Retraso"),
      evento("message_clear", "c1", "tarea-1-5"),
      evento("message_delete", "d1", "retraso-2-7"),
      evento("message", "m3", "acceso-9", mensaje = "Acceso"),
      abierto = true,
    ))
    arrancar()
    esperar("el último aviso") { avisos.getNotification(300_009) != null }

    assertNull(avisos.getNotification(200_005))
    assertNull(avisos.getNotification(100_007))
  }

  @Test
  fun cadaConexionPideLoQueFaltaYNoRepiteAvisos() {
    ntfy.enqueue(flujo(evento("open", "o1", tiempo = 1_700_000_000)))
    ntfy.enqueue(flujo(evento("open", "o2"), evento("message", "m1", titulo = "Primero")))
    ntfy.enqueue(flujo(evento("message", "m1", titulo = "Repetido"), evento("message", "m2", titulo = "Segundo"), abierto = true))
    arrancar()
    esperar("el segundo aviso") { avisos.getNotification(AvisosLogica.idNotificacion(null, "m2")) != null }

    assertEquals("/equipo/json", ntfy.takeRequest().path)
    assertEquals("/equipo/json?since=1700000000", ntfy.takeRequest().path)
    assertEquals("/equipo/json?since=m1", ntfy.takeRequest().path)
    assertEquals("Primero", avisos.getNotification(AvisosLogica.idNotificacion(null, "m1")).texto(Notification.EXTRA_TITLE))

    parar()
    ntfy.enqueue(flujo(evento("message", "m2", titulo = "Otra vez"), evento("message", "m3"), abierto = true))
    arrancar()
    esperar("el tercer aviso") { avisos.getNotification(AvisosLogica.idNotificacion(null, "m3")) != null }
    assertEquals("/equipo/json?since=m2", ntfy.takeRequest().path)
    assertEquals("Segundo", avisos.getNotification(AvisosLogica.idNotificacion(null, "m2")).texto(Notification.EXTRA_TITLE))
  }

  @Test
  fun reintentaConEsperaCrecienteYAlVolverLaRed() {
    repeat(4) { ntfy.enqueue(MockResponse().setResponseCode(503)) }
    arrancar()
    val inicio = System.currentTimeMillis()
    repeat(3) { assertNotNull(ntfy.takeRequest(5, TimeUnit.SECONDS)) }
    assertTrue(System.currentTimeMillis() - inicio >= 2_500)

    // Tras el tercer fallo espera 4 s; la red que vuelve (tras el aviso del propio registro) corta la espera.
    Thread.sleep(300)
    val red = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
    repeat(2) { red.onAvailable(ShadowNetwork.newInstance(1)) }
    assertNotNull(ntfy.takeRequest(1_500, TimeUnit.MILLISECONDS))

    parar()
    assertNull(ntfy.takeRequest(1_500, TimeUnit.MILLISECONDS))
  }

  @Test
  fun detenerEIniciarSeguidosDejanUnaSolaSuscripcion() {
    val soltar = CountDownLatch(1)
    val conexion = ConexionNtfy("http://127.0.0.1:${ntfy.port}", "equipo", prefs, object : ConexionNtfy.Oyente {
      override fun alAviso(evento: AvisosLogica.Evento) {}
      override fun alQuitar(evento: AvisosLogica.Evento) {}
      override fun alEstado(conectado: Boolean) { while (soltar.count > 0) Thread.yield() }
    }, espera = Espera(baseMs = 0))
    repeat(3) { ntfy.enqueue(flujo(abierto = true)) }
    conexion.iniciar()
    assertNotNull(ntfy.takeRequest(5, TimeUnit.SECONDS))
    // El hilo viejo queda en alEstado(false), sin atender a la interrupción, hasta después del nuevo iniciar.
    conexion.detener()
    conexion.iniciar()
    soltar.countDown()
    assertNotNull(ntfy.takeRequest(5, TimeUnit.SECONDS))
    assertNull(ntfy.takeRequest(1_500, TimeUnit.MILLISECONDS))
    conexion.detener()
  }
}
