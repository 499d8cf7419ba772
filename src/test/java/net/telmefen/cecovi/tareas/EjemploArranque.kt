package net.telmefen.cecovi.tareas

import android.app.Notification
import android.app.NotificationManager
import net.telmefen.cecovi.tareas.avisos.AvisosService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Ejemplo, fuera de las pruebas normales: arranca la app en Robolectric, hace las llamadas de la
 * vista web de `-Dllamadas` ("metodo {opciones JSON}; ..."), hace de Android con el servicio que la
 * app pida arrancar o parar, y durante `-Dsegundos` escribe cada notificación que aparece o se va.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class EjemploArranque {

  @Test
  fun arrancar() {
    val app = RuntimeEnvironment.getApplication()
    val puente = Puente()
    var servicio: ServiceController<AvisosService>? = null
    for (llamada in System.getProperty("llamadas", "estado").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
      val metodo = llamada.substringBefore(' ')
      println("$metodo → ${puente.llamar(metodo, llamada.substringAfter(' ', "{}"))}")
      if (shadowOf(app).nextStoppedService != null) {
        servicio?.destroy()
        servicio = null
      }
      if (shadowOf(app).nextStartedService != null) {
        servicio = (servicio ?: Robolectric.buildService(AvisosService::class.java).create()).startCommand(0, 1)
        if (shadowOf(servicio.get()).isStoppedBySelf) {
          servicio.destroy()
          servicio = null
        }
      }
      println("AvisosService " + if (servicio != null) "en marcha" else "parado")
    }

    val avisos = app.getSystemService(NotificationManager::class.java)
    var vistas = mapOf<Int, String>()
    val fin = System.currentTimeMillis() + 1000 * System.getProperty("segundos", "60").toLong()
    while (System.currentTimeMillis() < fin) {
      val ahora = avisos.activeNotifications.associate { a ->
        val n = a.notification
        a.id to "${n.channelId} | ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}"
      }
      for ((id, texto) in ahora) if (vistas[id] != texto) println("aparece $id: $texto")
      for (id in vistas.keys - ahora.keys) println("se va $id")
      vistas = ahora
      Thread.sleep(200)
    }
    servicio?.destroy()
  }
}
