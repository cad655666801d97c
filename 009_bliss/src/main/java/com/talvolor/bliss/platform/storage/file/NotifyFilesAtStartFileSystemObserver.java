/*
 * Scans a root folder tree and reports the music files it finds to a storage notification bus as
 * storage nodes, and gives an inner listener base class that turns single creations, changes and
 * deletions into the same notifications. A tree walk drives the inner visitor, which collects each
 * directory's files and, when the directory is finished, splits them into unsupported ones, which
 * are logged to the activity stream, and supported ones, which are sent to the bus in batches of
 * 500. Ignore-marker files met during a walk add lasting entries to ignoreEventFilters, and
 * folders holding rip files are recorded in rippingInProgressDirs. The listener reads both, so
 * later events follow what earlier walks found. start only calls startWatching, an empty hook, as
 * is watchSubDirIfNeccesary.
 */
package com.talvolor.bliss.platform.storage.file;

import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNodeContainer;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.util.FileFilters;
import com.talvolor.util.FileFilters.Functions;
import com.talvolor.util.FilePredicates;
import com.talvolor.util.FilenameUtils;
import com.talvolor.util.ThrowingRunnable;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.log4j.Logger;

import static com.talvolor.bliss.platform.activity.model.ActivityBuilders.textActivity;
import static com.talvolor.bliss.platform.storage.file.VortexBoxUtils.VORTEXBOX_RIP_FILES;
import static com.talvolor.bliss.platform.storage.file.VortexBoxUtils.VORTEXBOX_RIP_LOG_FILES;
import static com.talvolor.util.FileFilters.inDirectory;
import static com.talvolor.util.FileFilters.patternNameFilter;
import static com.talvolor.util.FileFunctions.NAME;
import static com.talvolor.util.FileFunctions.PARENT;
import static java.nio.file.FileVisitResult.CONTINUE;
import static java.nio.file.FileVisitResult.SKIP_SIBLINGS;
import static java.nio.file.FileVisitResult.SKIP_SUBTREE;
import static java.util.Collections.singleton;
import static org.apache.commons.io.filefilter.FileFilterUtils.nameFileFilter;
import static org.apache.commons.io.filefilter.FileFilterUtils.prefixFileFilter;
import static org.apache.commons.lang.SystemUtils.IS_OS_WINDOWS;

public class NotifyFilesAtStartFileSystemObserver implements FileSystemObserver {
    private final static Logger LOG = Logger.getLogger(NotifyFilesAtStartFileSystemObserver.class);

    protected NotifyFilesAtStartFileSystemObserver(ActivityStream as, File rootPathOfInterest,
            StorageNodeFactory sn, StorageNotificationBusNotifiable bus) {
        this.activityStream = as;
        this.factory = sn;
        this.rootPathOfInterest = rootPathOfInterest;
        this.bus = bus;
        // Accepts files that MusicFileUtils.FILE_FILTER recognises but the factory's filter
        // rejects. These are reported as unsupported instead of being notified.
        unsupportedMusicFileFilter = new AndFileFilter(ImmutableList.of(MusicFileUtils.FILE_FILTER, FileFilterUtils
                .notFileFilter(sn.getFileFilter())));
    }


    @Override
    public final void start() {
        // A missing root, or a root that is a plain file, leaves the observer idle without raising
        // an error.
        if (getRootPath().isDirectory()) {
            startWatching();
        }
    }

    @Override
    public File getRoot() {
        return rootPathOfInterest;
    }

    @Override
    public void stop() {

    }

    protected void startWatching() {

    }

    /**
     * Walks the tree once and notifies the bus given here, not the one passed to the constructor.
     * No watching is started by this method.
     */
    public void startAndNotifyExisting(StorageNotificationBusNotifiable bus) {
        if (getRootPath().isDirectory()) {
            walkFileTree(bus, getRootPath());
        }
    }

    protected FileVisitor<Path> createFileVisitor(StorageNotificationBusNotifiable bus) {
        return new NotifyingSimpleFileVisitor(bus);
    }

    protected void notifyOfExtantMusicFiles(StorageNotificationBusNotifiable bus, File root)
            throws InterruptedException {
        walkFileTree(bus, root);
    }

