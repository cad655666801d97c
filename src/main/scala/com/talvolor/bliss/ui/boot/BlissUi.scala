/*
 * Runs an embedded Jetty server that serves the UI web application from a WAR location on the
 * configured UI port. start builds the connector, web app and handler chain, and hands the app its
 * collaborators as servlet context attributes. It records the server in `server` only after Jetty
 * starts. Failures in start are logged and swallowed, so `server` stays None and stop then does
 * nothing.
 */
package com.talvolor.bliss.ui.boot

import java.io.UnsupportedEncodingException
import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.client.Client
import com.google.common.base.{Function, Supplier}
import com.talvolor.bliss.licence.PerFixLicenceStore
import com.talvolor.bliss.music.policy.PolicyCommandExecutor
import com.google.inject.Inject
import org.apache.log4j.Logger
import org.eclipse.jetty.server._
import org.eclipse.jetty.server.handler.{HandlerCollection, RequestLogHandler}
import org.eclipse.jetty.webapp.WebAppContext
import java.util
import com.talvolor.bliss.music.policy.tagsync.regex.rulescript.RegexRuleScript
import com.talvolor.scala.ScalaFunction._
import com.talvolor.util.Tuple
import java.net.URL
import com.talvolor.bliss.model.CoverArtLocation
import com.talvolor.bliss.platform.Ports
import com.talvolor.bliss.platform.model.Updater
import com.talvolor.bliss.ui.model.Context

class BlissUi @Inject()(warLocator: Supplier[String],
                        ports:Ports,
                        licenceStore: PerFixLicenceStore,
                        executor:PolicyCommandExecutor,
                        updater:Updater,
                        regexRuleScripts:Supplier[util.Set[RegexRuleScript]],
                        calFactory:Function[Tuple[URL,HttpClientConfiguration],CoverArtLocation]
                         ) {

  val LOG = Logger.getLogger(classOf[BlissUi])

  import scala.collection.JavaConverters._

  /**
   * None until a start succeeds; stop reads it and never resets it.
   */
  var server:Option[Server] = None


  def start(client:Client) {
    // setConnectors below replaces the connector this constructor creates with one that uses
    // httpConfig.
    val theServer = new Server(ports.uiPort)

    val httpConfig = new HttpConfiguration()
    // Request headers up to 32768 bytes are accepted; larger ones are rejected by Jetty.
    httpConfig.setRequestHeaderSize(32768)
    
    val http = new ServerConnector(theServer,new HttpConnectionFactory(httpConfig))
    http.setPort(ports.uiPort)
    theServer.setConnectors(Array[Connector](http))

    val handlers: HandlerCollection = new HandlerCollection
    val requestLogHandler: RequestLogHandler = new RequestLogHandler

    val webapp = new WebAppContext()
    webapp.setContextPath("/")

    try {
      webapp setWar warLocator.get.toString

      // The web app reads these by the same Context keys, so each key and value type must match
      // what it expects; the ports are boxed as Integer and calFactory is converted to a Scala
      // function.
      webapp.getServletContext.setAttribute(Context.LICENCE_STORE_SERVLET_CONTEXT_ATTRIBUTE, licenceStore)
      webapp.getServletContext.setAttribute(Context.POLICY_CMD_EXECUTOR_SERVLET_CONTEXT_ATTRIBUTE, executor)
      webapp.getServletContext.setAttribute(Context.CONFIGURATION_CLIENT_SERVLET_CONTEXT_ATTRIBUTE, client)
      webapp.getServletContext.setAttribute(Context.UI_PORT_CONTEXT_ATTRIBUTE,java.lang.Integer.valueOf(ports.uiPort))
      webapp.getServletContext.setAttribute(Context.DEBUG_PORT_CONTEXT_ATTRIBUTE,java.lang.Integer.valueOf(ports.debugPort))
      webapp.getServletContext.setAttribute(Context.UPDATER_CONTEXT_ATTRIBUTE,updater)
      // The supplier is called once here, so the app holds a Scala view of the set obtained at
      // start.
      webapp.getServletContext.setAttribute(Context.REGEX_RULE_SCRIPTS_ATTRIBUTE,regexRuleScripts.get.asScala)
      webapp.getServletContext.setAttribute(Context.CAL_FACTORY_CONTEXT_ATTRIBUTE,toScala(calFactory))

      // The collection passes each request to the web app first, then to the request log handler.
      handlers setHandlers Array(webapp,requestLogHandler)
      theServer setHandler handlers

      theServer.start()
      // Set only after start returns, so a failed start leaves `server` as None.
      server = Some(theServer)
    }
    catch {
      case u: UnsupportedEncodingException => {
        LOG.error("Failed to decode location of webapp. bliss UI will not start", u)
      }
      // Any other failure is logged but not rethrown, so callers of start get no signal.
      case t : Throwable => {
        LOG.error("Failed to start the bliss UI",t);
      }
    }
  }

  def stop {
    try {
      // Does nothing when no server was started.
      server.foreach(s => {
        s.stop()
      })
    }

    catch {
      case t: Throwable => LOG.error("Failed to shutdown bliss UI: " + t.getMessage, t);
    }
  }

}
