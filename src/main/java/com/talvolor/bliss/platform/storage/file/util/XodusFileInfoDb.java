/*
 * Keeps per-file metadata and contents records in a Xodus environment under the working files
 * location, keyed by URI string and stored as Java-serialised values. Callers pass a function to
 * metadata or contents, and it runs in one transaction with a DAO bound to that transaction and
 * its store; its result is returned. The two stores are opened lazily by the first transaction
 * that needs them and reused after that. shutdown closes the environment once.
 */
package com.talvolor.bliss.platform.storage.file.util;

import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.xodus.Xodus;
import com.talvolor.lang.Serialisation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;

import jetbrains.exodus.ArrayByteIterable;
import jetbrains.exodus.bindings.StringBinding;
import jetbrains.exodus.env.Cursor;
import jetbrains.exodus.env.Environment;
import jetbrains.exodus.env.Store;
import jetbrains.exodus.env.StoreConfig;
import jetbrains.exodus.env.Transaction;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class XodusFileInfoDb implements FileInfoDb {

    private static final Logger LOG = Logger.getLogger(XodusFileInfoDb.class);

    private final File fileInfoFile;
    private final Environment environment;
    private Store fileInfoStore;
    private Store fileContentsStore;

    private boolean isClosed = false;

    @Inject
    public XodusFileInfoDb(WorkingFiles workingFiles) {
        this.fileInfoFile = workingFiles.fileInfoFile();

        // A plain file at the database path is removed so the directory can be created; a failed
        // delete is only logged.
        if(fileInfoFile.isFile()) {
            try {
                FileUtils.forceDelete(fileInfoFile);
            } catch (IOException e) {
                LOG.warn("Failed to delete file: " + fileInfoFile + ". This may stop Xodus starting up", e);
            }
        }

        if(!fileInfoFile.isDirectory()) {
            fileInfoFile.mkdirs();
        }

        this.environment = Xodus.newEnvironment(fileInfoFile);
    }

    /**
     * Caches the store on first use; the transaction is only used for that first open, and later
     * calls return the cached store whatever txn is given.
     */
    private Store getFileInfoStore(@NotNull Transaction txn) {
        if(fileInfoStore != null) {
            return fileInfoStore;
        }

        this.fileInfoStore = environment.openStore("info", StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING, txn);

        return this.fileInfoStore;
    }

    private Store getFileContentsStore(@NotNull Transaction txn) {
        if(fileContentsStore != null) {
            return fileContentsStore;
        }

        this.fileContentsStore = environment.openStore("contents", StoreConfig.WITHOUT_DUPLICATES_WITH_PREFIXING, txn);

        return this.fileContentsStore;
    }

    /**
     * Bound to one transaction, so an instance is only valid inside the function it was passed to;
     * using it after that function returns would use a finished transaction.
     */
    private class DaoImpl<T extends Serializable> implements Dao<T> {

        private final Transaction txn;
        private final Store store;

        public DaoImpl(Store store, Transaction txn) {
            this.store = store;
            this.txn = txn;
        }

        @Override
        public Optional<T> get(URI identifier) {
            ArrayByteIterable key = key(identifier);

            // Missing keys give an empty Optional. Stored bytes are deserialised with this class's
            // loader, and IO or class lookup failures become RuntimeExceptions that propagate out
            // of the transaction.
            return Optional.ofNullable(store.get(txn, key)).map(bi -> {
                ClassLoader cl = this.getClass().getClassLoader();
                byte[] objBytes = ArrayByteIterable.readIterable(bi);
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(objBytes);
                try {
                    return Serialisation.deserialise(cl, byteArrayInputStream);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            });
        }

        private ArrayByteIterable key(URI identifier) {
            // Keys are the URI's full string form, so two URIs share a record only when their
            // strings are equal.
            return StringBinding.stringToEntry(identifier.toString());
        }

        @Override
        public void put(URI identifier, T info) {
            ArrayByteIterable key = key(identifier);
            // Overwrites any existing value for the key, since the store keeps no duplicates.
            store.put(txn, key, new ArrayByteIterable(SerializationUtils.serialize(info)));
        }

        @Override
        public void remove(URI identifier) {
            ArrayByteIterable key = key(identifier);
            store.delete(txn, key);
        }

        @Override
        public void clear() {
            // Deletes every entry one by one through a cursor; the try block closes the cursor
            // even if a delete fails.
            try(Cursor cursor = store.openCursor(txn)) {
                while (cursor.getNext()) {
                    cursor.deleteCurrent();
                }
            }
        }
    }

    @Override
    public <T> T metadata(Function<Dao<FileMetadataInfo>, T> func) throws InterruptedException {
        return environment.computeInTransaction(txn -> {
            T returnVal = func.apply(new DaoImpl<>(getFileInfoStore(txn), txn));

            return returnVal;
        });
    }

    @Override
    public <T> T contents(Function<Dao<FileContentsInfo>, T> func) throws InterruptedException {
        return environment.computeInTransaction(txn -> {
            T returnVal = func.apply(new DaoImpl<>(getFileContentsStore(txn), txn));

            return returnVal;
        });
    }

    @Override
    public void shutdown() {
        // Guarded so that repeated calls close the environment only once.
        if(!isClosed) {
            environment.close();
        }
        isClosed = true;
    }

    @Override
    public boolean isShutdown() {
        return isClosed;
    }
}
