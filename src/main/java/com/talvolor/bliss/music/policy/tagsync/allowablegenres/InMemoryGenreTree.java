package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A genre tree held in memory, read from a text list of genres in which each genre is indented by
 * one tab more than its parent.
 */
public class InMemoryGenreTree implements GenreTree {

	static final String GENRE_TREE_RESOURCE = "genreTree.txt";

	private static GenreTree cached;

	private final List<GenreNode> roots;

	public InMemoryGenreTree(final List<? extends GenreNode> roots) {
		this.roots = ImmutableList.copyOf(roots);
	}

	/**
	 * Reads the genre list once; later calls give the same tree.
	 */
	public static synchronized GenreTree downloadAndCache() throws GenreTreeCreationException {
		if (cached == null) {
			cached = readResource();
		}
		return cached;
	}

	private static GenreTree readResource() throws GenreTreeCreationException {
		try (InputStream in = InMemoryGenreTree.class.getResourceAsStream(GENRE_TREE_RESOURCE)) {
			return parse(IOUtils.readLines(in, StandardCharsets.UTF_8));
		} catch (final IOException e) {
			throw new GenreTreeCreationException("Couldn't read the genre tree from " + GENRE_TREE_RESOURCE, e);
		}
	}

	/**
	 * Each non blank line is a genre; its count of leading tabs is its depth.
	 */
	public static InMemoryGenreTree parse(final List<String> lines) {
		final List<GenreNode> roots = Lists.newArrayList();
		final List<MutableGenreNode> path = Lists.newArrayList();
		for (final String line : lines) {
			if (StringUtils.isBlank(line)) {
				continue;
			}
			final int depth = Math.min(line.length() - StringUtils.stripStart(line, "\t").length(), path.size());
			final MutableGenreNode node = new MutableGenreNode(line.trim());
			while (path.size() > depth) {
				path.remove(path.size() - 1);
			}
			if (path.isEmpty()) {
				roots.add(node);
			} else {
				path.get(path.size() - 1).addNode(node);
			}
			path.add(node);
		}
		return new InMemoryGenreTree(roots);
	}

	@Override
	public List<GenreNode> getRoots() {
		return roots;
	}

	@Override
	public List<GenreNode> all() {
		final List<GenreNode> all = Lists.newArrayList();
		for (final GenreNode root : roots) {
			all.addAll(root.all());
		}
		return all;
	}

	@Override
	public Iterable<GenreNode> findBySimilarName(final String genreName) {
		final List<GenreNode> found = Lists.newArrayList();
		for (final GenreNode root : roots) {
			found.addAll(ImmutableList.copyOf(root.find(genreName)));
		}
		return found;
	}
}
