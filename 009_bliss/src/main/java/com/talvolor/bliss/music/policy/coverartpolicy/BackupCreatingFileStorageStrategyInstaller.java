/*
 * Cover art installer that copies each target file to a timestamped backup beside it before the
 * file is written. Serialization goes through a proxy: `writeReplace` substitutes a proxy carrying
 * the target files, and the proxy's `readResolve` rebuilds the installer from them.
 */
package com.talvolor.bliss.music.policy.coverartpolicy;

import com.talvolor.bliss.model.CoverArtLocation;

import java.io.File;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class BackupCreatingFileStorageStrategyInstaller extends
        FileStorageStrategyInstaller {

    protected static final class BackupCreatingFileStorageStrategyInstallerSerialisationProxy
        extends FileStorageStrategyInstallerSerialisationProxy {

        public BackupCreatingFileStorageStrategyInstallerSerialisationProxy(Collection<File> targetFiles) {
            super(targetFiles);
        }

        public static BackupCreatingFileStorageStrategyInstallerSerialisationProxy create() {
            // Starts with null target files; `writeReplace` fills them in through `targetFiles`
            // straight after.
            return new BackupCreatingFileStorageStrategyInstallerSerialisationProxy(null);
        }

        /**
         * Deserialization yields a real installer instead of the proxy.
         */
        private Object readResolve() throws ObjectStreamException {
            return new BackupCreatingFileStorageStrategyInstaller(targetFiles);
        }
    }

    private static final Logger LOG = Logger
            .getLogger(BackupCreatingFileStorageStrategyInstaller.class);

    public BackupCreatingFileStorageStrategyInstaller(final Collection<File> targetFiles) {
        super(targetFiles);
    }

    private Object writeReplace() throws ObjectStreamException {
        return BackupCreatingFileStorageStrategyInstallerSerialisationProxy.create().targetFiles(targetFiles);
    }

    @Override
    protected CoverArtPreWork getPreWork() {
        // Each call returns a new `MakeBackup`, which holds no state.
        return new MakeBackup();
    }

    public static class MakeBackup implements CoverArtPreWork, Serializable {
        @Override
        public void preWriteToCoverArtLocation(final CoverArtLocation loc) {
            // The location's identifier path is treated as a file on disk, and the backup is
            // written in that file's parent directory.
            final File fileToWriteTo = new File(loc.getIdentifier().getPath());
            final String prefix = FilenameUtils.getBaseName(fileToWriteTo.getName());
            // Timestamps have minute precision, so "cover.jpg" becomes "cover_yyyyMMddHHmm.jpg".
            // Backups within the same minute share a name, so only the earliest one is kept.
            final String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            final String extension = FilenameUtils.getExtension(fileToWriteTo.getName());

            final File backupFile = new File(fileToWriteTo.getAbsoluteFile().getParent(), prefix + "_" + timestamp + "." + extension);
            try {
                if (!backupFile.exists()) {
                    FileUtils.copyFile(fileToWriteTo, backupFile);
                }
            } catch (IOException e) {
                // A failed copy is only logged, so the following write goes ahead without a
                // backup.
                LOG.warn("Failed to make backup of " + fileToWriteTo.getAbsolutePath() + " to " + backupFile.getAbsolutePath(), e);
            }

        }
    }
}
