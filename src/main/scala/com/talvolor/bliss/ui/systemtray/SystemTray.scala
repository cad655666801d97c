/*
 * Shows a desktop tray icon for the running application whose menu opens pages of the local web UI
 * in the default browser, and offers a Quit entry that calls the platform's shutdown. Declarative
 * Services injects the configuration provider, platform, context handler and main Jetty server
 * through the setters before activate runs. activate builds every page URL once from the server's
 * port, adds the icon and shows a start-up balloon. If the icon cannot be added, it opens the
 * browser at the UI root instead. shutdown removes the tray icons only if activate reached the
 * tray branch.
 */
package com.talvolor.bliss.ui.systemtray

import java.awt.event.{ActionEvent, ActionListener}
import java.awt.{AWTException, Desktop, GraphicsEnvironment, MenuItem, PopupMenu, TrayIcon}
import java.io.IOException
import java.net.{URI, URISyntaxException}

import aQute.bnd.annotation.component.{Activate, Component, Deactivate, Reference}
import com.talvolor.bliss.main.Platform
import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider
import com.talvolor.bliss.ui.systemtray.SystemTray.{LOG, openBrowser}
import org.apache.commons.io.FilenameUtils
import org.apache.log4j.Logger
import org.eclipse.jetty.server.{NetworkConnector, Server}
import org.eclipse.jetty.server.handler.ContextHandler
import org.osgi.framework.BundleContext

import scala.collection.JavaConversions.iterableAsScalaIterable

object SystemTray {
  val LOG: Logger = Logger.getLogger(classOf[SystemTray])

  val SYS_EXIT_CODE_OK = 0

  /**
   * Wraps the URI overload so a malformed address or a browser launch error is logged as a warning
   * rather than thrown.
   */
  private def openBrowser(defaultWebappRoot: String): Unit = {
    try {
      openBrowser(new URI(defaultWebappRoot))
    } catch {
      case e@(_: URISyntaxException | _: IOException) =>
        LOG.warn("Failed to open browser for UI", e)
    }
  }

  /**
   * Does nothing when the Desktop API is unavailable, so callers get no error on such systems.
   */
  private def openBrowser(uri: URI): Unit = {
    if (Desktop.isDesktopSupported) {
      Desktop.getDesktop.browse(uri)
    }
  }
}

@Component(immediate = true)
class SystemTray() {

  var musicPolicyConfigurationProvider: MusicPolicyConfigurationProvider = _
  var platform: Platform = _
  var ctxHandler: ContextHandler = _
  var server: Option[Server] = None
  var addedSysTrayIcons = false

  def getLocalAppRoot: String = {
    "http://localhost:" + server.map(_.getConnectors()(0).asInstanceOf[NetworkConnector].getLocalPort.toString).getOrElse(3220)
  }

