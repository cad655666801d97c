/*
 * Resolves storage nodes by identifier: setStorageNodes indexes the nodes by getIdentifer, and
 * createNode builds a "baas" URI from a root and a relative path and returns the node stored under
 * it.
 */
package com.talvolor.bliss.baas;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNodeFactory;
import com.talvolor.util.UriUtils;
import com.google.common.collect.Maps;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;

public class BaasStorageNodeFactory extends MutablePropertyStorageNodeFactory {
	
	private Map<URI, ? extends StorageNode> sns;

    public BaasStorageNodeFactory(Collection<StorageNode> sns) {
        setStorageNodes(sns);
    }

    public StorageNode createNode(File rootPathOfInterest, File relativize) {
        // The two paths are concatenated with no separator added, so "/lib" and "/a.mp3" give
        // "/lib/a.mp3".
        URI idForNode = UriUtils.createHierarchicalQuietlyWithoutHost("baas", rootPathOfInterest.getPath() + relativize.getPath(), null);
        Optional<StorageNode> mapped = Optional.<StorageNode>ofNullable(sns.get(idForNode));
        // An unknown identifier throws NullPointerException naming the URI rather than returning
        // null.
        return mapped.orElseThrow(() -> new NullPointerException(idForNode + " not found"));
    }
    
    public void setStorageNodes(Collection<? extends StorageNode> allSns) {
        // uniqueIndex builds a snapshot map and throws IllegalArgumentException when two nodes
        // share an identifier.
        this.sns = Maps.uniqueIndex(allSns, sn -> ((StorageNode)sn).getIdentifer());
    }

}
