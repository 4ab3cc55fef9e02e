/*
 * Reads Vaadin and HTTP server settings from config and lazily builds a Jetty server and web-app
 * context from them. Callers use `setHandler` to attach the context before `blockingStart`;
 * `logInfo` lists the connectors.
 */
package sss.openstar

import org.eclipse.jetty.webapp.WebAppContext
import sss.ancillary.{Configure, DynConfig, Logging, ServerConfig, ServerLauncher}

trait Start extends Configure with Logging with ServerLauncher {

  val productionMode = config.getString("vaadin.productionMode")
  val heartbeatIntervalSecs: Int = config.getInt("vaadin.heartbeatIntervalSeconds")
  val vaadinWebApp = config.getString("vaadin.webapp")
  val vaadinWebAppIsClassResource = config.getBoolean("vaadin.webappIsInJar")

  implicit val serverConfig = DynConfig[ServerConfig](config.getConfig("httpServerConfig"))

  lazy val server = this.apply(Nil, serverConfig)

  lazy val context: WebAppContext = JettyHelper.createContext(
    vaadinWebApp,
    vaadinWebAppIsClassResource,
    productionMode,
    heartbeatIntervalSecs)

  def setHandler(): Unit = {
    server.setHandler {
      // With no plain HTTP connector, the context is wrapped with a security constraint before
      // use.
      if (!serverConfig.useHttpConnector)
        ServerLauncher.addSecurityConstraintSecurityToHandler(context)
      else context
    }
  }

  def logInfo(): Unit = {
    log.info(s"Details of connectors follow...")
      server.getConnectors.foreach {
        c =>
          val details = s"Name: ${c.getName}, protocols: ${c.getProtocols}, timeout: ${c.getIdleTimeout}, transport: ${c.getTransport}"
          log.info(details)
      }
  }
  /**
   * `join` blocks the calling thread until the server stops.
   */
  def blockingStart(): Unit = {
    server.start()
    server.join()
  }
}
