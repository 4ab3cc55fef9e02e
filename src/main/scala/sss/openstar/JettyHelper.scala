package sss.openstar

import org.eclipse.jetty.util.resource.Resource
import org.eclipse.jetty.webapp.WebAppContext

object JettyHelper {

  /**
   * The Vaadin web app at "/", from a folder or, when isClassResource, from the class path.
   */
  def createContext(webApp: String,
                    isClassResource: Boolean,
                    productionMode: String,
                    heartbeatIntervalSecs: Int): WebAppContext = {
    val context = new WebAppContext()
    context.setContextPath("/")
    context.setBaseResource(
      if (isClassResource) Resource.newClassPathResource(webApp) else Resource.newResource(webApp))
    // Lets Jetty find Vaadin's initializers in its jars and in the compiled classes.
    context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
      ".*/(flow|vaadin)-[^/]*\\.jar$|.*/classes/.*")
    context.setInitParameter("productionMode", productionMode)
    context.setInitParameter("heartbeatInterval", heartbeatIntervalSecs.toString)
    context
  }
}
