/*
 * Holds genre names in a mutable tree and searches it with loose name matching. Constructors copy
 * the given children and point each MutableGenreNode child back at the new node, as addNode does
 * for later additions. find tries a chain of ever looser checks against the node it is called on
 * and returns that node alone on the first success. Only when all of them fail does it ask each
 * child and join their results, so a matching node hides its descendants.
 */
package com.talvolor.bliss.music.policy.tagsync.allowablegenres;

import com.talvolor.bliss.music.tagged.MusicTagUtils;
import com.talvolor.util.Option;
import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Chars;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public class MutableGenreNode implements GenreNode {
    /**
     * getChildren returns this list itself, so additions made through it set no parent link.
     */
    private final List<GenreNode> children;
    private final String name;
    private Option<? extends GenreNode> parent = Option.none();
    private static final char[] GENRE_DELIMITERS = {'-', '/', '.'};

    public MutableGenreNode(String genre) {
        this(genre, Lists.<GenreNode>newArrayList());
    }

    public MutableGenreNode(String name, List<? extends GenreNode> children) {
        this.name = name;
        this.children = Lists.newArrayList(children);
        setChildrenParent();
    }

    public MutableGenreNode(String name, GenreNode... children) {
        this(name, ImmutableList.copyOf(children));

    }

    private void setChildrenParent() {
        for (GenreNode genreNode : children) {
            if (genreNode instanceof MutableGenreNode) {
                MutableGenreNode mutableGenreNode = (MutableGenreNode) genreNode;
                mutableGenreNode.setParent(this);
            }

        }
    }

    @Override
    public List<GenreNode> getChildren() {
        return children;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Pre-order: a root with children [A with child B, C] yields root, A, B, C.
     */
    @Override
    public List<GenreNode> all() {
        List<GenreNode> thisAndChildren = Lists.newArrayList();
        thisAndChildren.add(this);
        for (GenreNode child : getChildren()) {
            thisAndChildren.addAll(child.all());
        }
        return thisAndChildren;
    }

    @Override
    public Option<GenreNode> getParent() {
        return (Option<GenreNode>) parent;
    }

    public void addNode(MutableGenreNode thisNode) {
        thisNode.setParent(this);
        children.add(thisNode);
    }

    private void setParent(MutableGenreNode parent) {
        this.parent = Option.some(parent);
    }

    @Override
    public Iterable<GenreNode> find(String genreName) {
        if (genreName.equalsIgnoreCase(name)) {
            return Option.some((GenreNode) this);
        }

        // A delimiter on either side matches anything at the same position, so "Hip-Hop" finds
        // "hip/hop" and also "Hip Hop".
        if (equalsIgnoreGenreDelimiters(genreName, name)) {
            return Option.some((GenreNode) this);
        }

        Splitter splitter = Splitter.on(CharMatcher.anyOf(Joiner.on("").join(Chars.asList(GENRE_DELIMITERS))));

        for (String part : splitter.split(name)) {
            // The part only has to pass the length test; the term itself is then sought, ignoring
            // case, anywhere in the whole name. For "Electro-Funk" and "funk", "Electro" fails at
            // 4/7 while "Funk" passes at 4/4.
            if (nameLongEnough(part, genreName) && Pattern.compile(Pattern.quote(genreName), Pattern.CASE_INSENSITIVE).matcher(name).find()) {
                return Option.some((GenreNode) this);
            }
        }

        if (nameLongEnoughAndDistanceNotToFar(genreName, name)) {
            return Option.some((GenreNode) this);
        }

        // Repeats the fuzzy check with all whitespace removed from both names.
        if (nameLongEnoughAndDistanceNotToFar(StringUtils.deleteWhitespace(genreName), StringUtils.deleteWhitespace(name))) {
            return Option.some((GenreNode) this);
        }

        // Reached only when this node did not match; the results keep child order.
        List<GenreNode> found = Lists.newArrayList();
        for (GenreNode child : children) {
            Iterable<GenreNode> find = child.find(genreName);
            found.addAll(ImmutableList.copyOf(find));
        }

        return ImmutableList.copyOf(found);
    }


    /**
     * The shorter length over the longer must exceed 0.75. top is a double, so the division keeps
     * its fraction, and two empty strings give NaN, which fails.
     */
    private boolean nameLongEnough(String first, String second) {
        double top = Math.min(first.length(), second.length());
        int bottom = Math.max(first.length(), second.length());


        return (top / bottom) > 0.75;
    }

    private boolean nameLongEnoughAndDistanceNotToFar(String genreName, String otherName) {

        String lcName1 = genreName.toLowerCase();
        String lcName2 = otherName.toLowerCase();

        // An adjective found in both names, even inside a word such as "hardcore", shrinks to its
        // first letter in both: "progressive rock" and "progressive rok" become "p rock" and "p
        // rok".
        for (String adj : GENRE_ADJECTIVES) {
            if (lcName1.contains(adj) && lcName2.contains(adj)) {
                String adjToken = adj.substring(0, 1);
                lcName1 = lcName1.replace(adj, adjToken);
                lcName2 = lcName2.replace(adj, adjToken);
            }
        }


        return MusicTagUtils.verySmallDifference(lcName1, lcName2);
    }


    private boolean equalsIgnoreGenreDelimiters(String genreName, String otherName) {
        if (genreName.length() != otherName.length()) {
            return false;
        }
        for (int i = 0; i < genreName.length(); i++) {
            if (!ArrayUtils.contains(GENRE_DELIMITERS, genreName.charAt(i))
                    &&
                    !ArrayUtils.contains(GENRE_DELIMITERS, otherName.charAt(i))
                    && !CharUtils.toString(genreName.charAt(i)).equalsIgnoreCase(CharUtils.toString(otherName.charAt(i)))) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final List<String> GENRE_ADJECTIVES = ImmutableList.of(
            "contemporary", "hard",
            "neo",
            "progressive",
            "traditional",
            "psychedelic"
    );

}
