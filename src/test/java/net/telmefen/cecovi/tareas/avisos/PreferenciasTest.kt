package net.telmefen.cecovi.tareas.avisos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenciasTest {

  private val prefs = Preferencias(RuntimeEnvironment.getApplication())

  @Test
  fun configurarVaciaLaMemoriaSoloSiCambia() {
    prefs.configurar("https://avisos.example", "equipo")
    prefs.guardarUltimoId("m1")
    prefs.marcarVisto("m1")

    prefs.configurar("https://avisos.example", "equipo")
    assertEquals("m1", prefs.ultimoId())
    assertTrue(prefs.yaVisto("m1"))

    prefs.configurar("https://avisos.example", "otro")
    assertNull(prefs.ultimoId())
    assertFalse(prefs.yaVisto("m1"))
  }

  @Test
  fun marcarVistoGuardaLosUltimos100() {
    for (i in 1..101) prefs.marcarVisto("m$i")
    assertFalse(prefs.yaVisto("m1"))
    assertTrue(prefs.yaVisto("m2"))
    assertTrue(prefs.yaVisto("m101"))
  }
}
