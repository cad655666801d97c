/*
 * Guava predicate factories for filtering Compliancy wrappers, mostly of Album, by compliance
 * state, element, id, album and artist names, name prefixes, storage nodes, or the state of one
 * assessment part. Each factory captures its arguments in an anonymous Predicate. Storage-node
 * arguments are copied into immutable lists when the predicate is built, while other arguments are
 * held as passed. Most predicates reach the element through getElement and use equals or
 * startsWith, so a null element or name raises NullPointerException on apply.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.model.Artists;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.List;

public class CompliancyPredicates {
	
	/**
	 * Built by isState during class initialization. It matches a Compliancy whose overall
	 * compliance state is NONCOMPLIANT.
	 */
	public final static Predicate<? super Compliancy<Album>> IS_UNCOMPLIANT = isState(ComplianceState.NONCOMPLIANT);
	
	public static Predicate<Compliancy<Album>> isState(final ComplianceState state) {
		return new Predicate<Compliancy<Album>>(){

			@Override
			public boolean apply(Compliancy<Album> input) {
				return input.getCompliance().getState().equals(state);
			}
			
		};
	}

	public static <T> Predicate<? super Compliancy<T>> containsElement(final T element) {
		return new Predicate<Compliancy<T>>(){

			@Override
			public boolean apply(Compliancy<T> input) {
				return input.getElement().equals(element);
			}
			
		};
	}	
	
	
	/**
	 * Matches on the compliancy's id alone; the album element is not compared.
	 */
	public static Predicate<? super Compliancy<Album>> isCompliancy(final long albumId) {
		return new Predicate<Compliancy<Album>>(){

			@Override
			public boolean apply(Compliancy<Album> input) {
				if (input.getId() == albumId) return true;
				return false;
			}
			
		};
	}

	public static Predicate<? super Compliancy<Album>> hasAlbumName(final String albumName) {
		return new Predicate<Compliancy<Album>>(){

			@Override
			public boolean apply(Compliancy<Album> compliancy) {
				return compliancy.getElement().getName().equals(albumName);
			}
		};
	}

	/**
	 * Both checks must hold. The artist side compares artistName with what
	 * Artists.artistIterableName returns for the album's whole artist collection, not with each
	 * artist separately.
	 */
	public static Predicate<? super Compliancy<Album>> hasAlbumNameAndArtistName(final String albumName, final String artistName) {
		return new Predicate<Compliancy<Album>>(){
			@Override
			public boolean apply(Compliancy<Album> compliancy) {
				if (compliancy.getElement().getName().equals(albumName) && Artists.artistIterableName(compliancy.getElement().getArtists()).equals(artistName)) return true;
				return false;
			}
		};
	}

	
	/**
	 * This is the reverse of the overload below: the compliancy is fixed and the predicate tests
	 * candidate prefixes. Note that the empty string always matches, because startsWith("") is
	 * true.
	 */
	public static Predicate<? super String> albumNameStartsWith(final Compliancy<Album> compliancy) {

		return new Predicate<String>(){

			@Override
			public boolean apply(String input) {
				return compliancy.getElement().getName().startsWith(input);
			}
		};
	}	

	public static Predicate<Compliancy<Album>> albumNameStartsWith(final String startsWith) {
		return new Predicate<Compliancy<Album>>(){
			@Override
			public boolean apply(Compliancy<Album> compliancy) {
				return compliancy.getElement().getName().startsWith(startsWith);
			}
		};
	}
	/**
	 * Ors one prefix predicate per string, so prefixes "Blue" and "Red" together match an album
	 * named "Red Sky". An empty iterable gives a predicate that is always false.
	 */
	public static Predicate<Compliancy<Album>> albumNameStartsWithAny(
			Iterable<String> startsWith) {
		return Predicates
				.or(Iterables.transform(
						startsWith,
						new Function<String, Predicate<Compliancy<Album>>>() {

							@Override
							public Predicate<Compliancy<Album>> apply(
									final String name) {
								return albumNameStartsWith(name);
							}

						}));

	}	
	
	
	/**
	 * Delegates to StorageNode.exists; SN_DOESNT_EXIST below is its negation.
	 */
	public final static Predicate<StorageNode> SN_EXISTS = new Predicate<StorageNode>() {
		@Override
		public boolean apply(StorageNode input) {
			return input.exists();
		} 
	};

	public final static Predicate<StorageNode> SN_DOESNT_EXIST = Predicates.not(SN_EXISTS);

	public static Predicate<? super Compliancy<Album>> albumHasArtistName(final String artistName) {
		return new Predicate<Compliancy<Album>>(){
			@Override
			public boolean apply(Compliancy<Album> compliancy) {
				return Artists.artistIterableName(compliancy.getElement().getArtists()).equals(artistName);
			}
		};		
	}

	/**
	 * The varargs are copied into an immutable list once, so every apply sees the same snapshot. A
	 * null node throws NullPointerException here rather than at apply.
	 */
	public static Predicate<? super Compliancy<Album>> albumHasStorageNode(final StorageNode... sn) {
		final List<StorageNode> sns = ImmutableList.copyOf(sn);
		return albumHasStorageNodes(sns);
	}

	private static Predicate<? super Compliancy<Album>> albumHasStorageNodes(
			final Collection<StorageNode> sns) {
		return new Predicate<Compliancy<Album>>(){
			@Override
			public boolean apply(Compliancy<Album> compliancy) {
				
				// True when every captured node is among the album's storage nodes. Extra album
				// nodes are allowed, and an empty capture always matches.
				return compliancy.getElement().getStorageNodes().containsAll(sns);
			}
		};
	}
	
	/**
	 * The copy turns any Iterable into the Collection that containsAll needs, taken once at build
	 * time.
	 */
	public static Predicate<? super Compliancy<Album>> albumHasStorageNodes(final Iterable<StorageNode> sn) {
		return albumHasStorageNodes(ImmutableList.copyOf(sn));
	}	
	
	
	
	/**
	 * Reads the artist's name once, at build time, so the predicate keeps that string even if the
	 * artist's name changes later.
	 */
	public static Predicate<? super Compliancy<Artist>> hasArtistName(final Artist artist) {
		return hasArtistName(artist.getName());
	}

	public static Predicate<? super Compliancy<Artist>> hasArtistName(final String artistName) {
		return new Predicate<Compliancy<Artist>>(){
			@Override
			public boolean apply(Compliancy<Artist> compliancy) {
				return compliancy.getElement().getName().equals(artistName);
			}
		};
	}	
	

	public static Predicate<Compliancy<Album>> albumHasAllDeletedStorageNodes() {
		return new Predicate<Compliancy<Album>>() { 
			@Override
			public boolean apply(Compliancy<Album> input) {
				Collection<? extends StorageNode> extantAlbumSns = input.getElement().getStorageNodes();
				// Iterables.all is true for an empty collection, so an album with no storage nodes
				// counts as having all of them deleted.
				return Iterables.all(extantAlbumSns, SN_DOESNT_EXIST);
			}

		};
	}	

	public static Predicate<Compliancy<Album>> albumIs(final Album album) {
		return new Predicate<Compliancy<Album>>(){

			@Override
			public boolean apply(Compliancy<Album> input) {
				return input.getElement().equals(album);
			}
			
		};
	}

	public static Predicate<? super Compliancy<Album>> albumNameIs(final String albumName) {
		return new Predicate<Compliancy<Album>>(){

			@Override
			public boolean apply(Compliancy<Album> input) {
				return input.getElement().getName().equals(albumName);
			}
			
		};
	}

	public static Predicate<? super Compliancy<Album>> partIs(final ComplianceAssessmentIdentification capId, final ComplianceState state) {
		return new Predicate<Compliancy<Album>>(){

			@Override
			public boolean apply(Compliancy<Album> input) {
				// ROOT stands for the overall compliance, so its state is checked directly instead
				// of searching the parts.
				if (capId.equals(ComplianceAssessmentIdentifications.ROOT)) return input.getCompliance().getState().equals(state);
				// The null default makes find return null rather than throw when no part has this
				// id. If several parts share the id, only the first in iteration order is checked.
				ComplianceAssessmentPart cap = Iterables.find(input.getCompliance().getParts(), ComplianceAssessmentPartPredicates.idIs(capId), null);			
				// A missing part never matches, whatever state is asked for.
				if (cap != null && cap.getState().equals(state)) return true;
				return false;
			}
			
		};
	}
	

}
