package cz.cyranix

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.KeyStore

/*
 * The host's part of an update, for the start (StartApp) and UpdaterTest. The platform checks an APK's
 * v2 signature on memory-mapped chunks, which the JVM cannot map; the first two shadows let it read the
 * same chunks with pread instead (its incremental-file path). The third answers a committed installer
 * session as Android does.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ShadowApkFd { companion object { @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor) = true } }

@Implements(android.system.Os::class)
class ShadowApkPread {
    companion object {
        @JvmStatic @Implementation fun pread(fd: FileDescriptor, b: ByteArray, off: Int, n: Int, at: Long): Int =
            FileInputStream(fd).channel.read(ByteBuffer.wrap(b, off, n), at)
    }
}

/** The installer's answer to a commit: the status intent with the session's id and STATUS_SUCCESS. */
@Implements(PackageInstaller.Session::class)
class ShadowApkCommit : ShadowPackageInstaller.ShadowSession() {
    @Implementation override fun commit(statusReceiver: IntentSender) {
        val id = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField("sessionId").apply { isAccessible = true }.getInt(this)
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
    }
}

/** The installed app as signed with the key of stubs/hosts/app-key.p12 (alias app, password cyranix). */
fun signInstalled(app: Application) {
    val ks = KeyStore.getInstance("PKCS12").apply { File("stubs/hosts/app-key.p12").inputStream().use { load(it, "cyranix".toCharArray()) } }
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(Signature(ks.getCertificate("app").encoded))
}
