package net.telmefen.cecovi.tareas.avisos

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.PowerManager
import android.provider.Settings
import net.telmefen.cecovi.tareas.Puente
import net.telmefen.cecovi.tareas.ShadowServiceWorkerController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** Cada método del plugin, llamado por el puente como lo llama la vista web. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class AvisosNativosPluginTest {

  private val app: Application = RuntimeEnvironment.getApplication()
  private val prefs = Preferencias(app)
  private var servicio: ServiceController<AvisosService>? = null

  @After
  fun terminar() {
    servicio?.destroy()
  }

  private fun arrancado() = shadowOf(app).nextStartedService?.component?.className
  private fun parado() = shadowOf(app).nextStoppedService?.component?.className

  @Test
  fun configurarGuardaYArrancaElServicio() {
    val puente = Puente()
    val r = puente.llamar("configurar", """{"servidor":" https://avisos.example/ ","tema":"equipo_1","sonido":false}""")

    assertTrue(r.getBoolean("success"))
    assertTrue(r.getJSONObject("data").getBoolean("configurado"))
    assertEquals("https://avisos.example", prefs.servidor)
    assertEquals("equipo_1", prefs.tema)
    assertFalse(prefs.sonido)
    assertEquals(AvisosService::class.java.name, arrancado())
  }

  @Test
  fun configurarRechazaUnTemaVacio() {
    val r = Puente().llamar("configurar", """{"servidor":"https://avisos.example","tema":""}""")

    assertFalse(r.getBoolean("success"))
    assertEquals("Servidor o tema de avisos no válidos", r.getJSONObject("error").getString("message"))
    assertNull(prefs.servidor)
    assertNull(prefs.tema)
    assertNull(arrancado())
  }

  @Test
  fun activarArrancaSoloConConfiguracionYDesactivarPara() {
    val puente = Puente()
    puente.llamar("activar", """{"activo":true}""")
    assertNull(arrancado())
    assertEquals(AvisosService::class.java.name, parado())

    prefs.configurar("https://avisos.example", "equipo")
    val r = puente.llamar("activar", """{"activo":false}""")
    assertFalse(r.getJSONObject("data").getBoolean("activo"))
    assertFalse(prefs.activo)
    assertEquals(AvisosService::class.java.name, parado())

    puente.llamar("activar", """{"activo":true}""")
    assertTrue(prefs.activo)
    assertEquals(AvisosService::class.java.name, arrancado())
  }

  @Test
  fun sonidoEligeElCanalDelSiguienteAviso() {
    val puente = Puente()
    puente.llamar("sonido", """{"sonido":false}""")
    servicio = Robolectric.buildService(AvisosService::class.java).create()
    servicio!!.get().alAviso(AvisosLogica.Evento("message", "m1", 0, "Tarea", "Nueva", null, null))
    puente.llamar("sonido", """{"sonido":true}""")
    servicio!!.get().alAviso(AvisosLogica.Evento("message", "m2", 0, "Tarea", "Otra", null, null))

    val avisos = shadowOf(app.getSystemService(NotificationManager::class.java))
    assertEquals(AvisosService.CANAL_SILENCIO, avisos.getNotification(AvisosLogica.idNotificacion(null, "m1")).channelId)
    assertEquals(AvisosService.CANAL_SONIDO, avisos.getNotification(AvisosLogica.idNotificacion(null, "m2")).channelId)
  }

  @Test
  fun estadoLeeElEstadoReal() {
    val puente = Puente()
    prefs.configurar("http://127.0.0.1:9", "equipo")
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    servicio = Robolectric.buildService(AvisosService::class.java).create().startCommand(0, 1)

    val estado = puente.llamar("estado").getJSONObject("data")
    assertTrue(estado.getBoolean("activo"))
    assertTrue(estado.getBoolean("configurado"))
    assertTrue(estado.getBoolean("enMarcha"))
    assertFalse(estado.getBoolean("conectado"))
    assertTrue(estado.getBoolean("bateriaSinRestriccion"))
  }

  @Test
  fun olvidarBorraServidorTemaYMemoriaYPara() {
    val puente = Puente()
    prefs.configurar("https://avisos.example", "equipo")
    prefs.sonido = false
    prefs.guardarUltimoId("m1")
    prefs.marcarVisto("m1")

    val r = puente.llamar("olvidar")

    assertFalse(r.getJSONObject("data").getBoolean("configurado"))
    assertNull(prefs.servidor)
    assertNull(prefs.tema)
    assertNull(prefs.ultimoId())
    assertFalse(prefs.yaVisto("m1"))
    assertTrue(prefs.activo)
    assertFalse(prefs.sonido)
    assertEquals(AvisosService::class.java.name, parado())
  }

  @Test
  fun pedirSinRestriccionBateriaAbreElDialogoDelSistema() {
    val r = Puente().llamar("pedirSinRestriccionBateria")

    assertTrue(r.getBoolean("success"))
    val abierto = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierto.action)
    assertEquals("package:${app.packageName}", abierto.dataString)
  }

  @Test
  fun pedirSinRestriccionBateriaCaeALosAjustesONoAbreNada() {
    val puente = Puente()
    shadowOf(app).checkActivities(true)
    val ajustes = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    shadowOf(app.packageManager).addResolveInfoForIntent(ajustes, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Ajustes" }
    })
    puente.llamar("pedirSinRestriccionBateria")
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    val r = puente.llamar("pedirSinRestriccionBateria")
    assertTrue(r.getJSONObject("data").getBoolean("bateriaSinRestriccion"))
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
