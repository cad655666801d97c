/*
 * Lists child directories as nodes for a browsing UI, keyed by path segments. `children` routes
 * "smb:" paths to the network lister, which returns nothing, and sends other paths to the local
 * lister, which sorts the directories and turns them into nodes. An empty path gives both
 * listings.
 */
package com.talvolor.bliss.ui.lib

import java.io.File

import net.liftweb.http.S
import org.apache.commons.lang.StringUtils
import org.apache.commons.io.FilenameUtils
import org.apache.log4j.Logger
import org.apache.commons.io.filefilter.DirectoryFileFilter

/**
 * Abstract interface to a file system.
 */
object FileSystem {
  val LOG = Logger.getLogger(FileSystem.getClass)

  case class FileSystemNode(id: String, label: String)

  def children(path: List[String]): List[FileSystemNode] =
    path.headOption match {
      case Some("smb:") => networkFilesystemChildren(path.tail)
      case Some(p) => local(path).toList
      case None => local(List.empty).toList ++ networkFilesystemChildren(List.empty)
    }

  private def local(path: List[String]): Array[FileSystemNode] =
    // Sorting ignores case. Each node's id is the absolute path with backslashes turned into
    // forward slashes.
    localFilesystemChildren(path).sortWith((f1, f2) => f1.getName.toLowerCase < f2.getName.toLowerCase).map(file =>
      FileSystemNode(StringUtils.replace(file.getAbsolutePath, "\\", "/"),
        file.getName match {
          // Root directories have an empty name, so their path is used as the label.
          case "" => file.getPath
          case name => name
        }))

  /**
   * Returns the child directories of the given path, or the file system roots when there are several.
   */
  def localFilesystemChildren(path: List[String]): Array[File] = {
    // if the request path ends with a slash and its last element is "index", then drop it
    val dropIndexIfExists = (S.request.map(_.path.endSlash).getOrElse(false), path.takeRight(1)) match {
      // The request counts only when its path ends with a slash.
      case (true, "index" :: Nil) => path.dropRight(1)
      case _ => path
    }

    val actualPath = dropIndexIfExists match {
      // A segment with no prefix gets a leading "/", so List("usr","lib") becomes "/usr/lib/".
      case hd :: tail if FilenameUtils.getPrefixLength(hd) == 0 => List("/" + hd) ++ tail
      case _ => dropIndexIfExists
    }

    val files = actualPath.length match {
      case 0 => {
        val roots = File.listRoots.toList
        roots.size match {
          // With several roots, the roots themselves are listed. With one root, its subdirectories
          // are listed.
          case size if size > 1 => roots.toArray
          case _ => roots.headOption.map(_.listFiles(DirectoryFileFilter.INSTANCE: java.io.FileFilter)).getOrElse(Array.empty)
        }
      }
      case _ => new File(actualPath.mkString(File.separator) + "/").listFiles(DirectoryFileFilter.INSTANCE: java.io.FileFilter)
    }
    // `listFiles` returns null for a missing or unreadable path, and this is logged and turned
    // into an empty array.
    Option(files) match {
      case Some(theChildren) => theChildren
      case None => {
        LOG.warn("Returned null for children of " + path.mkString(File.separator) + ", will return an empty array")
        Array.empty
      }
    }
  }


  def networkFilesystemChildren(path: List[String]) = List.empty

}
