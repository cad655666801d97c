package com.talvolor.bliss.music.info;

import com.talvolor.util.Option;

import java.io.Serializable;
import java.net.URL;

/**
 * A scored piece of information found by an information source, located by the URL of its data.
 */
public interface Info extends Serializable {

    <T> Option<T> getProperty(PropertyKey<T> key);

    Iterable<PropertyKey<?>> getPropertyKeys();

    double getScore();

    URL getData();
}
