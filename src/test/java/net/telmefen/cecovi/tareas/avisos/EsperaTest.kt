package net.telmefen.cecovi.tareas.avisos

import org.junit.Assert.assertEquals
import org.junit.Test

class EsperaTest {

  @Test
  fun doblaHastaElTopeYVuelveALaBase() {
    val espera = Espera()
    assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L), List(4) { espera.siguiente() })
    repeat(30) { espera.siguiente() }
    assertEquals(300_000L, espera.siguiente())
    espera.reiniciar()
    assertEquals(1_000L, espera.siguiente())
  }
}