    private void walkFileTree(StorageNotificationBusNotifiable bus, File root) {
        // A depth of Integer.MAX_VALUE puts no limit on how deep the walk goes.
        walkFileTree(root, createFileVisitor(bus), Integer.MAX_VALUE);
    }

    protected void walkFileTree(File root, FileVisitor<Path> simpleFileVisitor, int depth) {
        walkFileTree(root.toPath(), simpleFileVisitor, depth);
    }

    public static final String BLISS_IGNOREFILES = "bliss-ignorefiles";
    public static final String BLISS_IGNOREFOLDERS = "bliss-ignorefolders";

    /**
     * The legacy marker names are the same names with a leading dot, for example
     * ".bliss-ignorefolders".
     */
    static final String LEGACY_BLISS_IGNOREFOLDERS = '.' + BLISS_IGNOREFOLDERS;
    static final String LEGACY_BLISS_IGNOREFILES = '.' + BLISS_IGNOREFILES;

    private static final FileFilter IGNORE_FILES;
    private static final FileFilter IGNORE_FOLDERS;

    static {
        IGNORE_FILES =
                FileFilterUtils.orFileFilter(FileFilterUtils.nameFileFilter(BLISS_IGNOREFILES), FileFilterUtils
                        .nameFileFilter(LEGACY_BLISS_IGNOREFILES));
        IGNORE_FOLDERS =
                FileFilterUtils.orFileFilter(FileFilterUtils.nameFileFilter(BLISS_IGNOREFOLDERS), FileFilterUtils
                        .nameFileFilter(LEGACY_BLISS_IGNOREFOLDERS));
    }

    /**
     * The separator is passed through Pattern.quote, so a backslash separator on Windows is
     * matched literally. "Album.{1,3}Ar" followed by "twork" allows one to three characters of any
     * kind between the two words.
     */
    private static final Pattern ITUNES_ARTWORK_PATTERN =
            Pattern.compile(new StringBuilder(".*iTunes").append(Pattern.quote(File.separator)).append("Album.{1,3}Ar")
                    .append("twork.*").toString());
    private static final IOFileFilter ITUNES_ARTWORK_FOLDER_FILTER = patternNameFilter(ITUNES_ARTWORK_PATTERN);
    private static final IOFileFilter APPLE_DOUBLE_FILTER = nameFileFilter(".AppleDouble");
    private static final String EA_DIR = "@eaDir";
    private static final IOFileFilter SYNOLOGY_EA_FILTER = nameFileFilter(EA_DIR);
    private static final IOFileFilter SYNOLOGY_EA_PARENT_FILTER = inDirectory(EA_DIR);
    private static final String SYNOLOGY_RECYCLE = "#recycle";
    private static final IOFileFilter SYNOLOGY_RECYCLE_FILTER = nameFileFilter(SYNOLOGY_RECYCLE);
    private static final IOFileFilter SYNOLOGY_RECYCLE_PARENT_FILTER = inDirectory(SYNOLOGY_RECYCLE);
    private static final IOFileFilter OSX_RESOURCE_FORK_FILTER = prefixFileFilter("._");
    /**
     * Any name starting with "." matches, including the legacy marker files and folders such as
     * ".cache".
     */
    private static final IOFileFilter UNIX_HIDDEN_FILE = FileFilterUtils.prefixFileFilter(".");

    private static final FileFilter DIRECTORY_TRAVERSE_FILTER =
            new AndFileFilter(ImmutableList.of(FileFilterUtils.directoryFileFilter(), FileFilterUtils
                    .notFileFilter(ITUNES_ARTWORK_FOLDER_FILTER), FileFilterUtils.notFileFilter(APPLE_DOUBLE_FILTER),
                    FileFilterUtils.notFileFilter(SYNOLOGY_EA_FILTER)
                    , FileFilterUtils.notFileFilter(SYNOLOGY_RECYCLE_FILTER), FileFilterUtils
                    .notFileFilter(UNIX_HIDDEN_FILE)));
    private final File rootPathOfInterest;
    private final StorageNotificationBusNotifiable bus;
    private final StorageNodeFactory factory;
    /**
     * Grows with each ignore marker the visitor finds and is read by musicFileFilter on every
     * call. Walking the same tree again adds an equal filter a second time, which does not change
     * the OR result.
     */
    private final List<IOFileFilter> ignoreEventFilters = Lists.newArrayList();
    private final IOFileFilter unsupportedMusicFileFilter;
    private final ActivityStream activityStream;
    /**
     * Filled by the visitor and by shouldIgnoreForNow. One entry is removed when
     * notifyAllFilesIfWasRippedDirectory handles an event for a file inside that folder.
     */
    private final Set<File> rippingInProgressDirs = Sets.newHashSet();

