package com.talvolor.bliss.platform.storage.model;

import java.net.URI;

/**
 * The folder that holds storage nodes, identified like a node.
 */
public interface StorageNodeParent {

	URI getIdentifer();
}
