/*
 * Moves a track's file from its current library-relative path to the expected path held in a
 * filename-noncompliance record, once the user picks this fix. execute passes a move callback into
 * moveIfTargetCanBeCalculated. That method finds the storage node whose path equals the record's
 * actual path, rejects renames that change nothing on this filesystem, and steps the target name
 * away from clashes with pending moves and with existing files. The callback asks the album mapper
 * to move the track, then tidies the old folder: non-music files follow the track only when no
 * music files remain, and emptied folders are deleted upward toward the library root.
 * Serialisation goes through a proxy that keeps only the record and node factory.
 */
package com.talvolor.bliss.music.policy.fileorg;

import com.talvolor.bliss.model.AlbumMapper;
import com.talvolor.bliss.model.Execution;
import com.talvolor.bliss.music.policy.DefaultResponse;
import com.talvolor.bliss.music.policy.FailedResponseExecution;
import com.talvolor.bliss.music.policy.SuccessfulResponseExecution;
import com.talvolor.bliss.platform.activity.ActivityLog;
import com.talvolor.bliss.platform.model.Platform;
import com.talvolor.bliss.platform.storage.FileSystemAccess;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeStoreException;
import com.talvolor.bliss.platform.storage.file.VortexBoxUtils;
import com.talvolor.bliss.platform.storage.file.jaudiotagger.JaudioTaggerBasedFactory;
import com.talvolor.bliss.platform.storage.file.util.CommonFileSystemAccess;
import com.talvolor.bliss.platform.storage.file.util.StorageNodeFactory;
import com.talvolor.bliss.platform.storage.model.StorageNodeFunctions;
import com.talvolor.collections.CollectionUtils;
import com.talvolor.util.FileFilters;
import com.talvolor.util.FilenameUtils;
import com.talvolor.util.Tuple;
import com.talvolor.util.TupleFunctions;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.log4j.Logger;

/**
 * Represents a response by a user to change the file name to the name represented by 
 * a {@link FilenameUncompliantAssessmentRecord}.
 */
public class ChangeFilePathResponse extends DefaultResponse implements Serializable {

	private static final Logger LOG = Logger.getLogger(ChangeFilePathResponse.class);
	
	private final FilenameUncompliantAssessmentRecord assessmentRecord;
	private final StorageNodeFactory snFactory;
	/**
	 * Not carried through serialisation; the proxy rebuilds with the two-argument constructor, so
	 * a deserialised instance always uses CommonFileSystemAccess.THROTTLED.
	 */
	private final FileSystemAccess fileAccess;

	public ChangeFilePathResponse(FilenameUncompliantAssessmentRecord assessmentRecord, StorageNodeFactory snFactory) {
		this(assessmentRecord, snFactory, CommonFileSystemAccess.THROTTLED);
	}
	
	public ChangeFilePathResponse(FilenameUncompliantAssessmentRecord assessmentRecord, StorageNodeFactory snFactory,
			FileSystemAccess fileAccess) {
		this.assessmentRecord = assessmentRecord;
		this.snFactory = snFactory;
		this.fileAccess = fileAccess;
	}

	/**
	 * Serialisation writes the proxy instead of this object, dropping fileAccess; readResolve on
	 * the proxy turns it back into a ChangeFilePathResponse.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new ChangeFilePathResponseSerialisationProxy(assessmentRecord, snFactory);
	}
	
	/**
	 * Called only after a free target node has been built, so callers of
	 * moveIfTargetCanBeCalculated reuse its lookup and clash resolution and supply just the move
	 * itself.
	 */
	interface MoveCommand {
		public Execution move(ActivityLog activityLog, StorageNode theSnToChange, StorageNode targetSn) throws IOException, StorageNodeStoreException;
	}
	
	private static final class ChangeFilePathResponseSerialisationProxy implements Serializable {
		
		private final FilenameUncompliantAssessmentRecord assessmentRecord;
		private final StorageNodeFactory snFactory;

		public ChangeFilePathResponseSerialisationProxy(FilenameUncompliantAssessmentRecord assessmentRecord, StorageNodeFactory snFactory) {
			this.assessmentRecord = assessmentRecord;
			this.snFactory = snFactory;
		}
		
		private Object readResolve() throws ObjectStreamException {
			return new ChangeFilePathResponse(assessmentRecord, snFactory);			
		}
	}

