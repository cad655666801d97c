/*
 * Builds a Guava Function that captures one album and tag key and, given a TagSource, returns that
 * source's expected results for them.
 */
package com.talvolor.bliss.music.info.tagsource.impl;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.info.tagsource.TagResult;
import com.talvolor.bliss.music.info.tagsource.TagSource;
import com.talvolor.bliss.music.info.tagsource.TagSourceKey;
import com.google.common.base.Function;

public class TagSourceFunctions {

  public static <T> Function<TagSource, Iterable<TagResult<T>>> getExpected(
      final Album album, final TagSourceKey<T> tag) {
    return new Function<TagSource, Iterable<TagResult<T>>>() {
      @Override public Iterable<TagResult<T>> apply(TagSource source) {
        // Each source this function is applied to is queried with the same captured album and tag.
        return source.getExpected(album, tag);
      }
    };
  }
}
