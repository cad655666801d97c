/*
 * Extends the file-storage installer so that the pre-write step copies each target file to a
 * timestamped backup beside it. Serialisation goes through a nested proxy that holds only the
 * target files; on reading, the proxy builds a new installer through the normal constructor.
 * getPreWork hands the superclass a MakeBackup, which performs the copy.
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

/**
 * A FileStorageStrategyInstaller that also makes a timestamped backup of the old file before writing to it
 */
public class BackupCreatingFileStorageStrategyInstaller extends FileStorageStrategyInstaller {


    private static final Logger LOG = Logger.getLogger(BackupCreatingFileStorageStrategyInstaller.class);

    public BackupCreatingFileStorageStrategyInstaller(Collection<File> targetFiles) {
        super(targetFiles);
    }

    /**
     * Serialisation writes a proxy instead of this object, and the proxy's readResolve builds a
     * new installer from the same target files.
     */
    private Object writeReplace() throws ObjectStreamException {
        return new BackupCreatingFileStorageStrategyInstallerSerialisationProxy(targetFiles);
    }

    protected final static class BackupCreatingFileStorageStrategyInstallerSerialisationProxy extends FileStorageStrategyInstallerSerialisationProxy {

        public BackupCreatingFileStorageStrategyInstallerSerialisationProxy(Collection<File> targetFiles) {
            super(targetFiles);
        }

        public static BackupCreatingFileStorageStrategyInstallerSerialisationProxy create() {
            return new BackupCreatingFileStorageStrategyInstallerSerialisationProxy(null);
        }

        private Object readResolve() throws ObjectStreamException {
            return new BackupCreatingFileStorageStrategyInstaller(targetFiles);
        }
    }

    @Override
    protected CoverArtPreWork getPreWork() {
        // A new MakeBackup is returned on each call.
        return new MakeBackup();
    }


    /**
     * Copies the target file into its own folder as base_timestamp.ext, using a yyyyMMddHHmm
     * timestamp. Two backups in the same minute get the same name, so only the earliest is kept.
     */
    public static class MakeBackup  implements CoverArtPreWork, Serializable {

        @Override
        public void preWriteToCoverArtLocation(CoverArtLocation loc) {
            // For a target cover.jpg the backup is cover_<yyyyMMddHHmm>.jpg in the same folder; a
            // name without an extension gets an empty extension, so the backup name ends in a bare
            // dot.
            File fileToWriteTo =new File(loc.getIdentifier().getPath());
            String prefix = FilenameUtils.getBaseName(fileToWriteTo.getName());
            String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            String extension = FilenameUtils.getExtension(fileToWriteTo.getName());
            File backupFile = new File(fileToWriteTo.getAbsoluteFile().getParent(), prefix + "_" + timestamp + "." + extension);
            try {
                if (!backupFile.exists()) {
                    FileUtils.copyFile(fileToWriteTo, backupFile);
                }
            } catch (IOException e) {
                // A failed copy is only logged and the method returns normally, so its caller is
                // not told that no backup exists.
                BackupCreatingFileStorageStrategyInstaller.LOG.warn("Failed to make backup of " + fileToWriteTo.getAbsolutePath() + " to " + backupFile.getAbsolutePath(), e);

            }
        }
    }
}
