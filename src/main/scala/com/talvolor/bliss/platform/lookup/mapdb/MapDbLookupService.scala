/*
 * Caches the results of a wrapped LookupService in a MapDB hash map stored in a file and keyed by
 * keyFunc, and keeps a second MapDB file of explicitly chosen release URLs for each key. A lookup
 * reads the cache first; on a miss it calls the wrapped service, then stores and commits that
 * result. Each result that lookup or peek returns is then regrouped by that key's explicit URLs,
 * if any: matching releases become linked and all others become other. Every write commits at
 * once, and each map is guarded by synchronizing on the map itself. After shutdown closes both
 * databases, every operation of the service throws IllegalStateException.
 */
package com.talvolor.bliss.platform.lookup.mapdb

import com.talvolor.bliss.music.info.Info
import com.talvolor.bliss.platform.WorkingFiles
import com.talvolor.bliss.platform.lookup.{LookupResult, LookupService, WriteableLookupService}
import com.talvolor.mapdb.MapDbUtils
import com.google.common.base.Function
import com.google.common.collect.Lists
import org.mapdb.{DB, DBMaker}

import java.io.File
import java.net.URL
import scala.collection.JavaConverters._

object MapDbLookupService {

 /**
  * Names of the hash maps inside each database file; renaming one leaves data already stored under
  * the old name unread.
  */
 val LookupStoreHtree = "lookupStore"
 val ExplicitReleasesHtree = "explicitLr"

 def initDb(file: File): DB = {
   MapDbUtils.makeDb(
     DBMaker newFileDB new File(file.getAbsolutePath) cacheSoftRefEnable(),
     getClass.getClassLoader)
 }

 def apply[T <: AnyRef, R <: Info](workingFiles: WorkingFiles, wrapped: LookupService[T, R], keyFunc: T => String): MapDbLookupService[T, R] =
   new MapDbLookupService(workingFiles: WorkingFiles, wrapped, keyFunc)
}

class MapDbLookupService[T <: AnyRef, R <: Info](workingFiles: WorkingFiles, wrapped: LookupService[T, R],
                                                 keyFunc: T => String) extends WriteableLookupService[T, R] {
  import MapDbLookupService._

  /**
   * Cached results and explicit release links live in two separate database files, each committed
   * on its own.
   */
  private val lsDb: DB = initDb(workingFiles lookupServiceFile)
  private val explicitRelDb = initDb(workingFiles explicitLinkedReleasesFile)

  private var isShutdown = false
  private def checkAvailable {
    if (isShutdown) throw new IllegalStateException(s"${getClass.getSimpleName} is shut down")
  }

  /**
   * Lazy, so this map is opened only on first use; shutdown touches it, which opens it then if
   * nothing else has.
   */
  private lazy val lookupStore = {
    lsDb synchronized {
      val ls = lsDb.createHashMap(LookupStoreHtree).makeOrGet[String, LookupResult[R]]()
      lsDb.commit()
      ls
    }
  }
  private val explicitReleases = {
    explicitRelDb synchronized {
      val ls = explicitRelDb.createHashMap(ExplicitReleasesHtree).makeOrGet[String, java.lang.Iterable[URL]]()
      explicitRelDb.commit()
      ls
    }
  }

  override def lookup(subject: T): LookupResult[R] = {
    checkAvailable

    val key = keyFunc(subject)
    @inline def fromCache: Option[LookupResult[R]] = lookupStore synchronized {
      Option.apply(lookupStore.get(key))
    }
    @inline def computeAndUpdate: LookupResult[R] = {
      val wrappedResult = wrapped lookup subject
      lookupStore synchronized {
        lookupStore.put(key, wrappedResult)
        lsDb.commit()
      }
      wrappedResult
    }
    // a cached result with its third part set is not reused but looked up again
    val res = fromCache.filter {
      case LookupResult(_, _, Some(_)) => false
      case _ => true
    } getOrElse computeAndUpdate
    // Explicit links are applied on every call, to cached and fresh results alike, and are never
    // written back into the cache.
    combineResultsWithExplicitReleases(key, res)
  }

  private def combineResultsWithExplicitReleases(key: String, res: LookupResult[R]): LookupResult[R] = {
    val explicit = explicitReleases synchronized {
      Option apply explicitReleases.get(key)
    }
    explicit match {
      case Some(explicitUrls) =>
        val allReleases = res.getLinkedReleases.iterator.asScala ++ res.getOtherReleases.iterator.asScala
        // Example: linked [a, b], other [c] and explicit [c] give linked [c] and other [a, b]; an
        // explicit URL found in neither list does not appear in the result.
        val linkedAndOther = allReleases.toList.partition(lr => explicitUrls.asScala.toSeq.contains(lr.getData))
        LookupResult.apply[R](linkedAndOther._1, linkedAndOther._2)
      case None =>
        res
    }
  }

  /**
   * Removes only the cached result; the explicit links for the subject stay in place.
   */
  override def flush(subject: T) {
    checkAvailable
    wrapped flush subject

    lookupStore synchronized {
      lookupStore.remove(keyFunc(subject))
      lsDb.commit()
    }
  }

  /**
   * Clears the whole cache but leaves every explicit link untouched.
   */
  override def flush() {
    checkAvailable
    wrapped.flush()
    lookupStore synchronized {
      lookupStore.clear()
      lsDb.commit()
    }
  }

  /**
   * Reads only the cache and never calls the wrapped service; unlike lookup, it also returns
   * cached results whose third part is set.
   */
  override def peek(subject: T): com.google.common.base.Optional[LookupResult[R]] = {
    checkAvailable

    val key = keyFunc(subject)
    val optional: com.google.common.base.Optional[LookupResult[R]] = lookupStore synchronized {
      com.google.common.base.Optional fromNullable lookupStore.get(key)
    }
    optional transform new Function[LookupResult[R], LookupResult[R]] {
      override def apply(res: LookupResult[R]): LookupResult[R] = {
        combineResultsWithExplicitReleases(key, res)
      }
    }
  }

  /**
   * Holds both locks, lookupStore first, while committing and closing; a second call throws
   * because checkAvailable runs first.
   */
  def shutdown {
    checkAvailable
    lookupStore synchronized {
      explicitReleases synchronized {
        lsDb commit()
        lsDb close()
        explicitRelDb commit()
        explicitRelDb close()
        isShutdown = true
      }
    }
    wrapped.shutdown
  }

  def setLinkedReleases(subject: T, linkedReleases: java.lang.Iterable[URL]) {
    checkAvailable
    explicitReleases synchronized {
      // Stores a copy, so later changes to the caller's iterable are not seen; an ArrayList, since MapDB skips
      // the transient fields that hold an ImmutableList's elements.
      explicitReleases.put(keyFunc(subject), Lists newArrayList linkedReleases)
      explicitRelDb commit()
    }
  }

  /**
   * Afterwards lookups for this subject return the cached or wrapped result unchanged.
   */
  def unsetLinkedReleases(subject: T) {
    checkAvailable
    explicitReleases synchronized {
      explicitReleases.remove(keyFunc(subject))
      explicitRelDb commit()
    }
  }
}
