/*
 * Looks up album information for a release. retrieve builds one album query, passes it through the
 * injected query modifier and sends it to the information source. lookup and peek wrap the batches
 * in a lookup result split by score, while lookupRaw returns them unsplit. No state is held, so
 * flush and shutdown do nothing.
 */
package com.talvolor.bliss.platform.lookup

import java.util.stream.Stream
import javax.inject.Inject

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration
import com.talvolor.bliss.music.info._
import com.google.common.base.Optional

import scala.util.{Failure, Success, Try}

/**
  * Lookup service which does the lookup for a release immediately
  *
  */
class ImmediateReleaseLookupService @Inject()(infoSource: InformationSource, queryProvider: QueryModifier, httpConfig: HttpClientConfiguration)
    extends RawLookupService[ReleaseDescription, AlbumInfo] {

  override def lookup(release: ReleaseDescription) = doLookup(release)

  override def lookupRaw(release: ReleaseDescription): Stream[ResultBatch[AlbumInfo]] = retrieve(release)

  private def doLookup(release: ReleaseDescription) = {
    // Only exceptions thrown while the result is being built become a failure result. Errors
    // raised later, while its lazy streams are consumed, are not caught here.
    Try(LookupResult.fromInformationSource(() => retrieve(release))) match {
      case Success(lr) ⇒ lr
      case Failure(t) ⇒ LookupResult.fromException[AlbumInfo](t)
    }
  }

  def retrieve(release: ReleaseDescription): Stream[ResultBatch[AlbumInfo]] = {
    val query = AlbumQuery
      .create()
      .releaseDescription(release)
      .certainty(QueryCertainties.maybe(0.5))
      .include(propsForKey(AlbumInfo.NAME,
                           AlbumInfo.SUBTITLE,
                           AlbumInfo.ARTIST_NAME,
                           AlbumInfo.GENRE,
                           AlbumInfo.YEAR,
                           AlbumInfo.MEDIA,
                           AlbumInfo.COMPILATION,
                           AlbumInfo.URIS,
                           AlbumInfo.COUNTRY))
      .results(100)

    // The modifier may return a different query, and it is that returned query, not the original,
    // that gets sent.
    val modifiedQuery = queryProvider.modify(query)
    val s = infoSource.retrieve(modifiedQuery, httpConfig)
    s
  }

  private def propsForKey(keys: PropertyKey[_]*): Array[Property[_]] = {
    keys.map(Properties.noPostProcessing(_)).toArray
  }

  override def flush(release: ReleaseDescription): Unit = Unit

  override def flush(): Unit = Unit

  /**
   * Each call runs a full lookup rather than reading anything cached.
   */
  override def peek(subject: ReleaseDescription): Optional[LookupResult[AlbumInfo]] = Optional.fromNullable(lookup(subject))

  override def shutdown: Unit = Unit
}
