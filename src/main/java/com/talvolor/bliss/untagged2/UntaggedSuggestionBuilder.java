/*
 * Collects candidates without mutation: each addCandidate returns a new builder holding the
 * earlier candidates plus one, so a builder can be shared and branched. build walks every file
 * suggestion of every candidate and gathers the distinct nodes and distinct parent folders in
 * first-seen order. It makes a suggestion whose title is those folders joined by commas. The
 * candidate and suggestion are private value classes that hold copied lists.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.StorageNodeFunctions;
import com.talvolor.bliss.untagged.Candidate;
import com.talvolor.bliss.untagged.UntaggedFileSuggestion;
import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Builds the suggestion for a folder of untagged files from its candidates. The suggestion's
 * files are those that the candidates suggest tags for, and its title names their folder.
 */
public class UntaggedSuggestionBuilder {
    private final ImmutableList<Candidate> candidates;

    private UntaggedSuggestionBuilder(ImmutableList<Candidate> candidates) {
        this.candidates = candidates;
    }

    public static UntaggedSuggestionBuilder create() {
        // Starts with no candidates. Building at once gives an empty title, no nodes and no
        // candidates.
        return new UntaggedSuggestionBuilder(ImmutableList.<Candidate>of());
    }

    public UntaggedSuggestionBuilder addCandidate(String title, URI source, URL location, List<UntaggedFileSuggestion> fileSuggestions) {
        // The file suggestions are copied, so later changes to the caller's list don't reach the
        // candidate.
        return new UntaggedSuggestionBuilder(ImmutableList.<Candidate>builder().addAll(candidates)
                .add(new ImmutableCandidate(title, source, location, Lists.newArrayList(fileSuggestions))).build());
    }

    public UntaggedSuggestion build() {
        // The sets drop any node or folder met again through another candidate and keep the order
        // each was first met in.
        ImmutableSet.Builder<StorageNode> nodes = ImmutableSet.builder();
        ImmutableSet.Builder<String> folders = ImmutableSet.builder();
        for (Candidate candidate : candidates) {
            for (UntaggedFileSuggestion fileSuggestion : candidate.getFileTagSuggestions()) {
                nodes.add(fileSuggestion.getFile());
                // A file with no parent path counts as the folder "". Files in A and then B give
                // the title "A,B", and a parentless file met before one in A gives ",A".
                folders.add(fileSuggestion.getFile().getLibraryRelativePath().getParent() == null ? ""
                        : fileSuggestion.getFile().getLibraryRelativePath().getParent());
            }
        }
        // Nodes and candidates are copied into new lists that the suggestion keeps.
        return new ImmutableUntaggedSuggestion(Joiner.on(",").join(folders.build()), Lists.newArrayList(nodes.build()),
                Lists.newArrayList(candidates));
    }

    /**
     * Candidate value class whose fields are set once in the constructor.
     */
    private static class ImmutableCandidate implements Candidate {
        private final String title;
        private final URI source;
        private final URL location;
        private final List<UntaggedFileSuggestion> fileSuggestions;

        ImmutableCandidate(String title, URI source, URL location, List<UntaggedFileSuggestion> fileSuggestions) {
            this.title = title;
            this.source = source;
            this.location = location;
            this.fileSuggestions = fileSuggestions;
        }

        public String getTitle() {
            return title;
        }

        public URI getSource() {
            return source;
        }

        public URL getLocation() {
            return location;
        }

        public Iterable<UntaggedFileSuggestion> getFileTagSuggestions() {
            return fileSuggestions;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE).append("title", title).append("source", source)
                    .append("files", fileSuggestions).toString();
        }
    }

    /**
     * Suggestion value class returned by build.
     */
    private static class ImmutableUntaggedSuggestion implements UntaggedSuggestion {
        private final String title;
        private final List<StorageNode> nodes;
        private final List<Candidate> candidates;

        ImmutableUntaggedSuggestion(String title, List<StorageNode> nodes, List<Candidate> candidates) {
            this.title = title;
            this.nodes = nodes;
            this.candidates = candidates;
        }

        public String getTitle() {
            return title;
        }

        public Iterable<StorageNode> getUntaggedNodes() {
            return nodes;
        }

        public Iterable<File> getUntaggedFiles() {
            // Maps each node to its file on every call, in node order, and returns a new immutable
            // copy.
            return ImmutableList.copyOf(Iterables.transform(nodes, StorageNodeFunctions.GET_FILE));
        }

        public Iterable<Candidate> getCandidates() {
            return candidates;
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this, ToStringStyle.SIMPLE_STYLE).append("title", title).append("nodes", nodes)
                    .append("candidates", candidates).toString();
        }
    }
}
