package cz.cyranix

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import cz.cyranix.core.PhoneLogin
import cz.cyranix.core.Ps5

/**
 * Informace o připojení zařízení a o tom, jde-li o telefon nebo televizi.
 */
object NetInfo {
  /** Druh aktivní sítě; při chybě nebo bez sítě [Ps5.Net.UNKNOWN]. */
  @Suppress("DEPRECATION")
  fun kind(ctx: Context): Ps5.Net = try {
    val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // With no active network, or no capabilities for it, the result is UNKNOWN.
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return Ps5.Net.UNKNOWN
    when {
      // Ethernet is tested before Wi-Fi, so a network reporting both counts as CABLE.
      caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Ps5.Net.CABLE
      caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
        // pásmo Wi-Fi podle frekvence; neznámá frekvence se bere jako 5 GHz
        val frequency = (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
          .connectionInfo?.frequency ?: 0
        when {
          // Only 2400 to 2500 MHz gives WIFI_24; any other value, including 0 when connection info
          // is null, gives WIFI_5.
          frequency in 2400..2500 -> Ps5.Net.WIFI_24
          frequency >= 4900 -> Ps5.Net.WIFI_5
          else -> Ps5.Net.WIFI_5
        }
      }
      else -> Ps5.Net.UNKNOWN
    }
  } catch (e: Throwable) {
    Ps5.Net.UNKNOWN
  }

  /**
   * IPv4 adresa zařízení v domácí síti, nebo `null`. Nejdřív z aktivní sítě, pak ze síťových rozhraní.
   */
  fun homeAddress(ctx: Context): String? {
    // 1) adresy aktivní sítě
    try {
      val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      // The first IPv4 address that PhoneLogin.isHomeAddress accepts is returned; any failure here
      // falls through to the interface scan.
      cm.getLinkProperties(cm.activeNetwork)?.linkAddresses
        ?.mapNotNull { (it.address as? java.net.Inet4Address)?.hostAddress }
        ?.firstOrNull { PhoneLogin.isHomeAddress(it) }
        ?.let { return it }
    } catch (e: Throwable) {}
    // 2) zapnutá rozhraní kromě loopbacku
    try {
      // Interfaces are scanned in enumeration order, so with several matches the first one found
      // wins.
      java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
        .filter { it.isUp && !it.isLoopback }
        .flatMap { java.util.Collections.list(it.inetAddresses) }
        .mapNotNull { (it as? java.net.Inet4Address)?.hostAddress }
        .firstOrNull { PhoneLogin.isHomeAddress(it) }
        ?.let { return it }
    } catch (e: Throwable) {}
    return null
  }

  /** Telefon, pokud není vynucen TV režim ani zapnutý vzdálený klient. */
  fun isPhone(ctx: Context): Boolean =
    isHandheld(ctx) && !Prefs.forceTv(ctx) && !RemoteClient.on(ctx)

  /** Zařízení s telefonií a dotykovou obrazovkou, které není televize. */
  fun isHandheld(ctx: Context): Boolean = try {
    val pm = ctx.packageManager
    !isTvDevice(ctx) && pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
      pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
  } catch (e: Throwable) {
    false
  }

  /** true, pokud zařízení hlásí některou TV funkci nebo TV režim rozhraní. */
  fun isTvDevice(ctx: Context): Boolean = try {
    val pm = ctx.packageManager
    // The uiMode type bits are masked before comparing, so night mode and other flags do not
    // matter.
    pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
      pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY) ||
      pm.hasSystemFeature("android.hardware.type.television") ||
      pm.hasSystemFeature("android.software.live_tv") ||
      (ctx.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
  } catch (e: Throwable) {
    false
  }
}
