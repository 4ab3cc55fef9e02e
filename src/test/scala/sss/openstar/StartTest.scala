/*
 * Boots Start's Jetty server on an OS-chosen port with overridden config. It then fetches a static
 * image and checks the bytes against the file in the webapp folder. One test uses plain HTTP. The
 * other generates a PKCS12 keystore with keytool, checks that a ConstraintSecurityHandler wraps
 * the app, and fetches the image over TLS.
 */
package sss.openstar

import com.typesafe.config.{Config, ConfigFactory}
import org.eclipse.jetty.security.ConstraintSecurityHandler
import org.eclipse.jetty.server.ServerConnector
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.net.{HttpURLConnection, URL}
import java.nio.file.{Files, Paths}
import java.security.KeyStore
import javax.net.ssl.{HttpsURLConnection, SSLContext, TrustManagerFactory}
import scala.sys.process._

class StartTest {

  private val avatar = Files.readAllBytes(Paths.get("src/main/webapp/images/avatar.png"))

  private def start(settings: String): Start = {
    val started = new Start {
      // Overrides a lazy val so that setHandler reads this config. Port 0 lets the OS pick a free
      // port, and every other setting falls back to the loaded application config.
      override lazy val config: Config = ConfigFactory.parseString(
        s"vaadin.productionMode = true, httpServerConfig { port = 0, $settings }").withFallback(ConfigFactory.load())
    }
    started.setHandler()
    started.server.start()
    started
  }

  /**
   * With port 0, only the connector's getLocalPort reports the port actually bound.
   */
  private def port(started: Start) = started.server.getConnectors.head.asInstanceOf[ServerConnector].getLocalPort

  @Test def servesTheAppOverHttp(): Unit = {
    val started = start("useHttpConnector = true")
    try {
      val connection = new URL(s"http://127.0.0.1:${port(started)}/images/avatar.png").openConnection().asInstanceOf[HttpURLConnection]
      assertArrayEquals(avatar, connection.getInputStream.readAllBytes())
    } finally started.server.stop()
  }

  @Test def servesTheAppOnlyOverHttpsWithoutTheHttpConnector(): Unit = {
    val keyStore = File.createTempFile("keystore", ".p12")
    // Only the unique path is kept, so that keytool creates the keystore file itself.
    keyStore.delete()
    val keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString
    assertEquals(0, Seq(keytool, "-genkeypair", "-alias", "ui", "-keyalg", "RSA", "-dname", "CN=localhost",
      "-storetype", "PKCS12", "-keystore", keyStore.getPath, "-storepass", "changeit").!)
    val started = start(s"""useHttpConnector = false, keyStorePath = "${keyStore.getPath}", keyStorePassword = changeit""")
    try {
      assertTrue(started.server.getHandler.isInstanceOf[ConstraintSecurityHandler])
      val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      // Trusts the generated self-signed certificate. Its CN is localhost, which is why the URL
      // below uses localhost and not 127.0.0.1.
      trust.init(KeyStore.getInstance(keyStore, "changeit".toCharArray))
      val ssl = SSLContext.getInstance("TLS")
      ssl.init(null, trust.getTrustManagers, null)
      val connection = new URL(s"https://localhost:${port(started)}/images/avatar.png").openConnection().asInstanceOf[HttpsURLConnection]
      connection.setSSLSocketFactory(ssl.getSocketFactory)
      assertArrayEquals(avatar, connection.getInputStream.readAllBytes())
    } finally {
      started.server.stop()
      keyStore.delete()
    }
  }
}
