/*
 * Static helpers over compliance results: filtering assessment parts by state, flattening the
 * responses of every response holder into one list (optionally leaving out one holder by
 * descriptor), and choosing an artist name from a list of album compliancies. Filters return lazy
 * Guava views over the given collection. Response lists, by contrast, are copied when the method
 * is called.
 */
package com.talvolor.bliss.music.conceptual.model;

import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.model.AlbumFunctions;
import com.talvolor.bliss.model.Artist;
import com.talvolor.bliss.music.conceptual.model.ArtistFunctions;
import com.talvolor.bliss.music.policy.NullResponseBroker;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolderFunctions;
import com.talvolor.bliss.music.policy.ResponseHolderPredicates;
import com.talvolor.bliss.music.policy.ResponsePredicates;
import com.talvolor.collections.Iterables2;
import com.talvolor.util.EnumUtils;
import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.List;
import java.util.Map.Entry;

public class ComplianceUtils {
	private ComplianceUtils(){}
	
	public static final EnumUtils.StateStableHashCodeBuilder<ComplianceState>  COMPLIANCE_STATE_STABLE_HASHCODE_BUILDER = new EnumUtils.StateStableHashCodeBuilder<ComplianceState>();
	
	public static Iterable<? extends ComplianceAssessmentPart> filterCompliant(Collection<? extends ComplianceAssessmentPart> parts) {
		return filterByComplianceState(ComplianceState.COMPLIANT, parts);
	}
	
	/**
	 * The returned iterable is a live view that tests each part again whenever it is iterated, so
	 * later changes to parts show up; a part with a null state throws NullPointerException when it
	 * is reached.
	 */
	public static Iterable<? extends ComplianceAssessmentPart> filterByComplianceState(final ComplianceState state, Collection<? extends ComplianceAssessmentPart> parts) {
		return Iterables.filter(parts, new Predicate<ComplianceAssessmentPart>(){
			@Override
			public boolean apply(ComplianceAssessmentPart part) {
				return part.getState().equals(state);
			}});
	}
	
	public static boolean isCompliant(Compliance<?> assessment) {
		return assessment.getState().equals(ComplianceState.COMPLIANT);
	}
	
	public static List<? extends Response> allResponses(Compliance<?> compliance, ResponseBroker broker) {
		return allResponses(compliance.getResponses(broker));
	}
	
	private static List<? extends Response> allResponses(Iterable<ResponseHolder> responses) {
		// Expands each holder through RESPONSES and concatenates the results in holder order, then
		// copies them so the list no longer depends on the holders.
		return ImmutableList.copyOf(Iterables.concat(Iterables.transform(responses, ResponseHolderFunctions.RESPONSES)));
	}
	
	public static List<? extends Response> allResponsesExcept(Compliance<?> compliance, final String disallowedResponseHolderDescriptor) {
		// NullResponseBroker.INSTANCE stands in as the broker because this method takes none from
		// the caller.
		Iterable<ResponseHolder> responses = compliance.getResponses(NullResponseBroker.INSTANCE);
		// Holders that match the given descriptor are dropped before flattening; all others keep
		// their order.
		Iterable<ResponseHolder> filter = Iterables.filter(responses, Predicates.not(ResponseHolderPredicates.descriptor(disallowedResponseHolderDescriptor)));
		return allResponses(filter);
	}
		
	public static List<? extends Response> findResponseForDescriptor(Iterable<? extends Response> responses, final String descriptor){
		// Wraps the single descriptor in a list to reuse descriptorContainsOneOf; matches keep
		// their input order.
		return ImmutableList.copyOf(Iterables.filter(responses, ResponsePredicates.descriptorContainsOneOf(ImmutableList.of(descriptor))));
	}
	
	
	
	public static String mostPopularArtistNameForAllArtistAlbums(String defaultArtistName, List<Compliancy<Album>> albumsCompliancy) {
		// Collects the artists of every album in album order, keeping duplicates, so each
		// appearance counts once toward its name's group.
		final Iterable<Artist> artistCandidatesToShow = Iterables.concat(Iterables.transform(albumsCompliancy, Functions.compose(AlbumFunctions.ARTISTS, CompliancyFunctions.<Album>compliancyElement())));
      
        // Groups artists by name; for example, albums by X, X and Y give X two entries and Y one.
        ImmutableListMultimap<String, Artist> artistByName = Multimaps.index(artistCandidatesToShow, ArtistFunctions.NAME);
        List<Entry<String, Collection<Artist>>> sorted = com.talvolor.google.collections.Multimaps.sortByValueSize(artistByName);
        // The key of the first entry, after sorting by group size, becomes the answer; with no
        // albums or no artists the list is empty and the default name is returned.
        Optional<Entry<String, Collection<Artist>>> optTopVotedArtist = Iterables2.headOptional(sorted);
        String artistName;
        if (optTopVotedArtist.isPresent()){
        	artistName = optTopVotedArtist.get().getKey();
        } else {
        	artistName = defaultArtistName;
        }
        
        return artistName;
	}

	
}
