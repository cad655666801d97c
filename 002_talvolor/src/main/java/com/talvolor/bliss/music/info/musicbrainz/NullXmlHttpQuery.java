/*
 * A MusicBrainz album query that never produces results: execute returns an empty list, score and
 * order are zero, and forProperties returns the same instance.
 */
package com.talvolor.bliss.music.info.musicbrainz;

import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.InformationSourceException;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.XmlHttpQuery;
import com.talvolor.bliss.music.info.XmlHttpQueryContext;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.httpclient.methods.GetMethod;

public class NullXmlHttpQuery<T extends XmlHttpQueryContext> implements MusicBrainzQuery<AlbumInfo>
{
   /**
    * Shared instance; inContext instead returns a new instance on each call.
    */
   public static final NullXmlHttpQuery INSTANCE = new NullXmlHttpQuery();

   private NullXmlHttpQuery()
   {
   }

   public static <C extends XmlHttpQueryContext> NullXmlHttpQuery<C> inContext()
   {
      return new NullXmlHttpQuery();
   }

   public GetMethod getMethod()
   {
      //todo delete
      throw new UnsupportedOperationException("To delete");
   }

   public double getScore()
   {
      return 0d;
   }

   public XmlHttpQuery forProperties(Property<?>[] props)
   {
      return this;
   }

   public Collection<AlbumInfo> execute(final MusicBrainzQueryContext context)
       throws IOException, InformationSourceException
   {
      return ImmutableList.of();
   }

   public int getOrder()
   {
      return 0;
   }
}
