/*
 * Implements java.nio Path for BaasFilesystem as an immutable list of names plus an absolute flag.
 * Every operation builds a new path from that list and never asks the filesystem anything. The
 * text is the names joined by "/", with a leading "/" only when the path is absolute, and
 * equality, hashing and ordering all use that text. Absolute and relative forms share the same
 * names, so toAbsolutePath only sets the flag; toUri and the provider work from that absolute
 * form.
 */
package com.talvolor.bliss.baas;

import com.talvolor.util.UriUtils;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.net.URI;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Path of a BaasFilesystem: "/"-separated names, absolute when it begins with "/". Two paths are equal when
 * their text is.
 */
public class BaasStorageNodePath implements Path {

	/**
	 * Passed on to every derived path, so results belong to the same filesystem.
	 */
	private final BaasFilesystem fs;
	private final boolean absolute;
	/**
	 * "." and ".." are kept as ordinary names until normalize.
	 */
	private final List<String> elements;

	public BaasStorageNodePath(BaasFilesystem fs, String path) {
		this(fs, path.startsWith("/"), toPathElements(path));
	}

	private BaasStorageNodePath(BaasFilesystem fs, boolean absolute, List<String> elements) {
		this.fs = fs;
		this.absolute = absolute;
		// Copies the list, so a sublist taken from another path doesn't stay a view onto that
		// path's list.
		this.elements = ImmutableList.copyOf(elements);
	}

	/**
	 * The names of a path, without empty ones: "/a//b/" gives [a, b].
	 */
	static List<String> toPathElements(String path) {
		return Splitter.on('/').omitEmptyStrings().splitToList(path);
	}

	/**
	 * The absolute path text of the names: [a, b] gives "/a/b".
	 */
	static String toPathString(List<String> elements) {
		return "/" + Joiner.on('/').join(elements);
	}

	@Override
	public BaasFilesystem getFileSystem() {
		return fs;
	}

	@Override
	public boolean isAbsolute() {
		return absolute;
	}

	@Override
	public Path getRoot() {
		// The root is an absolute path with no names, whose text is "/". Relative paths have no
		// root.
		return absolute ? new BaasStorageNodePath(fs, true, ImmutableList.<String>of()) : null;
	}

	@Override
	public Path getFileName() {
		// "/a/b" gives the relative path "b"; the root and the empty path give null.
		return elements.isEmpty() ? null : new BaasStorageNodePath(fs, false, elements.subList(elements.size() - 1, elements.size()));
	}

	@Override
	public Path getParent() {
		// A single relative name has no parent, but a single absolute name does: "/a" gives the
		// root, while "a" gives null.
		if (elements.isEmpty() || (!absolute && elements.size() == 1)) {
			return null;
		}
		return new BaasStorageNodePath(fs, absolute, elements.subList(0, elements.size() - 1));
	}

	@Override
	public int getNameCount() {
		return elements.size();
	}

	@Override
	public Path getName(int index) {
		return new BaasStorageNodePath(fs, false, elements.subList(index, index + 1));
	}

	@Override
	public Path subpath(int beginIndex, int endIndex) {
		return new BaasStorageNodePath(fs, false, elements.subList(beginIndex, endIndex));
	}

	@Override
	public boolean startsWith(Path other) {
		if (!(other instanceof BaasStorageNodePath)) {
			return false;
		}
		BaasStorageNodePath o = (BaasStorageNodePath) other;
		// Both paths must be absolute or both relative, and other's names must be a prefix: "/a/b"
		// starts with "/a" but not with "a", and every absolute path starts with "/".
		return o.absolute == absolute && o.elements.size() <= elements.size()
				&& elements.subList(0, o.elements.size()).equals(o.elements);
	}

	@Override
	public boolean startsWith(String other) {
		return startsWith(new BaasStorageNodePath(fs, other));
	}