	@Override
	public Execution execute(final ActivityLog activityLog, final Platform platform) {
		// An empty pending-movement list is passed, so only clashes with files already on disk are
		// resolved for this single move.
		return moveIfTargetCanBeCalculated(activityLog, new MoveCommand() {
			public Execution move(ActivityLog activityLog, StorageNode theSnToChange, StorageNode targetSn) throws StorageNodeStoreException, IOException {
				// The mapper performs the move; its AlbumUpdate is attached to the successful
				// execution so the change can be applied to the album model.
				AlbumMapper.AlbumUpdate update = platform.getAlbumMapper().moveTrack(assessmentRecord.getAlbum(), assessmentRecord.track,
						fileAccess, targetSn);
				
				if(LOG.isDebugEnabled()) {
					LOG.info("Moved to " + targetSn + ": " + targetSn.exists());
				}

				// Runs after the move so the old folder's remaining files no longer include the
				// moved track when deciding whether music files are left.
				clearNonMusicFilesAndDeleteBranchIfPossible(theSnToChange, targetSn);
				
				String msg = "Moved " + assessmentRecord.actual + " to " + assessmentRecord.expected;
				activityLog.log(ActivityLog.Level.DEBUG, msg);
				// A successful move costs 1 and carries the same message that was logged.
				return SuccessfulResponseExecution.costing(1)
						.message(msg)
						.update(update);
			}
		}, ImmutableList.<Tuple<StorageNode, StorageNode>>of());
	}
	

	/**
	 * The music files were moved out of their directory. This method moves non-music files
	 * to join them in their new home - if there are <b>no</b> music files left and it deletes
	 * the old branch if it can.
	 * 
	 * @param theSnToChange the {@link StorageNode}. Once its paths have changed to targetSn, the old branch has to be cleared.
	 * @param targetSn the {@link StorageNode} to which the source node's paths will have changed.
	 * @throws IOException
	 */
	static void clearNonMusicFilesAndDeleteBranchIfPossible(StorageNode theSnToChange, StorageNode targetSn) throws IOException {
		// theSnToChange describes the pre-move location, so library root plus its relative path
		// gives the old absolute file, and its parent is the folder to clear.
		File actualCurrentFile = new File(theSnToChange.getLibraryPath(), theSnToChange.getLibraryRelativePath().getPath());
		File parentDir = actualCurrentFile.getParentFile();
		
		clearBranch(parentDir, targetSn);
	}

