package com.talvolor.bliss.client;

/**
 * The storage side of a client.
 */
public interface StorageClient {
}