	@Override
	public boolean endsWith(Path other) {
		if (!(other instanceof BaasStorageNodePath)) {
			return false;
		}
		BaasStorageNodePath o = (BaasStorageNodePath) other;
		// An absolute suffix matches only the whole, equal path.
		if (o.absolute) {
			return equals(o);
		}
		// A relative suffix matches trailing names whatever this path's flag: "/a/b" ends with
		// both "b" and "a/b".
		return o.elements.size() <= elements.size()
				&& elements.subList(elements.size() - o.elements.size(), elements.size()).equals(o.elements);
	}

	@Override
	public boolean endsWith(String other) {
		return endsWith(new BaasStorageNodePath(fs, other));
	}

	@Override
	public Path normalize() {
		List<String> normal = new ArrayList<>();
		for (String element : elements) {
			// A ".." removes the previous name unless there is none or it is itself "..". So
			// "a/../../b" gives "../b", and "/../a" stays "/../a".
			if ("..".equals(element) && !normal.isEmpty() && !"..".equals(normal.get(normal.size() - 1))) {
				normal.remove(normal.size() - 1);
			} else if (!".".equals(element)) {
				normal.add(element);
			}
		}
		return new BaasStorageNodePath(fs, absolute, normal);
	}

	@Override
	public Path resolve(Path other) {
		BaasStorageNodePath o = (BaasStorageNodePath) other;
		// An absolute other replaces this path; a relative one is appended: "/a" resolved with
		// "b/c" gives "/a/b/c".
		if (o.absolute) {
			return o;
		}
		return new BaasStorageNodePath(fs, absolute, ImmutableList.<String>builder().addAll(elements).addAll(o.elements).build());
	}

	@Override
	public Path resolve(String other) {
		return resolve(new BaasStorageNodePath(fs, other));
	}

	@Override
	public Path resolveSibling(Path other) {
		Path parent = getParent();
		// With no parent, other is returned as is: "a" resolveSibling "b" gives "b".
		return parent == null ? other : parent.resolve(other);
	}

	@Override
	public Path resolveSibling(String other) {
		return resolveSibling(new BaasStorageNodePath(fs, other));
	}

	@Override
	public Path relativize(Path other) {
		BaasStorageNodePath o = (BaasStorageNodePath) other;
		// Only a path below this one can be relativized: "/a" with "/a/b/c" gives "b/c", and an
		// equal path gives an empty relative path.
		if (!o.startsWith(this)) {
			throw new IllegalArgumentException(other + " is not below " + this);
		}
		return new BaasStorageNodePath(fs, false, o.elements.subList(elements.size(), o.elements.size()));
	}

	@Override
	public URI toUri() {
		// Uses the absolute text, so "a/b" and "/a/b" give the same URI.
		return UriUtils.createHierarchicalQuietlyWithoutHost("baas", toAbsolutePath().toString(), null);
	}

	@Override
	public Path toAbsolutePath() {
		// No working directory is applied; "a/b" simply becomes "/a/b".
		return absolute ? this : new BaasStorageNodePath(fs, true, elements);
	}

	@Override
	public Path toRealPath(LinkOption... options) {
		// Doesn't resolve links or check that the path exists.
		return toAbsolutePath().normalize();
	}

	@Override
	public File toFile() {
		throw new UnsupportedOperationException();
	}

	@Override
	public WatchKey register(WatchService watcher, WatchEvent.Kind<?>[] events, WatchEvent.Modifier... modifiers) {
		throw new UnsupportedOperationException();
	}

	@Override
	public WatchKey register(WatchService watcher, WatchEvent.Kind<?>... events) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<Path> iterator() {
		List<Path> names = new ArrayList<>();
		for (int i = 0; i < elements.size(); i++) {
			names.add(getName(i));
		}
		return names.iterator();
	}

	@Override
	public int compareTo(Path other) {
		// Orders by text, so "/a" sorts before "a", because '/' comes before letters.
		return toString().compareTo(other.toString());
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BaasStorageNodePath && ((BaasStorageNodePath) obj).toString().equals(toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// The root gives "/" and an empty relative path gives "".
		return absolute ? toPathString(elements) : Joiner.on('/').join(elements);
	}
}
