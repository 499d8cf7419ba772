package net.telmefen.cecovi.tareas

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import net.telmefen.cecovi.tareas.avisos.AvisosNativosPlugin

/** Arranque de la app: la vista web de Capacitor, con el plugin de los avisos nativos. */
class MainActivity : BridgeActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    // Los plugins propios se registran antes de que BridgeActivity cree el puente.
    registerPlugin(AvisosNativosPlugin::class.java)
    super.onCreate(savedInstanceState)
  }
}
