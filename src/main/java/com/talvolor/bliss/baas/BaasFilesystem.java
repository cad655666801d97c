/*
 * Presents a collection of storage nodes as a read-only java.nio FileSystem in which each node's
 * path is its library-relative path with a leading "/". Roots, existence, directory tests,
 * listings and artwork lookups all stream over the current node collection, so setStorageNodes
 * changes what every later call sees. Directories have no entries of their own: they exist only as
 * prefixes of node paths. Instances come from empty or fromStorageNodes, and operations for file
 * stores, attribute views, matchers, principals and watching throw UnsupportedOperationException.
 */
package com.talvolor.bliss.baas;

import com.talvolor.bliss.model.CoverArtLocation;
import com.talvolor.bliss.platform.storage.Artwork;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.UnsupportedPropertyRetrievalException;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchService;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.nio.file.spi.FileSystemProvider;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BaasFilesystem extends FileSystem {
	
	/**
	 * Kept by reference as passed in, so later changes to that collection show in every query;
	 * setStorageNodes replaces it whole.
	 */
	private Collection<? extends StorageNode> sns;

	private BaasFilesystem(Collection<? extends StorageNode> sns) {
		
        setStorageNodes(sns);
    }
    
    public void setStorageNodes(Collection<? extends StorageNode> allSns) {
        this.sns = allSns;
    }
    
    public Collection<? extends StorageNode> getStorageNodes() {
        return this.sns;
    }

	@Override
	public FileSystemProvider provider() {
		return BaasFileSystemProvider.forFilesystem(this);
	}

	@Override
	public void close() throws IOException {
		// Closing is unsupported, and isOpen always reports true.
		throw new UnsupportedOperationException();
		
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public String getSeparator() {
		return "/";
	}

	@Override
	public Iterable<Path> getRootDirectories() {
		// Every node's own path counts as a root; the set drops paths that compare equal.
		return snsToPath()
				.collect(Collectors.<Path>toSet());
				
	}

	@Override
	public Iterable<FileStore> getFileStores() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<String> supportedFileAttributeViews() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Path getPath(String first, String... more) {
		// Only absolute paths are accepted. The elements of first and of more are concatenated in
		// order and then rebuilt into one path string.
		if(!first.startsWith("/")) {
			throw new IllegalArgumentException("Path must begin with / but was " + first);
		}
		String firstStrippedRoot = first.substring(1);
		List<String> firstElems = BaasStorageNodePath.toPathElements(firstStrippedRoot);
		// The extra parts are joined with the separator before splitting, so "b", "c" becomes
		// the elements "b" and "c".
		List<String> moreElems = BaasStorageNodePath.toPathElements(Joiner.on("/").join(more));
		ImmutableList<String> pathElements = ImmutableList.<String>builder().addAll(firstElems).addAll(moreElems).build();
		String path = BaasStorageNodePath.toPathString(pathElements);
		return new BaasStorageNodePath(this, path);
	}
	
	/**
	 * non-standard method that makes it easier to create a path from a uri
	 */
	public Path getPath(URI uri) {
		// Takes the URI's path component as it is, without the leading-"/" check that the string
		// form applies.
		return new BaasStorageNodePath(this, uri.getPath());
	}

	@Override
	public PathMatcher getPathMatcher(String syntaxAndPattern) {
		throw new UnsupportedOperationException();
	}

	@Override
	public UserPrincipalLookupService getUserPrincipalLookupService() {
		throw new UnsupportedOperationException();
	}

	@Override
	public WatchService newWatchService() throws IOException {
		throw new UnsupportedOperationException();
	}
	
	public boolean exists(BaasStorageNodePath baasStorageNodePath) {
		String compPath = baasStorageNodePath.toString();
		// The root always exists, even with no nodes. Any other path exists when some node path
		// starts with it, so the directory prefixes of a node exist too.
		if(compPath.equals("/")) {
			return true;
		}
		String comparison = compPath.startsWith("/") ? compPath.substring(1) : compPath;
		return findPathStartsWith(baasStorageNodePath);
	}

	protected boolean findPathStartsWith(BaasStorageNodePath baasStorageNodePath) {
		Optional<BaasStorageNodePath> match = snsToPath()
			.filter(
				p -> p.startsWith(baasStorageNodePath)
			)
			.findAny();
		return match.isPresent();
	}
	
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) {
		// The leading "/" is dropped because the match runs on library-relative paths before the
		// separator is added.
		String comparison = dir.toString().startsWith("/") ? dir.toString().substring(1) : dir.toString();
		// The supplier runs again on each iterator call, so each iteration reads the node
		// collection as it is at that moment.
		return new BaasStorageNodeDirectoryStream(() -> {
			return sns
				.stream()
				.filter(sn -> isWithin(((StorageNode)sn).getLibraryRelativePath().getPath(), comparison))
				.map(sn -> ((StorageNode)sn).getLibraryRelativePath())
				.map(f -> f.getPath())
				.map(BaasFilesystem::prependWithSeparatorIfNone)
				.<Path>map(
					p -> new BaasStorageNodePath(BaasFilesystem.this, p)
				)
				.filter(p -> {
					try {
						return filter.accept(p);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				});
			});
	}
	
@SuppressWarnings("unused")
	private static class BaasStorageNodeDirectoryStream implements DirectoryStream<Path> {

		private final Supplier<Stream<Path>> pathSupplier;
		
		public BaasStorageNodeDirectoryStream(Supplier<Stream<Path>> pathSupplier) {
			this.pathSupplier = pathSupplier;
		}

		@Override
		public void close() throws IOException {}

		@Override
		public Iterator<Path> iterator() {
			return pathSupplier.get().iterator();
		}
	}
	
	public static BaasFilesystem empty() {
		return new BaasFilesystem(Collections.<StorageNode>emptyList());
	}
	
	public static BaasFilesystem fromStorageNodes(Collection<StorageNode> sns) {
		return new BaasFilesystem(sns);
	}
	
	public Optional<CoverArtLocation> imageLocation(URI uri) {
			// Takes the first matching node's first artwork. The result is empty when no node
			// matches, the artwork collection is empty or its first element is null; failures
			// reading the artwork become RuntimeExceptions.
			return sns
				.stream()
				.filter(
					sn -> sn.getIdentifer().equals(uri)
				)
				.findFirst()
				.map(
					sn -> {
						try {
							return sn.getArtwork();
						} catch (IOException e) {
							throw new RuntimeException("Couldn't get artwork", e);
						} catch (UnsupportedPropertyRetrievalException e) {
							throw new RuntimeException("Couldn't get artwork", e);
						}
					}
				)
				.flatMap(
						l -> l.isEmpty() ? 
							Optional.<Artwork>empty() : 
								Optional.<Artwork>ofNullable(l.iterator().next())
				)
				.map(a -> a.getCoverArtLocation());
	}

	boolean isDirectory(BaasStorageNodePath path) {
		// With a node "/a/b.mp3", "/a" is a directory, but "/a/b.mp3" is not, because it ends with
		// that node's path.
		Optional<BaasStorageNodePath> match = snsToPath()
				.filter(
					p -> { 
						boolean startsWith = p.startsWith(path);
						boolean endsWith = path.endsWith(p);
						return startsWith && !endsWith;
					}
				)
				.findAny();
			return match.isPresent();
	}

	protected Stream<BaasStorageNodePath> snsToPath() {
		// The separator is prepended so these paths compare with absolute ones from getPath:
		// "x/y.mp3" becomes "/x/y.mp3".
		return sns
				.stream()
				.map(StorageNode::getLibraryRelativePath)
				.map(File::getPath)
				.map(BaasFilesystem::prependWithSeparatorIfNone)
				.map(p -> new BaasStorageNodePath(this, p));
	}
	
	private static String prependWithSeparatorIfNone(String p) {
		return p.startsWith("/") ? p : "/" + p;
	}

	private static boolean isWithin(String path, String dirPath) {
		// An empty dirPath (the root) contains everything. Otherwise a trailing "/" is ensured
		// before the prefix test, so "music" matches "music/a.mp3" but not "musicx/a.mp3".
		return dirPath.isEmpty() || path.equals(dirPath)
				|| path.startsWith(dirPath.endsWith("/") ? dirPath : dirPath + "/");
	}

}
