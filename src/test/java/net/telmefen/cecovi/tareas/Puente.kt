package net.telmefen.cecovi.tareas

import android.content.pm.PackageInfo
import android.os.HandlerThread
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/** La app arrancada en Robolectric, y las llamadas al plugin tal como las manda la vista web: por
 *  la interfaz JavaScript `androidBridge` del puente, leyendo la respuesta que este le devuelve. */
class Puente {

  private val actividad: MainActivity

  private var llamadas = 0

  init {
    ShadowWebView.setCurrentWebViewPackage(
      PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.0" },
    )
    actividad = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /** Llama a `metodo` de AvisosNativos con `opciones` (JSON) y devuelve lo que el puente pasa a
   *  `window.Capacitor.fromNative`: `callbackId`, `success` y `data` o `error`. */
  fun llamar(metodo: String, opciones: String = "{}"): JSONObject {
    val vista = shadowOf(actividad.bridge.webView)
    val id = (++llamadas).toString()
    (vista.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
      """{"callbackId":"$id","pluginId":"AvisosNativos","methodName":"$metodo","options":$opciones,"type":"message"}""",
    )
    // El hilo "CapacitorPlugins" de este puente, donde corre el método.
    val plugins = Bridge::class.java.getDeclaredField("handlerThread").apply { isAccessible = true }
      .get(actividad.bridge) as HandlerThread
    shadowOf(plugins.looper).idle()
    ShadowLooper.idleMainLooper()
    val respuesta = JSONObject(vista.lastEvaluatedJavascript.substringAfter("fromNative(").substringBeforeLast(")"))
    check(respuesta.getString("callbackId") == id) { "sin respuesta a $metodo" }
    return respuesta
  }
}
