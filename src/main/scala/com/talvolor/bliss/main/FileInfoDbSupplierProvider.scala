package com.talvolor.bliss.main

import java.util.function.Supplier

import com.talvolor.bliss.platform.WorkingFiles
import com.talvolor.bliss.platform.storage.file.util.{FileInfoDb, XodusFileInfoDb}
import com.google.inject.{Inject, Provider}

/** Supplies the file info database of the current working files. One database is kept open; a new
	* one is opened when the working files move (another library) or the open one was shut down.
	*/
private class FileInfoDbSupplierProvider @Inject()(workingFiles: Supplier[WorkingFiles]) extends Provider[Supplier[FileInfoDb]] {
	override def get(): Supplier[FileInfoDb] = new Supplier[FileInfoDb] {
		private var current: Option[(java.io.File, FileInfoDb)] = None

		override def get(): FileInfoDb = synchronized {
			val files = workingFiles.get
			current match {
				case Some((file, db)) if file == files.fileInfoFile && !db.isShutdown => db
				case _ =>
					current.foreach { case (_, old) => if (!old.isShutdown) old.shutdown() }
					val db = new XodusFileInfoDb(files)
					current = Some((files.fileInfoFile, db))
					db
			}
		}
	}
}
