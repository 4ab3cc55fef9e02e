// Stand-in for the maker's sss.ancillary library, which is not fetched here: only the members that
// this UI calls, each doing its work with com.typesafe.config, slf4j and Jetty.
package sss.ancillary

import com.typesafe.config.{Config, ConfigFactory}
import org.eclipse.jetty.security.{ConstraintMapping, ConstraintSecurityHandler}
import org.eclipse.jetty.server._
import org.eclipse.jetty.server.handler.HandlerList
import org.eclipse.jetty.util.security.Constraint
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.slf4j.{Logger, LoggerFactory}

import java.lang.reflect.{Method, Proxy}
import java.util.UUID
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.concurrent.{Await, Future}
import scala.reflect.ClassTag

trait Configure {
  lazy val config: Config = ConfigFactory.load()
}

trait Logging {
  lazy val log: Logger = LoggerFactory.getLogger(getClass)
}

/**
 * A T whose members each read the config key of the same name.
 */
object DynConfig {
  def apply[T](config: Config)(implicit tag: ClassTag[T]): T =
    Proxy.newProxyInstance(tag.runtimeClass.getClassLoader, Array(tag.runtimeClass),
      (_: AnyRef, method: Method, _: Array[AnyRef]) => method.getReturnType match {
        case java.lang.Boolean.TYPE => Boolean.box(config.getBoolean(method.getName))
        case java.lang.Integer.TYPE => Int.box(config.getInt(method.getName))
        case _ => config.getString(method.getName)
      }).asInstanceOf[T]
}

trait ServerConfig {
  def useHttpConnector: Boolean
  def host: String
  def port: Int
  def keyStorePath: String
  def keyStorePassword: String
}

trait ServerLauncher {

  /**
   * One connector on host and port: plain HTTP when useHttpConnector, else HTTPS from the keystore.
   */
  def apply(handlers: Seq[Handler], serverConfig: ServerConfig): Server = {
    val server = new Server()
    val connector = if (serverConfig.useHttpConnector) new ServerConnector(server) else {
      val ssl = new SslContextFactory.Server()
      ssl.setKeyStorePath(serverConfig.keyStorePath)
      ssl.setKeyStorePassword(serverConfig.keyStorePassword)
      val https = new HttpConfiguration()
      https.addCustomizer(new SecureRequestCustomizer())
      new ServerConnector(server, ssl, new HttpConnectionFactory(https))
    }
    connector.setHost(serverConfig.host)
    connector.setPort(serverConfig.port)
    server.addConnector(connector)
    if (handlers.nonEmpty) server.setHandler(new HandlerList(handlers: _*))
    server
  }
}

object ServerLauncher {

  /**
   * Wraps handler so that every path needs a confidential (HTTPS) connection.
   */
  def addSecurityConstraintSecurityToHandler(handler: Handler): ConstraintSecurityHandler = {
    val constraint = new Constraint()
    constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL)
    val mapping = new ConstraintMapping()
    mapping.setPathSpec("/*")
    mapping.setConstraint(constraint)
    val security = new ConstraintSecurityHandler()
    security.addConstraintMapping(mapping)
    security.setHandler(handler)
    security
  }
}

case class Guid(value: String)

object Guid {
  def apply(): Guid = Guid(UUID.randomUUID().toString)
}

object FutureOps {
  implicit class AwaitOps[T](val future: Future[T]) extends AnyVal {
    /**
     * Waits for the implicit duration in scope, 25 seconds where there is none.
     */
    def await()(implicit atMost: FiniteDuration = 25.seconds): T = Await.result(future, atMost)
  }
}