	/**
	 * Moves the associated file to match the file location of {@link #assessmentRecord}, choosing another 
	 * name if the target is already taken by a pending movement or an existing file.
	 */
	protected Execution moveIfTargetCanBeCalculated(ActivityLog activityLog, MoveCommand moveCmd, 
			List<Tuple<StorageNode, StorageNode>> pendingMovementTuples) {
		if(LOG.isInfoEnabled()) {
			LOG.info("Changing " + assessmentRecord.actual + " to " + assessmentRecord.expected);
		}
		activityLog.log(ActivityLog.Level.DEBUG, "Moving " + assessmentRecord.actual + " to " + assessmentRecord.expected);

		final Collection<? extends StorageNode> storageNodes = assessmentRecord.track.getStorageNodes(); 
		// The match is exact string equality on the relative path; the null default makes
		// Iterables.find return null instead of throwing when no node matches.
		StorageNode theSnToChange = Iterables.find(storageNodes, new Predicate<StorageNode>() {
			@Override
			public boolean apply(StorageNode input) {
				return input.getLibraryRelativePath().getPath().equals(assessmentRecord.actual);
			}
		}, null);
		
		if(null == theSnToChange) {
			String msg = "Attempted to change " + assessmentRecord.actual + " to " + assessmentRecord.expected + 
					" but couldn't find " + StorageNode.class.getSimpleName() + " in " + storageNodes;
			activityLog.log(ActivityLog.Level.ERROR, msg);
			return FailedResponseExecution.message(msg);
		}
		
		// A target that names the same file on this filesystem is reported as a failure rather
		// than moved onto itself.
		if(FilenameUtils.equalsOnSystem(theSnToChange.getLibraryPath(), assessmentRecord.actual, assessmentRecord.expected)) {
			String msg = "Attempted to change " + assessmentRecord.actual + " to " + assessmentRecord.expected + 
					" but this is the same filename on this filesystem";
			activityLog.log(ActivityLog.Level.ERROR, msg);
			return FailedResponseExecution.message(msg);
		}

		StorageNode targetSn;
		int attemptsAtFindingUniqueName = 0;
		
		File absoluteTargetFile = new File(theSnToChange.getLibraryPath(), assessmentRecord.expected);

		// Collections2.transform gives a live view, so every contains call below maps each tuple's
		// second element, the pending target node, to its File again.
		Collection<File> pendingMovementFiles = Collections2.transform(pendingMovementTuples, 
				Functions.compose(StorageNodeFunctions.GET_FILE, TupleFunctions.B()));
		
		// Up to five alternatives are tried: the expected name plus five replacements are checked,
		// and the method fails when the fifth replacement still clashes with a pending move.
		while(pendingMovementFiles.contains(absoluteTargetFile)) {
			if(attemptsAtFindingUniqueName == 5) {
				String msg = "Giving up renaming " + assessmentRecord.actual + " to " + assessmentRecord.expected;
				activityLog.log(ActivityLog.Level.WARN, msg);
				return FailedResponseExecution.message(msg);
			}
			absoluteTargetFile = ClashingFilenameResolution.newTargetFile(theSnToChange.getLibraryPath(), assessmentRecord.expected,
					pendingMovementFiles);
			LOG.error("Couldn't rename " + assessmentRecord.actual + " to " + assessmentRecord.expected + 
					" because the target file is an already pending movement. Will try with " + absoluteTargetFile.getPath());
			attemptsAtFindingUniqueName++;
		}
		// Reset so the existence check below gets its own budget of five replacements.
		attemptsAtFindingUniqueName = 0;

		try {
			// Same budget as above, now against files already on disk; names chosen here are
			// produced by the overload that does not take the pending set.
			while(absoluteTargetFile.exists()) {
				if(attemptsAtFindingUniqueName == 5) {
					String msg = "Giving up renaming " + assessmentRecord.actual + " to " + assessmentRecord.expected;
					activityLog.log(ActivityLog.Level.WARN, msg);
					return FailedResponseExecution.message(msg);
				}

				absoluteTargetFile = ClashingFilenameResolution.newTargetFile(assessmentRecord.expected, theSnToChange.getLibraryPath());
				LOG.error("Couldn't rename " + assessmentRecord.actual + " to " + assessmentRecord.expected + 
						" because the target file already existed. Will try with " + absoluteTargetFile.getPath());
				attemptsAtFindingUniqueName++;
			}

			// The node is built from the library root and the target's path relative to it,
			// keeping it in the same library as the source.
			targetSn = snFactory.createNode(theSnToChange.getLibraryPath(), FilenameUtils.relativise(theSnToChange.getLibraryPath(), absoluteTargetFile));

			// IOException and StorageNodeStoreException from the callback are turned into a failed
			// execution below rather than propagated.
			return moveCmd.move(activityLog, theSnToChange, targetSn);
		} catch(IOException e) {
			return handleExceptionWhileMoving(e, activityLog);
		} catch(StorageNodeStoreException e) {
			return handleExceptionWhileMoving(e, activityLog);
		}
	}

	private FailedResponseExecution handleExceptionWhileMoving(Exception e, ActivityLog activityLog) {
		String msg = "Failed to move " + assessmentRecord.actual + " to " + assessmentRecord.expected + 
				" because " + e.getLocalizedMessage(); 
		// A period is added only if the text lacks one, e.g. "... because Access denied" becomes
		// "... because Access denied. Check your file and folder permissions." while a message
		// ending in "." is not doubled.
		msg += (msg.trim().endsWith(".") ? "" : ".") + " Check your file and folder permissions.";

		activityLog.log(ActivityLog.Level.INFO, msg);
		return FailedResponseExecution.message(msg, e);
	}

	/**
	 * Moves the non-music files of the old parent folder to the target's folder if no music 
	 * files are left, then deletes the old branch where possible.
	 */
	private static void clearBranch(File oldParentDir, StorageNode targetSn) throws IOException {		
		// The new folder is the target's library root joined with the parent of its relative path.
		moveNonMusicFilesInOldParentDirToTargetIfNoMusicFilesLeft(oldParentDir, 
				new File(targetSn.getLibraryPath(), targetSn.getLibraryRelativePath().getParentFile().getPath()));
		// The library root is passed as the point where upward deletion stops.
		deleteBranchIfPossible(oldParentDir, targetSn.getLibraryPath());
	}

