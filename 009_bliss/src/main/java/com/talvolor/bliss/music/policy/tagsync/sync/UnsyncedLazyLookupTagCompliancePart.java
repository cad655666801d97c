/*
 * Unsynced tag compliance whose suggestions are not stored but looked up from the
 * TagSyncPolicyContext whenever responses are produced. The superclass receives an empty
 * suggestion list. The lookup is carried through copy and through Java serialisation, where
 * writeReplace writes a proxy that readResolve turns back into a full part.
 */
package com.talvolor.bliss.music.policy.tagsync.sync;

import com.talvolor.bliss.music.conceptual.model.ComplianceAssessmentIdentification;
import com.talvolor.bliss.music.policy.PolicyDescriptor;
import com.talvolor.bliss.music.policy.Response;
import com.talvolor.bliss.music.policy.ResponseBroker;
import com.talvolor.bliss.music.policy.ResponseHolder;
import com.talvolor.bliss.music.policy.ResponseHolders;
import com.talvolor.bliss.music.policy.tagsync.IndividualTagSyncComplianceAssessmentPart.Suggestion;
import com.talvolor.bliss.music.policy.tagsync.TagSyncPolicyContext;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.util.Optionals;
import com.google.common.collect.ImmutableList;

import java.io.ObjectStreamException;
import java.util.Optional;
import java.util.function.Function;

public class UnsyncedLazyLookupTagCompliancePart extends UnsyncedTagCompliancePart<UnsyncedLazyLookupTagCompliancePart>
{
  private final LazyLookup lazyLookup;

  UnsyncedLazyLookupTagCompliancePart(ComplianceAssessmentIdentification capId,
    Tag tag, String detail, LazyLookup lazyLookup, Iterable<? extends StorageNode> sns,
    Optional<Function<String, String>> responseTitleOverride,
    Optional<Function<Suggestion, Response>> respCreator,
    PolicyDescriptor pdDescriptor)
  {
    super(capId, tag, detail, ImmutableList.of(), sns, responseTitleOverride, respCreator, pdDescriptor);
    this.lazyLookup = lazyLookup;
  }
  /**
   * Serialisation writes the proxy instead of this object, so the lookup travels alongside the
   * fields the base proxy carries.
   */
  private Object writeReplace() throws ObjectStreamException {
    return new UnsyncedLazyLookupTagCompliancePartSerialisationProxy(this);
  }

  private static final class UnsyncedLazyLookupTagCompliancePartSerialisationProxy
      extends UnsyncedTagCompliancePartSerialisationProxy
  {

    private final LazyLookup lazyLookup;
    public UnsyncedLazyLookupTagCompliancePartSerialisationProxy(UnsyncedLazyLookupTagCompliancePart unsyncedTagCompliancePart)
    {
      super(unsyncedTagCompliancePart);
      this.lazyLookup = unsyncedTagCompliancePart.lazyLookup;
    }

    /**
     * Fields that may be null after reading are rewrapped with Optional.ofNullable, so an absent
     * title override or response creator comes back as an empty Optional.
     */
    private Object readResolve() throws ObjectStreamException {
      return new UnsyncedLazyLookupTagCompliancePart(id, tag, detail, lazyLookup,
          Optionals.flatten(Optional.ofNullable(affectedNodes)),
          Optional.ofNullable(super.responseTitleOverride),
          Optional.ofNullable(respCreator),
          source.getPolicyDescriptor()
      );
    }
  }
  /**
   * The suggestions argument is ignored and the copy keeps this part's lookup, so suggestions are
   * still computed on demand.
   */
  @Override
  protected UnsyncedLazyLookupTagCompliancePart copy(ComplianceAssessmentIdentification id,
                Tag tag,
                String detail,
                Iterable<Suggestion> suggestions,
                Iterable<? extends StorageNode> iterable,
                Optional<Function<String, String>> responseTitleOverride,
                Optional<Function<Suggestion, Response>> respCreator2,
                PolicyDescriptor policyDescriptor)
  {
    return new UnsyncedLazyLookupTagCompliancePart(id, tag, detail, lazyLookup, iterable, responseTitleOverride, respCreator2, policyDescriptor);
  }
  
  @Override
  public Iterable<ResponseHolder> getResponses(ResponseBroker broker) {
    // The lookup runs only when the supplier is invoked, and each of its results is mapped through
    // the response creator; the holder gets an empty title.
    return broker.returnFromContext(TagSyncPolicyContext.class, pc ->
        ImmutableList.of(
          ResponseHolders.of("", () -> lazyLookup.apply(pc).map(this.getResponseCreator())::iterator)
        )
    );
  }
}
