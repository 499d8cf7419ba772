/*
 * Runs a foreground service that keeps one ConexionNtfy open for the configured server and topic
 * and turns its callbacks into system notifications. onStartCommand first moves the service to the
 * foreground. It then checks the preferences and creates a new connection only when the
 * server|topic pair changes, and registers a network callback that asks the connection to
 * reconnect when a network comes back. The connection calls alAviso, alQuitar and alEstado from
 * its own reader thread. alEstado updates the shared conectado flag, which notificacionPermanente
 * reads to choose its text.
 */
package net.telmefen.cecovi.tareas.avisos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import net.telmefen.cecovi.tareas.MainActivity
import net.telmefen.cecovi.tareas.R

/**
 * El servicio en primer plano que mantiene abierta la conexión con ntfy y
 * convierte cada aviso en una notificación del sistema.
 *
 * Muestra una notificación siempre visible de «atento a tus tareas», que es lo
 * que le permite seguir vivo en segundo plano.
 */
class AvisosService : Service(), ConexionNtfy.Oyente {

  /**
   * Owned only by the service: replaced when the server|topic key changes, and stopped and cleared
   * in onDestroy.
   */
  private var conexion: ConexionNtfy? = null

  /** Qué servidor+tema está corriendo, para reconectar solo si cambia. */
  private var claveConexion: String? = null
  /**
   * Non-null only while a callback is registered, which is how escucharRed avoids registering
   * twice.
   */
  private var red: ConnectivityManager.NetworkCallback? = null

  override fun onCreate() {
    super.onCreate()
    // The channels must exist before onStartCommand's startForeground posts the permanent
    // notification on CANAL_SERVICIO.
    crearCanales()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Si el SO no nos deja ser un servicio en primer plano, no podemos seguir
    // vivos. Paramos en vez de quedarnos colgando.
    if (!enPrimerPlano()) {
      // Checked before anything else because a service started with startForegroundService must
      // call startForeground soon after; START_NOT_STICKY keeps the system from restarting a
      // service that cannot stay in the foreground.
      stopSelf()
      return START_NOT_STICKY
    }
    val prefs = Preferencias(this)
    val servidor = prefs.servidor
    val tema = prefs.tema

    // Sin aviso activo o sin configuración válida no hay nada que escuchar.
    if (!prefs.activo || servidor == null || tema == null ||
      !AvisosLogica.servidorValido(servidor) || !AvisosLogica.temaValido(tema)
    ) {
      // This check is stricter than Preferencias.listo, which only looks for non-empty values, so
      // arrancar can start the service and this check then stops it at once.
      stopSelf()
      return START_NOT_STICKY
    }

    // With server "s" and topic "t" the key is "s|t"; a later start with the same pair keeps the
    // running connection and its reader thread, while any change replaces it.
    val clave = "$servidor|$tema"
    if (conexion == null || clave != claveConexion) {
      // The old connection is stopped before its replacement starts, so the old reader thread is
      // told to exit before a new one begins.
      conexion?.detener()
      conexion = ConexionNtfy(servidor, tema, prefs, this).also { it.iniciar() }
      claveConexion = clave
    }
    // Called on every start; it returns early when a callback is already registered.
    escucharRed()
    enMarcha = true
    // STICKY: que el SO nos reviva si nos mata estando activo.
    return START_STICKY
  }