	private static void moveNonMusicFilesInOldParentDirToTargetIfNoMusicFilesLeft(File oldParentDir, File newParentDir) {
		// listFiles yields null for a non-folder or a read error; both that and any remaining
		// music file stop the move, so non-music files are only relocated from folders with no
		// music left.
		File[] musicFiles = oldParentDir.listFiles((FileFilter) JaudioTaggerBasedFactory.musicFileFilter);
		if(musicFiles == null || musicFiles.length > 0) {
			return;
		}

		// Music files and VortexBox rip files are excluded; everything else, including subfolders,
		// is a candidate to move.
		File[] nonMusicFiles = oldParentDir.listFiles(
				(FileFilter)
				FileFilterUtils.andFileFilter(
						FileFilterUtils.notFileFilter(JaudioTaggerBasedFactory.musicFileFilter), 
						FileFilterUtils.notFileFilter(VortexBoxUtils.VORTEXBOX_RIP_FILES)
		));

		if(LOG.isDebugEnabled() && nonMusicFiles.length == 0) {
            LOG.debug("No non music files in " + oldParentDir.getAbsolutePath() + ", children are: " + Joiner.on(",").join(oldParentDir.listFiles()));
        }

		// A failed move is logged and skipped so the other files still move; commons-io refuses a
		// folder with IllegalArgumentException. The file left behind then blocks deletion of the folder.
		for(File file : nonMusicFiles) {
			try {
				// Each file keeps its name in the new folder; if a file of that name already
				// exists there, commons-io's moveFile throws an IOException, which is logged below
				// and the file stays.
				File newLoc = new File(newParentDir, file.getName());
				FileUtils.moveFile(file, newLoc);
				if(LOG.isDebugEnabled()) {
					LOG.debug("Moved non music file: " + file + " to " + newLoc);
				}
			} catch (IOException | IllegalArgumentException e) {
				LOG.warn("Failed to move non music file: " + file.getAbsolutePath() + " to " 
						+ newParentDir.getAbsolutePath(), e);
			}
		}
	}

	/**
     * These DELETION_ALLOWED files don't really count as actual files (desktop.ini
     * thumbs.db, etc), but if the only thing there aside from that is nothing, then
     * we can delete anyway.
     */
	private static final String[] DELETION_ALLOWED = {"thumbs.db", "@eaDir", "desktop.ini"}; 

	/**
	 * Deletes parentDir when it holds nothing that counts as content, then repeats on its parent
	 * while that lies under stopAt.
	 */
	private static void deleteBranchIfPossible(File parentDir, File stopAt) throws IOException {
		// Covers folders that no longer exist, e.g. one removed earlier by the same cleanup.
		if(!parentDir.isDirectory()) {
			LOG.warn("Asked to delete branch, but wasn't a folder: " + parentDir.getAbsolutePath());
			return;
		}
		
		final File[] children = parentDir.listFiles();
		
		// Deletion needs a successful listing and either no children or only names in
		// DELETION_ALLOWED, compared case-insensitively; a folder with just "Thumbs.db" and
		// "Desktop.ini" is deleted, one that also has "cover.jpg" is kept.
		if(children != null && 
				(children.length == 0 || 
				Iterables.all(ImmutableList.copyOf(children), 
						FileFilters.Functions.filterAccept(
								new NameFileFilter(DELETION_ALLOWED, IOCase.INSENSITIVE)
		)))) {
			// forceDelete removes the folder together with the allowed leftover files inside it.
			FileUtils.forceDelete(parentDir);
			File parent = parentDir.getParentFile();
			// Recursion climbs one level at a time and continues only while
			// FilenameUtils.isChildOf reports the parent as under stopAt.
			if(FilenameUtils.isChildOf(parent, stopAt)) {
				deleteBranchIfPossible(parent, stopAt);
			}
		} else {
			if(children != null) {
				if(LOG.isDebugEnabled()) {
					LOG.debug("Won't delete " + parentDir + " because contains: " + Joiner.on(",").join(children));
				} else if(LOG.isInfoEnabled()) {
					// Without debug logging only the first five children are listed, keeping the
					// line short for large folders.
					LOG.info("Won't delete " + parentDir + " because contains, amongst others: " + 
							Joiner.on(",").join(
									CollectionUtils.firstN(
											ImmutableList.copyOf(children), 
											5
							)));
				}
			} else {
				// A null listing stops the climb here, so no ancestor folders are deleted either.
				LOG.warn(parentDir + " returned a null array for its children. Will not delete any further folders.");
			}
		}
	}

	@Override
	public String getDescription() {
		return "Change " + assessmentRecord.actual + " to " + assessmentRecord.expected;
	}

	@Override
	public URL getImageLocation() {
		return null;
	}

	/**
	 * This fix is offered with a fixed probability of 1.
	 */
	public double getProbability() {
		return 1d; 
	}

	@Override
	public URL getThumbnailLocation() {
		return null;
	}

	@Override
	public String getTitle() {
		return "Fix file path";
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + getDescription();
	}
}
