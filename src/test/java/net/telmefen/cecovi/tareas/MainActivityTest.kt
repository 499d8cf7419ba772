package net.telmefen.cecovi.tareas

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerController::class])
class MainActivityTest {

  @Test
  fun laAppArrancaYLaVistaWebLlegaAlPlugin() {
    val respuesta = Puente().llamar("estado")

    assertTrue(respuesta.getBoolean("success"))
    val estado = respuesta.getJSONObject("data")
    assertEquals(
      setOf("activo", "configurado", "enMarcha", "conectado", "bateriaSinRestriccion"),
      estado.keys().asSequence().toSet(),
    )
    assertTrue(estado.getBoolean("activo"))
  }
}