    /**
     * visitedFiles holds the files collected for the directory currently being walked. ignoreFiles
     * drops the remaining files of a directory once its ignore-files marker has been seen.
     */
    private final class NotifyingSimpleFileVisitor extends SimpleFileVisitor<Path> {

        private final List<File> visitedFiles = Lists.newArrayList();
        private final StorageNotificationBusNotifiable bus;
        private boolean ignoreFiles = false;

        public NotifyingSimpleFileVisitor(StorageNotificationBusNotifiable bus) {
            this.bus = bus;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
            // Each directory starts without the ignore-files state of the directory visited before
            // it.
            ignoreFiles = false;
            List<IOFileFilter> filters = Lists.<IOFileFilter>newArrayList((IOFileFilter) DIRECTORY_TRAVERSE_FILTER);
            // The root is exempt from the parent-marker check. Any other directory whose parent
            // holds either ignore-folders marker gets an always-false filter, so the walk does not
            // descend into it.
            if (!dir.equals(getRootPath().toPath()) && dir.getParent() != null) {
                if (Files.exists(dir.getParent().resolve(BLISS_IGNOREFOLDERS)) || Files.exists(dir.getParent().resolve
                        (LEGACY_BLISS_IGNOREFOLDERS))) {
                    filters.add(FileFilterUtils.falseFileFilter());
                }
            }
            boolean traverseDirectory = new AndFileFilter(filters).accept(dir.toFile());

            return traverseDirectory ? CONTINUE : SKIP_SUBTREE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
            LOG.warn(new StringBuilder("Could not visit ").append(file).toString(), exc);
            return CONTINUE;
        }

