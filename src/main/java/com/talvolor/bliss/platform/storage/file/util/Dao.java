package com.talvolor.bliss.platform.storage.file.util;

import java.net.URI;
import java.util.Optional;

/**
 * Records of a FileInfoDb, keyed by the file's URI.
 */
public interface Dao<T> {

	Optional<T> get(URI identifier);

	void put(URI identifier, T info);

	void remove(URI identifier);

	void clear();
}
