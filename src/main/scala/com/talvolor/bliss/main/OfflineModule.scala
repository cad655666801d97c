package com.talvolor.bliss.main

import java.util.stream.Stream

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info._
import com.google.inject.AbstractModule
import net.codingwell.scalaguice.ScalaModule

class OfflineModule extends AbstractModule with ScalaModule {
	override def configure(): Unit = {
		// Any class that injects InformationSource receives one that needs no network.
		bind[InformationSource].toInstance(OfflineInformationSource)
	}
}

/** Finds nothing and keeps nothing: album information is never looked up.
	*/
private object OfflineInformationSource extends InformationSource {
	override def retrieve(query: InfoQuery[ReleaseDescription, AlbumInfo], httpConfig: HttpClientConfiguration): Stream[ResultBatch[AlbumInfo]] =
		new java.util.ArrayList[ResultBatch[AlbumInfo]]().stream()

	override def update(album: AlbumInfo): Unit = {}
}
