package com.talvolor.bliss.main

import java.util.function.Supplier

import com.talvolor.bliss.music.policy.MusicPolicyConfigurationProvider
import com.talvolor.bliss.platform.WorkingFiles
import com.talvolor.bliss.platform.model.Version
import com.talvolor.bliss.platform2.ImmutableWorkingFiles
import com.google.inject.{Inject, Provider}

import scala.collection.JavaConverters._

/** The working files of the current version and the current music libraries. They are worked out
	* on each get, because the libraries can change while the program runs.
	*/
private class WorkingFilesProvider @Inject()(mcpp: MusicPolicyConfigurationProvider,
																						 version: Supplier[Version]) extends Provider[Supplier[WorkingFiles]] {
	override def get(): Supplier[WorkingFiles] = new Supplier[WorkingFiles] {
		// scalac reads ImmutableWorkingFiles' "implements WorkingFiles" as the platform2 interface of its
		// own package; javac (and the class at run time) has the imported platform.WorkingFiles.
		override def get(): WorkingFiles =
			new ImmutableWorkingFiles(version.get, WorkingFilesProvider.id(mcpp.getMusicDirectory)).asInstanceOf[WorkingFiles]
	}
}

private object WorkingFilesProvider {
	/** The same set of folders, in any order, always gives the same id: the hash of the sorted paths
		* joined by "|".
		*/
	def id(libraries: java.lang.Iterable[String]): String =
		Option(libraries).map(_.asScala.toList).getOrElse(Nil).sorted.mkString("|").hashCode.toString
}
