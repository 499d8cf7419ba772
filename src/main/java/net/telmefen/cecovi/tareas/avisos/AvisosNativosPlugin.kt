package net.telmefen.cecovi.tareas.avisos

import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/** Puente JS ↔ avisos nativos. La vista configura el canal; la conexión se
 *  arranca y se para con [AvisosService]. */
@CapacitorPlugin(name = "AvisosNativos")
class AvisosNativosPlugin : Plugin() {

    private val prefs by lazy { Preferencias(context) }

    /** Configura (o reconfigura) el canal y arranca la conexión. */
    @PluginMethod
    fun configurar(call: PluginCall) {
        val servidor = call.getString("servidor")?.trim()?.trimEnd('/')
        val tema = call.getString("tema")?.trim()
        if (servidor == null || tema == null
            || !AvisosLogica.servidorValido(servidor) || !AvisosLogica.temaValido(tema)) {
            call.reject("Servidor o tema de avisos no válidos")
            return
        }
        prefs.configurar(servidor, tema)
        call.getBoolean("sonido")?.let { prefs.sonido = it }
        AvisosService.arrancar(context)
        call.resolve(estado())
    }

    /** Activa o desactiva el aviso permanente (y, con él, su conexión). */
    @PluginMethod
    fun activar(call: PluginCall) {
        val activo = call.getBoolean("activo", true) ?: true
        prefs.activo = activo
        if (activo) AvisosService.arrancar(context) else AvisosService.parar(context)
        call.resolve(estado())
    }

    /** Sonido sí/no. */
    @PluginMethod
    fun sonido(call: PluginCall) {
        prefs.sonido = call.getBoolean("sonido", true) ?: true
        call.resolve(estado())
    }

    @PluginMethod
    fun estado(call: PluginCall) {
        call.resolve(estado())
    }

    /** Borra la configuración y el canal guardados y para la conexión. */
    @PluginMethod
    fun olvidar(call: PluginCall) {
        prefs.olvidar()
        AvisosService.parar(context)
        call.resolve(estado())
    }

    /** Pide la exención de optimización de batería con el diálogo del
     *  sistema; si no se puede abrir, cae a los ajustes de optimización de
     *  batería. Resuelve siempre el estado actual. */
    @PluginMethod
    fun pedirSinRestriccionBateria(call: PluginCall) {
        if (!sinRestriccionBateria()) {
            val paquete = context.packageName
            try {
                activity.startActivity(Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$paquete"),
                ))
            } catch (e: Exception) {
                try {
                    activity.startActivity(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    )
                } catch (e2: Exception) {
                    // Sin ajustes de batería disponibles: se devuelve el estado sin más.
                }
            }
        }
        call.resolve(estado())
    }

    private fun sinRestriccionBateria(): Boolean =
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName) ?: false

    private fun estado(): JSObject = JSObject().apply {
        put("activo", prefs.activo)
        put("configurado", prefs.tema != null)
        put("enMarcha", AvisosService.enMarcha)
        put("conectado", AvisosService.conectado)
        put("bateriaSinRestriccion", sinRestriccionBateria())
    }
}
