/*
 * Adapts one BaasFilesystem to the java.nio provider interface. Lookups (getFileSystem, getPath,
 * newDirectoryStream) go straight to that filesystem. Every call that would change something
 * throws ReadOnlyFileSystemException, and opening content or a file store throws
 * UnsupportedOperationException. checkAccess and readAttributes ask the filesystem about the
 * absolute form of the path, so a relative path is treated as if it were under the root.
 */
package com.talvolor.bliss.baas;

import java.io.IOException;
import java.net.URI;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.AccessDeniedException;
import java.nio.file.AccessMode;
import java.nio.file.CopyOption;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.ReadOnlyFileSystemException;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.FileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.spi.FileSystemProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Read-only provider of one BaasFilesystem: it answers which paths exist and which are directories, and
 * lists directories; nodes have no content to open.
 */
public class BaasFileSystemProvider extends FileSystemProvider {

	/**
	 * The only filesystem this provider serves; getFileSystem returns it for any URI.
	 */
	private final BaasFilesystem fs;

	private BaasFileSystemProvider(BaasFilesystem fs) {
		this.fs = fs;
	}

	/**
	 * Each call builds a separate provider around the given filesystem.
	 */
	public static BaasFileSystemProvider forFilesystem(BaasFilesystem fs) {
		return new BaasFileSystemProvider(fs);
	}

	@Override
	public String getScheme() {
		return "baas";
	}

	@Override
	public FileSystem newFileSystem(URI uri, Map<String, ?> env) {
		// The filesystem comes from forFilesystem instead, so this provider can't create one from
		// a URI.
		throw new UnsupportedOperationException();
	}

	@Override
	public FileSystem getFileSystem(URI uri) {
		// The URI isn't checked: its scheme and path are ignored.
		return fs;
	}

	@Override
	public Path getPath(URI uri) {
		return fs.getPath(uri);
	}

	@Override
	public SeekableByteChannel newByteChannel(Path path, Set<? extends OpenOption> options, FileAttribute<?>... attrs) {
		throw new UnsupportedOperationException("Can't open " + path);
	}

	@Override
	public DirectoryStream<Path> newDirectoryStream(Path dir, DirectoryStream.Filter<? super Path> filter) {
		return fs.newDirectoryStream(dir, filter);
	}

	@Override
	public void createDirectory(Path dir, FileAttribute<?>... attrs) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void delete(Path path) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void copy(Path source, Path target, CopyOption... options) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public void move(Path source, Path target, CopyOption... options) {
		throw new ReadOnlyFileSystemException();
	}

	@Override
	public boolean isSameFile(Path path, Path path2) {
		// Compares absolute forms, so "a/b" and "/a/b" are the same file. Nothing is normalized,
		// so "/a/./b" and "/a/b" are not.
		return path.toAbsolutePath().equals(path2.toAbsolutePath());
	}

	@Override
	public boolean isHidden(Path path) {
		return false;
	}

	@Override
	public FileStore getFileStore(Path path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void checkAccess(Path path, AccessMode... modes) throws IOException {
		// Existence is checked first, so a missing path gives NoSuchFileException even when a
		// write mode was also asked for.
		if (!fs.exists(baasPath(path))) {
			throw new NoSuchFileException(path.toString());
		}
		// Only READ passes; WRITE or EXECUTE on an existing path throws AccessDeniedException.
		// With no modes, the call is just an existence test.
		for (AccessMode mode : modes) {
			if (mode != AccessMode.READ) {
				throw new AccessDeniedException(path.toString());
			}
		}
	}

	@Override
	public <V extends FileAttributeView> V getFileAttributeView(Path path, Class<V> type, LinkOption... options) {
		// No attribute views are offered; every view type gets null.
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <A extends BasicFileAttributes> A readAttributes(Path path, Class<A> type, LinkOption... options)
			throws IOException {
		// Accepts only BasicFileAttributes or a supertype of it. A subtype such as
		// PosixFileAttributes is refused, because the anonymous object below can't implement it.
		if (!type.isAssignableFrom(BasicFileAttributes.class)) {
			throw new UnsupportedOperationException(type.getName());
		}
		// A missing path throws NoSuchFileException here, before any attributes are built.
		checkAccess(path);
		final BaasStorageNodePath baasPath = baasPath(path);
		// A path with no names is the root and counts as a directory without asking the
		// filesystem; any other path asks fs.isDirectory.
		final boolean directory = baasPath.getNameCount() == 0 || fs.isDirectory(baasPath);
		// Times are the epoch and size is zero. The file key is the absolute path text, so two
		// Path objects for the same node give equal keys.
		return (A) new BasicFileAttributes() {
			public FileTime lastModifiedTime() { return FileTime.fromMillis(0); }
			public FileTime lastAccessTime() { return FileTime.fromMillis(0); }
			public FileTime creationTime() { return FileTime.fromMillis(0); }
			public boolean isRegularFile() { return !directory; }
			public boolean isDirectory() { return directory; }
			public boolean isSymbolicLink() { return false; }
			public boolean isOther() { return false; }
			public long size() { return 0; }
			public Object fileKey() { return baasPath.toString(); }
		};
	}

	@Override
	public Map<String, Object> readAttributes(Path path, String attributes, LinkOption... options) throws IOException {
		// The attributes string isn't parsed: the same three entries come back whatever names were
		// requested.
		BasicFileAttributes attrs = readAttributes(path, BasicFileAttributes.class, options);
		Map<String, Object> map = new HashMap<>();
		map.put("isDirectory", attrs.isDirectory());
		map.put("isRegularFile", attrs.isRegularFile());
		map.put("size", attrs.size());
		return map;
	}

	@Override
	public void setAttribute(Path path, String attribute, Object value, LinkOption... options) {
		throw new ReadOnlyFileSystemException();
	}

	private static BaasStorageNodePath baasPath(Path path) {
		// Works only for paths of a BaasFilesystem; a path from another provider fails this cast
		// with ClassCastException.
		return (BaasStorageNodePath) path.toAbsolutePath();
	}
}
