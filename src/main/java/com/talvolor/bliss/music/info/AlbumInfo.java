/*
 * Defines the typed keys through which an album info's properties are read with getProperty. A
 * key's type parameter fixes the value type, such as an iterable of medium infos for MEDIA.
 */
package com.talvolor.bliss.music.info;

import com.google.common.base.Optional;

import java.net.URI;

public interface AlbumInfo extends Info {
    PropertyKey<String> NAME = PropertyKey.create("name");
    PropertyKey<String> SUBTITLE = PropertyKey.create("subtitle");
    PropertyKey<String> ARTIST_NAME = PropertyKey.create("artistName");
    PropertyKey<Iterable<String>> GENRE = PropertyKey.create("genre");
    PropertyKey<String> YEAR = PropertyKey.create("year");
    PropertyKey<Iterable<MediumInfo>> MEDIA = PropertyKey.create("media");
    PropertyKey<Boolean> COMPILATION = PropertyKey.create("compilation");
    PropertyKey<Iterable<URI>> URIS = PropertyKey.create("uris");
    PropertyKey<String> COUNTRY = PropertyKey.create("country");
    PropertyKey<String> COMPOSER = PropertyKey.create("composer");
    /**
     * The property holds an Optional, so a populated label can still be absent inside it.
     */
    PropertyKey<Optional<String>> LABEL = PropertyKey.create("label");
}
