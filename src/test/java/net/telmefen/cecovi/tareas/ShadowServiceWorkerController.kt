package net.telmefen.cecovi.tareas

import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Robolectric no trae proveedor de WebView: un controlador de service workers que no hace nada,
 *  para que el puente de Capacitor arranque. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
  companion object {
    @JvmStatic
    @Implementation
    fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
      override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = error("sin WebView")
      override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
  }
}
