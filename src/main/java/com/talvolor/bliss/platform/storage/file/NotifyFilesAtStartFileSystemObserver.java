/*
 * Scans a root folder with Files.walkFileTree, following links, and sends storage nodes for
 * accepted music files to a notification bus, in batches of at most 500 at each
 * postVisitDirectory. A private visitor collects files and skips folders matched by
 * DIRECTORY_TRAVERSE_FILTER or by ignore-folder markers. Marker files add patterns to
 * ignoreEventFilters, which musicFileFilter reads on every call, so they also affect later event
 * handling in the inner listener class. Folders holding rip files go into rippingInProgressDirs;
 * the listener rescans such a folder when its first later event arrives. startWatching, stop and
 * watchSubDirIfNeccesary do nothing here, and canObserve returns false.
 */
package com.talvolor.bliss.platform.storage.file;

import com.talvolor.bliss.platform.activity.Activity;
import com.talvolor.bliss.platform.activity.model.Activities;
import com.talvolor.bliss.platform.activity.model.ActivityBuilders;
import com.talvolor.bliss.platform.activity.model.ActivityStream;
import com.talvolor.bliss.platform.activity.model.ScanActivitySource;
import com.talvolor.bliss.platform.activity.model.SystemActivitySource;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.file.util.FileSystemObserver;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNodeContainer;
import com.talvolor.bliss.platform.storage.model.StorageNotificationBusNotifiable;
import com.talvolor.util.FileFilters;
import com.talvolor.util.FileFunctions;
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
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class NotifyFilesAtStartFileSystemObserver implements FileSystemObserver {
  public static final String BLISS_IGNOREFILES = "bliss-ignorefiles";

  public static final String BLISS_IGNOREFOLDERS = "bliss-ignorefolders";

  /**
   * The dot-prefixed forms, for example ".bliss-ignorefiles", are matched everywhere alongside the
   * plain names.
   */
  static final String LEGACY_BLISS_IGNOREFILES = "." + BLISS_IGNOREFILES;

  static final String LEGACY_BLISS_IGNOREFOLDERS = "." + BLISS_IGNOREFOLDERS;

  private static final Logger LOG = Logger.getLogger(NotifyFilesAtStartFileSystemObserver.class);

  private static final FileFilter IGNORE_FILES = FileFilterUtils.orFileFilter(
          FileFilterUtils.nameFileFilter(BLISS_IGNOREFILES),
          FileFilterUtils.nameFileFilter(LEGACY_BLISS_IGNOREFILES));

  private static final FileFilter IGNORE_FOLDERS = FileFilterUtils.orFileFilter(
          FileFilterUtils.nameFileFilter(BLISS_IGNOREFOLDERS),
          FileFilterUtils.nameFileFilter(LEGACY_BLISS_IGNOREFOLDERS));

  /**
   * The pattern matches text with "iTunes", a separator, "Album", one to three characters of any
   * kind, then "Artwork". On a slash-separated system "/m/iTunes/Album Artwork/x" matches because
   * a single space fills the gap.
   */
  private static final Pattern ITUNES_ARTWORK_PATTERN = Pattern.compile(".*iTunes" + Pattern.quote(File.separator) + "Album.{1,3}Artwork.*");

  private static final IOFileFilter ITUNES_ARTWORK_FOLDER_FILTER = FileFilters.patternNameFilter(ITUNES_ARTWORK_PATTERN);

  private static final IOFileFilter APPLE_DOUBLE_FILTER = FileFilterUtils.nameFileFilter(".AppleDouble");
  
  private static final String EA_DIR = "@eaDir";
  private static final IOFileFilter SYNOLOGY_EA_FILTER = FileFilterUtils.nameFileFilter(EA_DIR);
  private static final IOFileFilter SYNOLOGY_EA_PARENT_FILTER = FileFilters.inDirectory(EA_DIR);

  private static final String SYNOLOGY_RECYCLE = "#recycle";
  private static final IOFileFilter SYNOLOGY_RECYCLE_FILTER = FileFilterUtils.nameFileFilter(SYNOLOGY_RECYCLE);
  private static final IOFileFilter SYNOLOGY_RECYCLE_PARENT_FILTER = FileFilters.inDirectory(SYNOLOGY_RECYCLE);
  
  private static final String QNAP_RECYCLE = "@Recycle";
  private static final IOFileFilter QNAP_RECYCLE_FILTER = FileFilterUtils.nameFileFilter(QNAP_RECYCLE);
  private static final IOFileFilter QNAP_RECYCLE_PARENT_FILTER = FileFilters.inDirectory(QNAP_RECYCLE);
  
  private static final IOFileFilter OSX_RESOURCE_FORK_FILTER = FileFilterUtils.prefixFileFilter("._");
  
  /**
   * Accepts a name that starts with one dot but not with two, so ".cache" matches while "..x" and
   * ".." do not.
   */
  private static final IOFileFilter UNIX_HIDDEN_FILE = FileFilterUtils.andFileFilter(
          FileFilterUtils.prefixFileFilter("."),
          FileFilterUtils.notFileFilter(FileFilterUtils.prefixFileFilter("..")));

  /**
   * preVisitDirectory also applies this to the root, so a root whose own name starts with "." or
   * matches another exclusion is skipped entirely.
   */
  private static final IOFileFilter DIRECTORY_TRAVERSE_FILTER = new AndFileFilter(ImmutableList.<IOFileFilter>of(
          FileFilterUtils.directoryFileFilter(),
          FileFilterUtils.notFileFilter(ITUNES_ARTWORK_FOLDER_FILTER),
          FileFilterUtils.notFileFilter(APPLE_DOUBLE_FILTER),
          FileFilterUtils.notFileFilter(SYNOLOGY_EA_FILTER),
          FileFilterUtils.notFileFilter(SYNOLOGY_RECYCLE_FILTER),
          FileFilterUtils.notFileFilter(QNAP_RECYCLE_FILTER),
          FileFilterUtils.notFileFilter(UNIX_HIDDEN_FILE)));

  private final File rootPathOfInterest;

  private final StorageNotificationBusNotifiable bus;
  private final StorageNodeFactory factory;

  /**
   * Only visitFile appends to this list. Every entry is ORed and negated in musicFileFilter, so a
   * marker seen once keeps excluding matching paths for the rest of this observer's life,
   * including paths from events.
   */
  private final List<IOFileFilter> ignoreEventFilters = Lists.newArrayList();
  
  /**
   * Matches files that MusicFileUtils.FILE_FILTER accepts but the factory's filter rejects. These
   * files are reported as unsupported and never sent to the bus.
   */
  private final IOFileFilter unsupportedMusicFileFilter;
  private final ActivityStream activityStream;

  /**
   * Holds folders where rip files were seen. notifyAllFilesIfWasRippedDirectory removes an entry
   * and rescans that folder.
   */
  private final Set<File> rippingInProgressDirs = Sets.newHashSet();


  protected NotifyFilesAtStartFileSystemObserver(
          ActivityStream theActivityStream,
          File rootPathOfInterest,
          StorageNodeFactory factory,
          StorageNotificationBusNotifiable bus) {
    this.activityStream = theActivityStream;

    this.factory = factory;
    this.rootPathOfInterest = rootPathOfInterest;
    this.bus = bus;
    // Built once at construction, unlike musicFileFilter, which is rebuilt on each call so that it
    // includes the current ignoreEventFilters.
    this.unsupportedMusicFileFilter = new AndFileFilter(ImmutableList.of(
            MusicFileUtils.FILE_FILTER,
            FileFilterUtils.notFileFilter(factory.getFileFilter())));
  }

  @Override
  public final void start() {
    // A missing or non-directory root leaves startWatching uncalled.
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
    // do nothing
  }

  /**
   * Extension point for subclasses. The base class does no live watching.
   */
  protected void startWatching() {
    // do nothing
  }

  /**
   * start runs before the walk, so any watching a subclass begins is active before existing files
   * are reported. The walk uses the bus passed in, not the field.
   */
  @Override
  public void startAndNotifyExisting(StorageNotificationBusNotifiable bus) throws InterruptedException {
    start();
    if (getRootPath().isDirectory()) {
        walkFileTree(bus, getRootPath());
    }
  }

  /**
   * A new visitor is created for each walk, so visitedFiles and ignoreFilesDirs start empty.
   */
  protected FileVisitor<Path> createFileVisitor(final StorageNotificationBusNotifiable bus) {
    return new NotifyingSimpleFileVisitor(bus);
  }

  /**
   * visitedFiles holds every file seen since the previous postVisitDirectory of any folder. If a
   * parent's file is listed before one of its subfolders, that file is therefore sent when the
   * subfolder's post-visit runs.
   */
  private final class NotifyingSimpleFileVisitor extends SimpleFileVisitor<Path> {
    private final List<File> visitedFiles = Lists.newArrayList();
    private final StorageNotificationBusNotifiable bus;
    /**
     * Holds folders whose ignore-files marker has been seen. Files whose parent is in this set are
     * skipped until that folder's postVisitDirectory removes it.
     */
    private final Set<Path> ignoreFilesDirs = Sets.newHashSet();

    public NotifyingSimpleFileVisitor(final StorageNotificationBusNotifiable bus) {
      this.bus = bus;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
      List<IOFileFilter> filters = Lists.newArrayList(DIRECTORY_TRAVERSE_FILTER);
      // Each non-root folder checks its parent for either ignore-folders name with Files.exists.
      // This rejects every sibling subfolder even when the marker file itself has not been visited
      // yet.
      if (!dir.equals(getRootPath().toPath()) && dir.getParent() != null) {
        if (Files.exists(dir.getParent().resolve(BLISS_IGNOREFOLDERS))
                || Files.exists(dir.getParent().resolve(LEGACY_BLISS_IGNOREFOLDERS))) {
          filters.add(FileFilterUtils.falseFileFilter());
        }
      }
      boolean mayTraverseDirectory = new AndFileFilter(filters).accept(((Path) dir).toFile());

      if (mayTraverseDirectory) {
        return FileVisitResult.CONTINUE;
      }

      // listFiles returns null on an I/O error, which the next line checks. Only direct children
      // are checked, and the message names at most 5 of them.
      File[] musicFilesInsideHidden = dir.toFile().listFiles((FileFilter) MusicFileUtils.FILE_FILTER);
      if (musicFilesInsideHidden != null && musicFilesInsideHidden.length > 0) {
        String msg = "Will ignore " + dir + " but it does contain music files: "
                + com.talvolor.util.Files.toString(Iterables.limit(ImmutableList.copyOf(musicFilesInsideHidden), 5))
                + " ... (possibly more)";
        if (LOG.isInfoEnabled()) {
          LOG.info(msg);
        }
        Activity newActivity = activityStream.newActivity(ActivityBuilders.textActivity(msg).from(ScanActivitySource.INSTANCE));
        Activities.commit(activityStream, newActivity);
      }
      // When preVisitDirectory returns SKIP_SUBTREE, Files.walkFileTree does not call
      // postVisitDirectory for that folder, so visitedFiles keeps what was collected before it.
      return FileVisitResult.SKIP_SUBTREE;
    }

    @Override
    public FileVisitResult visitFile(
            Path file,
            BasicFileAttributes attrs) throws IOException {

      // Files.walkFileTree passes a directory to visitFile when the depth limit stops descent into
      // it. Such an entry is not a file to notify.
      if (attrs.isDirectory()) {
        return FileVisitResult.CONTINUE;
      }
      if (ignoreFilesDirs.contains(file.getParent())) {
        return FileVisitResult.CONTINUE;
      }

      File realFile = file.toFile();
      if (IGNORE_FILES.accept(realFile)) {
        // A bliss-ignorefiles marker drops the files already collected since the last
        // postVisitDirectory. The remaining files directly in the marker's folder are then
        // skipped until that folder's postVisitDirectory.
        visitedFiles.clear();
        // The pattern matches the folder's path, a separator, then at least one character with no
        // further separator. For folder /m/a it matches /m/a/x.mp3 but not /m/a/b/x.mp3, so only
        // direct children are covered.
        ignoreEventFilters.add(
                FileFilters.patternNameFilter(".*" + Pattern.quote(file.getParent().toFile().getPath().toString()) + Pattern.quote(File.separator) + ".[^" + Pattern.quote(File.separator) + "]*"));
        ignoreFilesDirs.add(file.getParent());
        if (LOG.isInfoEnabled()) {
          LOG.info("Will ignore files in : " + file.getParent());
        }
        return FileVisitResult.CONTINUE;
      } else if (IGNORE_FOLDERS.accept(realFile)) {
        // This adds the event-time exclusion only. During the walk, subfolders are excluded by the
        // Files.exists check in preVisitDirectory, which works even if this marker is listed after
        // them.
        ignoreEventFilters.add(FileFilters.inSubDirectoryOf(realFile.getParentFile()));
        if (LOG.isInfoEnabled()) {
          LOG.info("Will ignore subfolders of: " + file.getParent());
        }
        return FileVisitResult.CONTINUE;
      } else if (VortexBoxUtils.VORTEXBOX_RIP_FILES.accept(realFile)) {
        LOG.warn("Found VB ripping files inside " + file.getParent() + " so will ignore this folder");
        rippingInProgressDirs.add(file.getParent().toFile());
        visitedFiles.clear();
        return FileVisitResult.SKIP_SIBLINGS;
      }

      visitedFiles.add(file.toFile());
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {

      try {
        // Iterables.filter returns lazy views over visitedFiles. Each use iterates again, so both
        // views must be consumed before the finally block clears the list.
        Iterable<File> unsupportedMusicFiles = Iterables.filter(visitedFiles, FileFilters.Functions.filterAccept(unsupportedMusicFileFilter));
        logUnsupported(unsupportedMusicFiles);

        // musicFileFilter is rebuilt here, so ignore patterns added while visiting this folder's
        // files already apply.
        Iterable<File> supportedMusicFiles = Iterables.filter(visitedFiles, FileFilters.Functions.filterAccept(musicFileFilter()));
        if (LOG.isInfoEnabled() && !Iterables.isEmpty(supportedMusicFiles)) {
          LOG.info("Will attempt to notify for " + supportedMusicFiles);
        }

        try {
          // For example, 1,234 accepted files make three bus calls of 500, 500 and 234 nodes.
          for (Collection<File> supportedMusicFileBatch : Iterables.partition(supportedMusicFiles, 500)) {
            notifyUpdatedStorageNode(bus, supportedMusicFileBatch.toArray(new File[supportedMusicFileBatch.size()]));
          }
        } catch (InterruptedException e) {
          LOG.warn("Interrupted while sending file notifications: " + supportedMusicFiles + ". Will terminate scan.", e);
          Thread.currentThread().interrupt();
          return FileVisitResult.TERMINATE;
        }

        return FileVisitResult.CONTINUE;
      } finally {
        // This runs on CONTINUE, TERMINATE and exceptions alike. Removing dir ends its
        // ignore-files suppression once its own entries are done.
        visitedFiles.clear();
        ignoreFilesDirs.remove(dir);
      }
    }

    @Override
    public FileVisitResult visitFileFailed(
            Path file,
            IOException exc) throws IOException {
      return logVisitFileFailedException(file, exc);
    }
  }

  /**
   * Every branch returns CONTINUE, so one failing entry does not end the walk. Loops and access
   * denials are both FileSystemException subclasses, so getFile gives the reported path; they are
   * recorded as WARN activities. Any other failure is only logged.
   */
  protected FileVisitResult logVisitFileFailedException(Path file, IOException exc) {
    if (exc instanceof FileSystemLoopException) {
      FileSystemException e = (FileSystemException) exc;
      logAndRecordActivity(exc, "Detected file system loop at: " + e.getFile(), Level.WARN);
      return FileVisitResult.CONTINUE;
    } else if (exc instanceof AccessDeniedException) {
      FileSystemException e = (FileSystemException) exc;
      logAndRecordActivity(exc, "Access denied: couldn't scan " + e.getFile(), Level.WARN);
      return FileVisitResult.CONTINUE;
    } else {
      LOG.warn("Failed to visit " + file, exc);
      return FileVisitResult.CONTINUE;
    }
  }

  /**
   * Serves both the full-root walk and the rescans of single folders started by the listener.
   */
  protected void notifyOfExtantMusicFiles(StorageNotificationBusNotifiable bus, File root) throws InterruptedException {
    walkFileTree(bus, root);
  }

  private void walkFileTree(StorageNotificationBusNotifiable bus, File root) throws InterruptedException {
    // Integer.MAX_VALUE puts no limit on depth.
    walkFileTree(root, createFileVisitor(bus), Integer.MAX_VALUE);
  }

  protected void walkFileTree(File root, final FileVisitor<Path> simpleFileVisitor, int depth) throws InterruptedException {
    walkFileTree(root.toPath(), simpleFileVisitor, depth);
  }

  private void walkFileTree(Path path, final FileVisitor<Path> simpleFileVisitor, int depth) throws InterruptedException {
    try {
      // With FOLLOW_LINKS, symlinked folders are traversed, and a cycle is reported to
      // visitFileFailed as FileSystemLoopException.
      Files.walkFileTree(path, ImmutableSet.of(FileVisitOption.FOLLOW_LINKS), depth, simpleFileVisitor);
      // Thread.interrupted clears the flag as it reads it. Here it turns the visitor's TERMINATE
      // path, or any interrupt during the walk, into an InterruptedException for the caller.
      if (Thread.interrupted()) {
        throw new InterruptedException("Interrupted while scanning " + path);
      }
    } catch (IOException e) {
      String msg = "Exception while scanning music folder: " + e.getMessage();
      logAndRecordActivity(e, msg, Level.ERROR);
    }
  }

  /**
   * Uses SystemActivitySource, while scan findings in the visitor and in logUnsupported use
   * ScanActivitySource.
   */
  protected void logAndRecordActivity(Throwable e, String msg, Level loglevel) {
    LOG.log(loglevel, msg, e);
    Activities.commit(activityStream, activityStream.newActivity(ActivityBuilders.textActivity(msg).from(SystemActivitySource.INSTANCE)));
  }

  /**
   * FalseFileFilter stops FileUtils.listFiles from recursing, so only direct children count. If
   * every rip file matches VORTEXBOX_RIP_LOG_FILES, the method waits 500 ms once and lists again;
   * an empty second listing returns false. Otherwise dir is recorded in rippingInProgressDirs and
   * true is returned, so the first later event in dir triggers a rescan.
   */
  private boolean shouldIgnoreForNow(File dir) {
    Collection currentRippingFiles = FileUtils.listFiles(dir, VortexBoxUtils.VORTEXBOX_RIP_FILES, FalseFileFilter.INSTANCE);
    boolean shouldIgnoreForNow = !currentRippingFiles.isEmpty();
    if (shouldIgnoreForNow) {
      if (Iterables.all(currentRippingFiles, FilePredicates.matches(VortexBoxUtils.VORTEXBOX_RIP_LOG_FILES))) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          LOG.warn("Was interrupted while waiting for the chance that VB log files may be removed. Will ignore this directory", e);
          return true;
        }
        currentRippingFiles = FileUtils.listFiles(dir, VortexBoxUtils.VORTEXBOX_RIP_FILES, FalseFileFilter.INSTANCE);
        if (currentRippingFiles.isEmpty()) {
          return false;
        }
      }
      LOG.debug("Will ignore " + dir.getPath() + ", files are being ripped: " + currentRippingFiles);
      rippingInProgressDirs.add(dir);
    }
    return shouldIgnoreForNow;
  }

  /**
   * Files are grouped by the FileFunctions.PARENT key, with one activity per key listing the file
   * names. For example, /m/a/x.wma, /m/a/y.wma and /m/b/z.wma give two activities. Empty input
   * logs nothing and commits nothing.
   */
  private void logUnsupported(Iterable<File> file) {
    if (!Iterables.isEmpty(file) && LOG.isInfoEnabled()) {
      LOG.info("Will ignore (because unsupported): " + file);
    }
    ImmutableListMultimap<String, File> parentToChild = Multimaps.index(file, FileFunctions.PARENT);
    for (Map.Entry<String, Collection<File>> entry : parentToChild.asMap().entrySet()) {
      Activities.commit(activityStream, activityStream.newActivity(ActivityBuilders.textActivity(
              ScanActivitySource.INSTANCE, "Will ignore unsupported music files in "
              + entry.getKey() + ": " + Joiner.on(", ").join(
              Iterables.transform(entry.getValue(), FileFunctions.NAME)))));
    }
  }

  /**
   * Node order follows the input array, and each batch is sent in a single bus call.
   */
  private void notifyUpdatedStorageNode(StorageNotificationBusNotifiable bus, File... files) throws InterruptedException {
    StorageNode[] nodes = new StorageNode[files.length];
    int i = 0;
    for (File file : files) {
      nodes[i++] = createNode(file);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Notifing of new storage nodes: " + Arrays.toString(nodes));
    }
    bus.notifyUpdatedStorageNode(nodes);
  }

  private StorageNode createNode(File file) {
    // The node carries the root together with the file's path made relative to that root.
    return getStorageNodeFactory().createNode(rootPathOfInterest, relativize(file));
  }

  private File relativize(File file) {
    return FilenameUtils.relativise(rootPathOfInterest, file);
  }

  /**
   * commons-io OrFileFilter accepts nothing when its list is empty, so while ignoreEventFilters is
   * empty the last negated term passes every file.
   */
  private IOFileFilter musicFileFilter() {
    return new AndFileFilter(ImmutableList.<IOFileFilter>of(
            /*
             * Construct an AndFileFilter of:
             * - the static file filter
             * - all ignore patterns
             */
            factory.getFileFilter(),
            FileFilterUtils.notFileFilter(ITUNES_ARTWORK_FOLDER_FILTER),
            FileFilterUtils.notFileFilter(APPLE_DOUBLE_FILTER),
            FileFilterUtils.notFileFilter(OSX_RESOURCE_FORK_FILTER),
            FileFilterUtils.notFileFilter(SYNOLOGY_EA_PARENT_FILTER),
            FileFilterUtils.notFileFilter(SYNOLOGY_RECYCLE_PARENT_FILTER),
            FileFilterUtils.notFileFilter(QNAP_RECYCLE_PARENT_FILTER),
            FileFilterUtils.notFileFilter(UNIX_HIDDEN_FILE),
            FileFilterUtils.notFileFilter(new OrFileFilter(ignoreEventFilters))));
  }

  /**
   * Event handling for subclasses. Its methods apply the same filters as the walk and send through
   * the observer's bus field, not the bus given to startAndNotifyExisting.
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

    /**
     * Returns at once if the path still exists. Otherwise the music filter is tried first, then
     * the ripped-folder check, then a container removal. For example, a deleted "/m/Album", which
     * has no extension, sends a container removal, while a deleted "/m/cover.jpg" that the filter
     * rejects sends nothing.
     */
    protected void notifyDeletedStorageNodeIfPassesFilter(final File file) {
      if (file.exists()) {
        return;
      }

      if (matchesFileFilter(file)) {
        notifyRemoved(file);
      } else if (notifyAllFilesIfWasRippedDirectory(file)) {
        // don't need to do anything more. method did it for us.
      } else if (file.isDirectory() || "".equals(org.apache.commons.io.FilenameUtils.getExtension(file.getName()))) {
        // Notify anyway in case it is a directory. The filter is against files.
        logInterruptedException(new ThrowingRunnable<InterruptedException>() {

          @Override
          public void run() throws InterruptedException {
            bus.notifyRemovedStorageNode(new StorageNodeContainer(rootPathOfInterest.getAbsolutePath(), FilenameUtils.relativise(rootPathOfInterest, file).getPath()));
          }
        });
      }
    }

    /**
     * On interruption the update is dropped and the interrupt flag is restored, so later code can
     * see it.
     */
    private void logInterruptedException(ThrowingRunnable<InterruptedException> runnable) {
      try {
        runnable.run();
      } catch (InterruptedException ex) {
        LOG.warn("Interrupted while sending file updates. Update was not sent.", ex);
        Thread.currentThread().interrupt();
      }
    }

    private void notifyRemoved(final File file) {

      final StorageNode createNode = createNode(file);
      if (LOG.isDebugEnabled()) {
        LOG.debug("deleted: " + createNode);
      }
      logInterruptedException(new ThrowingRunnable<InterruptedException>() {

        @Override
        public void run() throws InterruptedException {
          bus.notifyRemovedStorageNode(createNode);
        }
      });
    }

    protected void notifyDeletedStorageNodeIfPassesFilter(File path, final boolean againstDirectory) {
      notifyDeletedStorageNodeIfPassesFilter(path);
    }

    /**
     * The ripped-folder check comes first, so any event inside a recorded folder triggers a rescan
     * of the whole folder instead of a single update. Unsupported files are reported only and not
     * sent.
     */
    protected void notifyUpdatedStorageNodeIfPassesFilter(final File file) {

      if (notifyAllFilesIfWasRippedDirectory(file)) {
        return;
      }

      if (matchesUnsupportedFileFilter(file)) {
        logUnsupported(Collections.singleton(file));
        return;
      }

      if (!matchesFileFilter(file)) {
        return;
      }

      final StorageNode createNode = createNode(file);
      if (LOG.isDebugEnabled()) {
        LOG.debug("modified: " + createNode);
      }
      logInterruptedException(new ThrowingRunnable<InterruptedException>() {

        @Override
        public void run() throws InterruptedException {
          getStorageNotificationBus().notifyUpdatedStorageNode(new StorageNode[]{createNode});
        }
      });

    }

    /**
     * The folder is removed from the set on its first event, so each recorded folder gets exactly
     * one rescan, which runs through this listener's notifyExtantFilesLogInterrupted.
     */
    private boolean notifyAllFilesIfWasRippedDirectory(File file) {

      final File parentFile = file.getParentFile();
      if (rippingInProgressDirs.contains(parentFile)) {
        rippingInProgressDirs.remove(parentFile);
        notifyExtantFilesLogInterrupted(parentFile);
        return true;
      }

      return false;

    }

    /**
     * The parent is checked for rip files before anything else. A new directory gets 100 ms on
     * Windows before the watch hook and the rescan; an interrupt during that sleep is logged and
     * the method carries on.
     */
    protected void handleNewFile(File file) {

      if (shouldIgnoreForNow(file.getParentFile())) {
        return;
      }

      if (file.isFile()) {
        notifyUpdatedStorageNodeIfPassesFilter(file);
      } else if (file.isDirectory()) {
        if (SystemUtils.IS_OS_WINDOWS) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            LOG.warn("Interrupted while giving directory a few millis", e);
          }          
        }
        watchSubDirIfNeccesary(file, this);
        notifyExtantFilesLogInterrupted(file);
      } else {
        LOG.info("Not notifying of new file: " + file.getAbsolutePath());
      }
    }

    /**
     * Walks file with the observer's own bus. Interruption is handled by logInterruptedException.
     */
    private void notifyExtantFilesLogInterrupted(final File file) {
      logInterruptedException(new ThrowingRunnable<InterruptedException>() {

        @Override
        public void run() throws InterruptedException {
          notifyOfExtantMusicFiles(getStorageNotificationBus(), file);
        }
      });
    }

    protected void watchSubDirIfNeccesary(File file,
            AbstractFileSystemObserverEventListener abstractFileSystemObserverEventListener) {
      // nothing to do by default
    }
  }

  /**
   * Unlike startAndNotifyExisting, this does not call start and does not check that the root is a
   * directory. A missing root reaches visitFileFailed and is logged there.
   */
  @Override
  public void notifyExisting(StorageNotificationBusNotifiable bus) throws InterruptedException {
    notifyOfExtantMusicFiles(bus, getRootPath());
  }

  @Override
  public void notifyExisting(StorageNode path, StorageNotificationBusNotifiable bus) throws InterruptedException {
    // The node's identifier is used directly as the path of the folder to walk.
    notifyOfExtantMusicFiles(bus, new File(path.getIdentifer()));
  }

  @Override
  public boolean canObserve() {
    return false;
  }

  public StorageNotificationBusNotifiable getStorageNotificationBus() {
    return bus;
  }

  public StorageNodeFactory getStorageNodeFactory() {
    return factory;
  }

  public File getRootPath() {
    return rootPathOfInterest;
  }
}