        @Override
        public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
            // When links are followed, a directory can reach visitFile, for example at the depth
            // limit. It is passed over here and is not collected as a file.
            if (attrs.isDirectory()) {
                return CONTINUE;
            }
            // Once an ignore-files marker has been seen, the directory's later entries are dropped
            // here, and the clear on the marker line drops the earlier ones.
            if (ignoreFiles) {
                return CONTINUE;
            }
            final File file = path.toFile();
            // For a parent "/m/a", the added pattern accepts "/m/a/x.flac" but not
            // "/m/a/b/x.flac", so later events for direct children are also filtered.
            if (IGNORE_FILES.accept(file)) {
                visitedFiles.clear();
                // Matches files directly inside this directory, but not inside its subdirectories
                ignoreEventFilters.add(FileFilters.patternNameFilter(new StringBuilder(".*").append(Pattern.quote
                        (path.getParent().toFile().getPath())).append(Pattern.quote(File.separator)).append("" +
                        ".[^").append(Pattern.quote(File.separator)).append("]*").toString()));
                ignoreFiles = true;
                if (LOG.isInfoEnabled()) {
                    LOG.info(new StringBuilder("Will ignore files in : ").append(path.getParent()).toString());
                }
            } else if (IGNORE_FOLDERS.accept(file)) {
                // Filters events for anything in subfolders of the marker's folder. Files directly
                // in that folder are still collected and notified.
                ignoreEventFilters.add(FileFilters.inSubDirectoryOf(file.getParentFile()));
                if (LOG.isInfoEnabled()) {
                    LOG.info(new StringBuilder("Will ignore subfolders of: ").append(path.getParent()).toString());
                }
            } else if (VORTEXBOX_RIP_FILES.accept(file)) {
                LOG.warn(new StringBuilder("Found VB ripping files inside ").append(path.getParent()).append(" so " +
                        "will ignore this folder").toString());
                rippingInProgressDirs.add(path.getParent().toFile());
                visitedFiles.clear();
                return SKIP_SIBLINGS;

            } else {
                // Collected files are not filtered until postVisitDirectory.
                visitedFiles.add(path.toFile());
            }
            return CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
            try {
                // Iterables.filter gives lazy views over visitedFiles. Both views are read before
                // the finally block clears that list.
                Iterable<File> unsupportedMusicFiles = Iterables.filter(visitedFiles, Functions
                        .filterAccept(unsupportedMusicFileFilter));
                logUnsupported(unsupportedMusicFiles);

                // musicFileFilter is rebuilt here, so filters added by markers earlier in this
                // same walk already apply.
                Iterable<File> supportedMusicFiles = Iterables
                        .filter(visitedFiles, Functions.filterAccept(musicFileFilter()));
                if (LOG.isInfoEnabled()) {
                    if (!Iterables.isEmpty(supportedMusicFiles)) {
                        LOG.info(new StringBuilder("Will attempt to notify for ").append(supportedMusicFiles)
                                .toString());
                    }
                }
                try {
                    // For example, 1200 supported files go out as three bus calls of 500, 500 and
                    // 200 nodes.
                    for (Collection<File> batch : Iterables.partition(supportedMusicFiles, 500)) {
                        notifyUpdatedStorageNode(bus, batch.toArray(new File[batch.size()]));
                    }
                } catch (InterruptedException ie) {
                    LOG.warn(new StringBuilder("Interrupted while sending file notifications: ")
                            .append(supportedMusicFiles).append(". Will terminate scan.").toString(), ie);
                    // TERMINATE ends the whole walk, not just this directory. The finally block
                    // still resets the visitor's state.
                    return FileVisitResult.TERMINATE;
                }
            } finally {
                // Clearing in finally means a failure in one directory cannot carry its files into
                // the next directory's batch.
                visitedFiles.clear();
                ignoreFiles = false;
            }
            return CONTINUE;
        }

    }

    private void walkFileTree(Path path, FileVisitor<Path> simpleFileVisitor, int depth) {
        try {
            // Symbolic links are followed. An IOException that ends the walk is logged and not
            // rethrown, so callers cannot tell that the walk stopped early.
            Files.walkFileTree(path, ImmutableSet.of(FileVisitOption.FOLLOW_LINKS), depth, simpleFileVisitor);
        } catch (IOException e) {
            LOG.error(new StringBuilder("Exception while scanning music folder: ").append(e.getMessage()).toString(),
                    e);
        }
    }


    /**
     * Lists only the files directly in dir, since the directory filter is FalseFileFilter. If
     * every rip file found is a rip log file, it waits 500 ms and lists again, and returns false
     * if they are gone. If rip files remain, it records dir as ripping and returns true.
     */
    private boolean shouldIgnoreForNow(File dir) {
        Collection rippingFiles = FileUtils.listFiles(dir, VORTEXBOX_RIP_FILES, FalseFileFilter.INSTANCE);
        boolean ignore = !rippingFiles.isEmpty();
        if (ignore) {

            if (Iterables.all(rippingFiles, FilePredicates.matches(VORTEXBOX_RIP_LOG_FILES))) {
                // Only rip log files remain: wait briefly in case they are removed, then check again
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LOG.warn("Was interrupted while waiting for the chance that VB log files may be removed. Will " +
                            "ignore this directory", e);
                    // An interruption is treated as still ripping, but dir is not added to
                    // rippingInProgressDirs.
                    return true;
                }
                rippingFiles = FileUtils.listFiles(dir, VORTEXBOX_RIP_FILES, FalseFileFilter.INSTANCE);
                if (rippingFiles.isEmpty()) {
                    return false;
                }
            }
            LOG.debug(new StringBuilder("Will ignore ").append(dir.getPath()).append(", files are being ripped: ")
                    .append(rippingFiles).toString());
            rippingInProgressDirs.add(dir);
System.out.println(dir);
        }
        return ignore;
    }

    /**
     * Groups the files by the PARENT key and adds one activity per group that lists each file's
     * NAME. Empty input adds no activity and logs nothing.
     */
    private void logUnsupported(Iterable<File> file) {
        if (!Iterables.isEmpty(file)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(new StringBuilder("Will ignore (because unsupported): ").append(file).toString());
            }
        }
        ImmutableListMultimap<String, File> groupedByPath = Multimaps.index(file, PARENT);
        for (Map.Entry<String, Collection<File>> entry : groupedByPath.asMap().entrySet()) {
            activityStream.newActivity(
                    textActivity(new StringBuilder("Will ignore unsupported music files in ").append(entry.getKey())
                    .append(": ")
                    .append(Joiner.on(", ").join(Iterables.transform(entry.getValue(), NAME))).toString()));
        }

    }

    /**
     * Each file becomes a node relative to the root, in input order, and the whole array goes to
     * the bus in a single call.
     */
    private void notifyUpdatedStorageNode(StorageNotificationBusNotifiable bus, File... file)
            throws InterruptedException {
        StorageNode[] nodes = new StorageNode[file.length];
        int counter = 0;
        for (File f : file) {
            nodes[counter++] = createNode(f);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug(new StringBuilder("Notifing of new storage nodes: ").append(Arrays.toString(nodes)).toString());
        }
        bus.notifyUpdatedStorageNode(nodes);
    }

    private StorageNode createNode(File file) {
        // Nodes are keyed by the observer's root plus the file's path relative to that root.
        return getStorageNodeFactory().createNode(rootPathOfInterest, relativize(file));
    }

    private File relativize(File file) {
        return FilenameUtils.relativise(rootPathOfInterest, file);
    }


    /**
     * Combines the factory's filter with the same exclusions as DIRECTORY_TRAVERSE_FILTER, plus
     * "._" names and all current ignoreEventFilters. It is built on each call so that markers
     * found later take effect.
     */
    private IOFileFilter musicFileFilter() {
        return new AndFileFilter(ImmutableList.of(factory.getFileFilter(),
                FileFilterUtils.notFileFilter(ITUNES_ARTWORK_FOLDER_FILTER),
                FileFilterUtils.notFileFilter(APPLE_DOUBLE_FILTER),
                FileFilterUtils.notFileFilter(OSX_RESOURCE_FORK_FILTER),
                FileFilterUtils.notFileFilter(SYNOLOGY_EA_PARENT_FILTER),
                FileFilterUtils.notFileFilter(SYNOLOGY_RECYCLE_PARENT_FILTER),
                FileFilterUtils.notFileFilter(UNIX_HIDDEN_FILE),
                FileFilterUtils.notFileFilter(new OrFileFilter(ignoreEventFilters))
        ));
    }


    public StorageNotificationBusNotifiable getStorageNotificationBus() {
        return this.bus;
    }

    public StorageNodeFactory getStorageNodeFactory() {
        return factory;
    }

    public File getRootPath() {
        return rootPathOfInterest;
    }

    /**
     * Base class for event listeners defined elsewhere. It shares the outer filters, bus, root and
     * ripping-folder set, so each event follows the state left by earlier walks.
     */
    public class AbstractFileSystemObserverEventListener {
        protected boolean matchesFileFilter(File file) {
            return musicFileFilter().accept(file);
        }

        protected boolean matchesUnsupportedFileFilter(File file) {
            return unsupportedMusicFileFilter.accept(file);
        }


        protected StorageNode createNode(File file) {
            return NotifyFilesAtStartFileSystemObserver.this.createNode(file);
        }


        protected void notifyDeletedStorageNodeIfPassesFilter(final File file) {


            // If the path still exists, the deletion event is out of date and nothing is sent.
            if (file.exists()) {
                return;
            }
            if (matchesFileFilter(file)) {
                notifyRemoved(file);
            } else if (notifyAllFilesIfWasRippedDirectory(file)) {
            } else if (file.isDirectory()
                    || org.apache.commons.io.FilenameUtils.getExtension(file.getName()).isEmpty()) {
                logInterruptedException(new ThrowingRunnable<InterruptedException>() {
                    public void run() throws InterruptedException {
                        bus.notifyRemovedStorageNode(new StorageNodeContainer(rootPathOfInterest.getAbsolutePath(),
                                FilenameUtils.relativise(rootPathOfInterest, file).getPath()));
                    }
                });
            }
        }

        /**
         * An interruption is logged and swallowed, so the event is dropped and the caller carries
         * on.
         */
        private void logInterruptedException(ThrowingRunnable<InterruptedException> runnable) {
            try {
                runnable.run();
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while sending file updates. Update was not sent.", e);
            }
        }

        private void notifyRemoved(File file) {
            final StorageNode node = createNode(file);
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("deleted: ").append(node).toString());
            }
            logInterruptedException(new ThrowingRunnable<InterruptedException>() {
                public void run() throws InterruptedException {
                    bus.notifyRemovedStorageNode(node);
                }
            });
        }

         /**
          * The directory flag is not used. Deletion is decided from the file alone.
          */
         protected void notifyDeletedStorageNodeIfPassesFilter(File file, boolean directory) {
            notifyDeletedStorageNodeIfPassesFilter(file);
        }

        /**
         * Ripping folders are checked before anything else, because the rescan they trigger covers
         * this file as well. Unsupported files are checked before the music filter.
         */
        protected void notifyUpdatedStorageNodeIfPassesFilter(final File file) {
            if (notifyAllFilesIfWasRippedDirectory(file)) {
                return;
            }
            if (matchesUnsupportedFileFilter(file)) {
                logUnsupported(singleton(file));
                return;
            }
            if (!matchesFileFilter(file)) {
                return;
            }
            final StorageNode node = createNode(file);
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("modified: ").append(node).toString());
            }
            logInterruptedException(new ThrowingRunnable<InterruptedException>() {
                public void run() throws InterruptedException {
                    getStorageNotificationBus().notifyUpdatedStorageNode(new StorageNode[] { node });
                }
            });
        }

        private boolean notifyAllFilesIfWasRippedDirectory(File file) {
            File parentDirectory = file.getParentFile();
            // The folder is removed before the rescan, so a second event in the same folder does
            // not trigger another full rescan.
            if (rippingInProgressDirs.contains(parentDirectory)) {
                rippingInProgressDirs.remove(parentDirectory);
                notifyExtantFilesLogInterrupted(parentDirectory);
                return true;
            }
            return false;
        }

        /**
         * Events inside a folder that still holds rip files are held back until a later event
         * finds the folder free.
         */
        protected void handleNewFile(final File file) {
            File parentFile = file.getParentFile();
            if (shouldIgnoreForNow(parentFile)) {
                return;
            }
            if (file.isFile()) {
                notifyUpdatedStorageNodeIfPassesFilter(file);
            } else if (file.isDirectory()) {
                if (IS_OS_WINDOWS) {
                    try {
                        // On Windows a new directory gets a 100 ms pause before it is watched and
                        // walked. An interruption only logs a warning and the steps continue.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        LOG.warn("Interrupted while giving directory a few millis", e);
                    }
                }

                // The subdirectory is handed to the watching hook before its existing contents are
                // walked and notified.
                watchSubDirIfNeccesary(file, this);
                notifyExtantFilesLogInterrupted(file);
            } else {
                // Reached when the path is neither a file nor a directory, for example when it was
                // deleted before this check.
                LOG.info(new StringBuilder("Not notifying of new file: ").append(file.getAbsolutePath()).toString());
            }
        }

        private void notifyExtantFilesLogInterrupted(final File file) {
            logInterruptedException(new ThrowingRunnable<InterruptedException>() {
                public void run() throws InterruptedException {
                    notifyOfExtantMusicFiles(getStorageNotificationBus(), file);
                }
            });
        }

        protected void watchSubDirIfNeccesary(File file, AbstractFileSystemObserverEventListener eventListener) {

        }

    }
    /**
     * Unlike startAndNotifyExisting, it walks without first checking that the root is a directory.
     */
    public void notifyExisting(StorageNotificationBusNotifiable bus)
            throws InterruptedException {
        notifyOfExtantMusicFiles(bus, getRootPath());

    }

    @Override
    public boolean canObserve() {
        // Always reports that it cannot observe, since the watching hooks here do nothing.
        return false;
    }
}