  @Activate
  def activate(context: BundleContext): Unit = {
    // Initialise UIManager's shared state and hand it this bundle's class loader.
    javax.swing.UIManager.getDefaults
    // Swing looks up "ClassLoader" in these defaults when loading UI classes, so this points it at
    // the bundle's loader.
    javax.swing.UIManager.getDefaults.put("ClassLoader", getClass.getClassLoader)

    val musicDirectory = musicPolicyConfigurationProvider.getMusicDirectory

    val title = "bliss has started"
    // Text is filled in only when the first configured directory is a non-empty string. The
    // directories are converted to the OS separator and joined, so on Windows "a/b" and "c" become
    // "a\b, c".
    val text = if (musicDirectory != null && musicDirectory.size >= 1 && musicDirectory.head.length > 0) {
      "Managing music library at " + musicDirectory.map(FilenameUtils.separatorsToSystem).mkString(", ")
    } else {
      ""
    }

    // The tray is built only on a non-headless JVM whose platform reports tray support.
    if (!GraphicsEnvironment.isHeadless && java.awt.SystemTray.isSupported) {
      val systemTray = java.awt.SystemTray.getSystemTray

      val popupMenu = new PopupMenu
      val trayIcon = new TrayIcon(java.awt.Toolkit.getDefaultToolkit().getImage(getClass.getResource("system_tray.png")), "bliss", popupMenu)
      trayIcon.setImageAutoSize(true)

      val miAlbumOverview = new MenuItem("Albums")
      val miArtistsOverview = new MenuItem("Artists")
      val miUntagged = new MenuItem("Untagged")
      val miActivityOverview = new MenuItem("Activity")
      val miInbox = new MenuItem("Inbox")
      val miTags = new MenuItem("Tags")
      val miQuit = new MenuItem("Quit")

      // Opens a fixed URL when its menu item or the icon is triggered, and reports failures both
      // in a tray balloon and in the log.
      class OpenWebUiPageActionListener(private val page: String) extends ActionListener {
        override def actionPerformed(ev: ActionEvent) {
          try openBrowser(new URI(page))
          catch {
            case e@(_: IOException | _: URISyntaxException) =>
              handleFailureToOpenPage(trayIcon, e)
          }
        }

        private def handleFailureToOpenPage(trayIcon: TrayIcon, e: Throwable) {
          val caption = "Failed to open activity page"
          trayIcon.displayMessage(caption, e.getMessage, TrayIcon.MessageType.ERROR)
          LOG.warn(caption, e)
        }
      }

      // Each URL is computed now, so the port is fixed at activation time.
      miAlbumOverview.addActionListener(new OpenWebUiPageActionListener(getLocalAppRoot))
      miArtistsOverview.addActionListener(new OpenWebUiPageActionListener(getLocalAppRoot + "/artists/"))
      miUntagged.addActionListener(new OpenWebUiPageActionListener(getLocalAppRoot + "/untagged"))
      miActivityOverview.addActionListener(new OpenWebUiPageActionListener(getLocalAppRoot + "/activity"))
      miInbox.addActionListener(new OpenWebUiPageActionListener(getLocalAppRoot + "/inbox"))
      miTags.addActionListener(new OpenWebUiPageActionListener(getLocalAppRoot + "/tags"))

      miQuit.addActionListener(new ActionListener {
        override def actionPerformed(e: ActionEvent) {
          LOG.info("Going to shutdown")
          platform.shutdown()
          LOG.info("Going to sys exit")
        }
      })

      popupMenu.add(miAlbumOverview)
      popupMenu.add(miArtistsOverview)
      popupMenu.add(miUntagged)
      popupMenu.add(miActivityOverview)
      popupMenu.add(miInbox)
      popupMenu.add(miTags)
      popupMenu.addSeparator
      popupMenu.add(miQuit)
      // A double-click on the icon itself opens the albums root, like the first menu item.
      trayIcon.addActionListener(new OpenWebUiPageActionListener(getLocalAppRoot))

      try {
        systemTray.add(trayIcon)
        // With empty text the balloon reads just "Click here to view.".
        trayIcon.displayMessage(title, text + (if (text.isEmpty) "" else ". ") + "Click here to view.", TrayIcon.MessageType.INFO);
      } catch {
        case e: AWTException =>
          LOG.warn("Failed to add system tray icon", e)
          openBrowser(getLocalAppRoot)
      }
      // Set even when adding the icon failed, so shutdown still runs its removal loop.
      addedSysTrayIcons = true
    } else if (Desktop.isDesktopSupported) {
    }
    // Printed to stdout whether or not a tray exists, so headless runs still report the UI
    // address.
    println(title + " at " + getLocalAppRoot)
    println(text)
  }

  @Deactivate
  def shutdown(): Unit = {
    if (addedSysTrayIcons) {
      val systemTray = java.awt.SystemTray.getSystemTray
      // Removes every icon that getTrayIcons returns for this application, not only the one added
      // above.
      systemTray.getTrayIcons.foreach(systemTray.remove)
    }
  }

  @Reference
  def setMusicPolicyConfigurationProvider(prov: MusicPolicyConfigurationProvider): Unit = this.musicPolicyConfigurationProvider = prov

  @Reference
  def setPlatform(platform: Platform): Unit = this.platform = platform

  @Reference(target = "(managedServerName=main)")
  def setContextHandler(ctx: ContextHandler): Unit = this.ctxHandler = ctx

  /**
   * Wrapping the server in Some switches getLocalAppRoot from the 3220 default to the connector's
   * real port.
   */
  @Reference(target = "(managedServerName=main)")
  def setServer(server: Server): Unit = this.server = Some(server)

}
