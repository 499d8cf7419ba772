/*
 * Computes reconnection delays that double with each siguiente call, capped at maxMs, until
 * reiniciar starts again at baseMs.
 */
package net.telmefen.cecovi.tareas.avisos

/**
 * Espera creciente entre reintentos de conexión: 1, 2, 4, 8… segundos hasta un
 * tope. Sin backoff, la reconexión en segundo plano se come la batería si la
 * red entra y sale. Pura para probarse.
 */
class Espera(
  private val baseMs: Long = 1_000,
  private val maxMs: Long = 300_000,
) {
  private var intentos = 0

  /** Devuelve la siguiente demora y avanza el contador. */
  fun siguiente(): Long {
    // With the defaults the tenth call gives 1000 shl 9 = 512000, clamped to 300000; the shift is
    // bounded at 20 as intentos keeps growing.
    val demora = (baseMs shl intentos.coerceAtMost(20)).coerceAtMost(maxMs)
    intentos++
    return demora
  }

  /** Tras abrirse la conexión, la siguiente caída vuelve a empezar por la base. */
  fun reiniciar() {
    intentos = 0
  }
}