  override fun onDestroy() {
    // The flags are cleared as well, so the settings screen stops showing the service as running
    // or connected once it is destroyed.
    conexion?.detener()
    conexion = null
    dejarDeEscucharRed()
    conectado = false
    enMarcha = false
    super.onDestroy()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  /** Sube a primer plano. Si el SO lo deniega devuelve false, para que no
   *  quedemos como un servicio zombi sin notificación permanente. */
  private fun enPrimerPlano(): Boolean = try {
    // FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING is passed from API 34 on; 0 is passed below that.
    val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING else 0
    ServiceCompat.startForeground(this, ID_PERMANENTE, notificacionPermanente(), tipo)
    true
  } catch (e: Exception) {
    // Only the exception class is logged, and returning false makes onStartCommand stop the
    // service.
    Log.w(TAG, "startForeground denegado: ${e.javaClass.simpleName}")
    false
  }

  // --- Notificación permanente (la del servicio) ----------------------------

  private fun notificacionPermanente(): Notification {
    // Tocarla abre la app.
    val tocar = PendingIntent.getActivity(
      this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // The text reflects the companion flag as of this call; alEstado rebuilds and reposts the
    // notification whenever the flag changes.
    val texto = if (conectado) "Te avisaremos al momento." else "Conectando…"
    return NotificationCompat.Builder(this, CANAL_SERVICIO)
      .setSmallIcon(R.drawable.ic_stat_tarea)
      .setColor(0xFF58CC02.toInt())
      .setContentTitle("Minut0 · atento a tus tareas")
      .setContentText(texto)
      .setOngoing(true)
      .setShowWhen(false)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setGroup(GRUPO_PERMANENTE)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(tocar)
      .build()
  }

  private fun crearCanales() {
    // Notification channels exist from API 26; below that, the channel ids given to the builders
    // are ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    // The service channel is created on every onCreate; creating an existing id again only updates
    // its name and description, so the user's changes to it are kept.
    val nm = getSystemService(NotificationManager::class.java)

    // Canal silencioso de la notificación permanente.
    nm.createNotificationChannel(
      NotificationChannel(
        CANAL_SERVICIO, "Aviso permanente", NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "Mantiene la app atenta a tus tareas para avisarte al momento"
        setShowBadge(false)
      },
    )

    // Canal de los avisos de tarea, con sonido e importancia alta.
    // Se crea una sola vez; el sonido es del canal, no se puede cambiar después.
    if (nm.getNotificationChannel(CANAL_SONIDO) == null) {
      nm.createNotificationChannel(
        NotificationChannel(CANAL_SONIDO, "Tareas de la emergencia", NotificationManager.IMPORTANCE_HIGH).apply {
          description = "Avisos de tareas nuevas y de tareas que vuelven"
          enableVibration(true)
          lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        },
      )
    }
    // Variante sin sonido por si el usuario apagó "sonido" en los ajustes.
    if (nm.getNotificationChannel(CANAL_SILENCIO) == null) {
      // This channel pairs with CANAL_SONIDO: alAviso picks one of the two from
      // Preferencias.sonido for each notice.
      nm.createNotificationChannel(
        NotificationChannel(CANAL_SILENCIO, "Tareas (sin sonido)", NotificationManager.IMPORTANCE_DEFAULT).apply {
          setSound(null, null)
          enableVibration(false)
        },
      )
    }
  }

  // --- ConexionNtfy.Oyente --------------------------------------------------

  override fun alAviso(evento: AvisosLogica.Evento) {
    // alQuitar derives the same id from secuencia and id to cancel this notification. The id also
    // serves below as the PendingIntent request code, so each notice keeps its own tap intent
    // instead of FLAG_UPDATE_CURRENT rewriting another notice's.
    val id = AvisosLogica.idNotificacion(evento.secuencia, evento.id)

    // Tocar el aviso abre la app, directa al enlace si el mensaje lo trae.
    val abrir = if (AvisosLogica.enlaceDeLaApp(evento.enlace)) {
      // setClass pins the VIEW intent to MainActivity, so the link opens inside the app and is
      // used only when AvisosLogica.enlaceDeLaApp accepts it.
      Intent(Intent.ACTION_VIEW, Uri.parse(evento.enlace)).setClass(this, MainActivity::class.java)
    } else {
      Intent(this, MainActivity::class.java)
    }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val tocar = PendingIntent.getActivity(
      this, id, abrir, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    // Preferences are read for each notice, so switching sound on or off takes effect on the next
    // notice without restarting the service.
    val canal = if (Preferencias(this).sonido) CANAL_SONIDO else CANAL_SILENCIO
    // An empty title falls back to "Minut0". setSilent posts events that AvisosLogica.esAntiguo
    // judges old against the current time without alerting.
    val builder = NotificationCompat.Builder(this, canal)
      .setSmallIcon(R.drawable.ic_stat_tarea)
      .setColor(0xFF58CC02.toInt())
      .setContentTitle(evento.titulo.ifEmpty { "Minut0" })
      .setContentText(evento.mensaje)
      .setStyle(NotificationCompat.BigTextStyle().bigText(evento.mensaje))
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setGroup(GRUPO_AVISOS)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setDefaults(NotificationCompat.DEFAULT_ALL)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setSilent(AvisosLogica.esAntiguo(evento.tiempo, System.currentTimeMillis()))
      .setContentIntent(tocar)

    try {
      NotificationManagerCompat.from(this).notify(id, builder.build())
    } catch (e: SecurityException) {
      // Sin permiso POST_NOTIFICATIONS se pierde el aviso, sin tumbarnos.
    }
  }

  override fun alQuitar(evento: AvisosLogica.Evento) {
    // Uses the same id derivation as alAviso, so message_clear and message_delete events remove
    // the matching notification; cancelling an id that has nothing posted does nothing.
    NotificationManagerCompat.from(this).cancel(AvisosLogica.idNotificacion(evento.secuencia, evento.id))
  }

  override fun alEstado(conectado: Boolean) {
    // Only a change reposts the permanent notification; the connection reports false after every
    // failed attempt, so repeated failures cause no reposts here.
    if (AvisosService.conectado != conectado) {
      AvisosService.conectado = conectado
      // Refrescamos el texto de la permanente para que refleje el estado.
      try {
        NotificationManagerCompat.from(this).notify(ID_PERMANENTE, notificacionPermanente())
      } catch (e: SecurityException) {
        // ídem.
      }
    }
  }

  // --- Red ------------------------------------------------------------------

  /** Si vuelve la red, rompemos la espera para reconectar al momento. */
  private fun escucharRed() {
    if (red != null) return
    val cm = getSystemService(ConnectivityManager::class.java) ?: return
    val cb = object : ConnectivityManager.NetworkCallback() {
      // primera belongs to this callback object, so each registration skips its own first
      // onAvailable, which comes at once only when a network is already up.
      private var primera = cm.activeNetwork != null
      override fun onAvailable(network: Network) {
        // El callback salta también al registrarlo si ya hay red; ignoramos esa primera vez.
        if (primera) {
          primera = false
          return
        }
        // reconectar cancels the current call and wakes the backoff wait, so a returning network
        // skips whatever delay is left, even one at Espera's 300 s cap.
        conexion?.reconectar()
      }
    }
    try {
      cm.registerDefaultNetworkCallback(cb)
      // red is set only after registration succeeds, so a failure leaves it null and the next
      // onStartCommand tries again.
      red = cb
    } catch (e: Exception) {
      // Saber que vuelve la red es solo una optimización; sin ella reconectamos
      // igual por el backoff, así que registrarlo es opcional.
    }
  }

  private fun dejarDeEscucharRed() {
    val cb = red ?: return
    try {
      getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
    } catch (e: Exception) {
      // ídem.
    }
    // Cleared even when unregistering threw, so a later escucharRed registers a fresh callback.
    red = null
  }

  companion object {
    private const val TAG = "AvisosNtfy"
    /**
     * Used both by startForeground and by the repost in alEstado, so the repost replaces the
     * foreground notification instead of adding a second one.
     */
    const val ID_PERMANENTE = 1
    private const val GRUPO_PERMANENTE = "aviso-permanente"
    private const val GRUPO_AVISOS = "avisos-tareas"
    /**
     * The system stores channels by id; a different value for CANAL_SONIDO or CANAL_SILENCIO
     * creates new channels and leaves the old ones in place.
     */
    const val CANAL_SERVICIO = "aviso-permanente"
    const val CANAL_SONIDO = "tareas"
    const val CANAL_SILENCIO = "tareas-silencio"

    /** Estado en proceso para pintar el ajuste; se pierde al matar la app. */
    @Volatile
    var enMarcha: Boolean = false
      private set

    @Volatile
    var conectado: Boolean = false
      private set

    /**
     * Arranca el aviso permanente si la configuración está lista (o lo para si
     * no lo está).
     */
    fun arrancar(contexto: Context) {
      val prefs = Preferencias(contexto)
      // listo requires activo plus a non-empty server and topic; otherwise any running service is
      // stopped.
      if (!prefs.listo) {
        parar(contexto)
        return
      }
      try {
        ContextCompat.startForegroundService(contexto, Intent(contexto, AvisosService::class.java))
      } catch (e: Exception) {
        // Arrancar un servicio en primer plano puede lanzar si el SO no lo
        // permite; un intento fallido no puede tumbar el proceso entero.
        Log.w(TAG, "No se pudo arrancar el aviso permanente: ${e.javaClass.simpleName}")
      }
    }

    /** Apaga el aviso permanente. */
    fun parar(contexto: Context) {
      // stopService on a service that is not running does nothing, so parar can be called
      // repeatedly.
      contexto.stopService(Intent(contexto, AvisosService::class.java))
    }
  }
}
