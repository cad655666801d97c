/*
 * Handles POST requests that run tag policies over a JSON list of storage nodes and return the
 * resulting nodes as JSON. Each "sync" and "find-missing" parameter names a tag. Each tag becomes
 * a MusicPolicyConfiguration, the configurations are merged into one, and the merged one is parsed
 * into tag policy commands wrapped as one command. The body becomes storage nodes, which are
 * loaded into a fresh BlissRunnerPlatform, grouped into albums through its tag index and passed
 * one album at a time through that command. Errors travel as Either left strings and produce a 500
 * response, and the platform is ended after the response is written.
 */
package com.talvolor.bliss.web.debug;

import com.talvolor.bliss.baas.BlissRunnerPlatform;
import com.talvolor.bliss.client.MusicPolicyConfiguration;
import com.talvolor.bliss.model.Album;
import com.talvolor.bliss.music.conceptual.model.Albums;
import com.talvolor.bliss.music.conceptual.model.MusicModelInitialisationException;
import com.talvolor.bliss.music.conceptual.model.PlatformAlbumMapperImpl;
import com.talvolor.bliss.music.conceptual.model.Tracks;
import com.talvolor.bliss.music.policy.AggregatedComplianceAssessor;
import com.talvolor.bliss.music.policy.PolicyCommand;
import com.talvolor.bliss.music.policy.PolicyCommandAssessor;
import com.talvolor.bliss.music.policy.ToleranceAutomaticFixerPolicyCommand;
import com.talvolor.bliss.music.policy.tagsync.TagComplianceFromParts;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfiguration;
import com.talvolor.bliss.music.policy.tagsync.TagPolicyConfigurationParser;
import com.talvolor.bliss.music.policy.tagsync.model.TagComplianceAssessmentPart;
import com.talvolor.bliss.platform.activity.model.NullActivityLog;
import com.talvolor.bliss.platform.model.StorageSubsystem;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.platform.storage.model.MutablePropertyStorageNode;
import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.net.MediaType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import io.vavr.API;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Try;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class PolicyServlet extends BlissClientHttpServlet {

    static final String PARAMETER_STORAGE_NODES = "storage-nodes";
    private static final Logger LOG = Logger.getLogger(PolicyServlet.class);

    protected PolicyServlet(final ServletContext ctx) {
        super(ctx);
    }

    /**
     * The client's lookup service is taken on each request, as the client replaces it on every
     * re-initialisation.
     */
    private BlissRunnerPlatform blissRunnerPlatform() throws MusicModelInitialisationException {
        // Starts from the production settings, so only the lookup service can differ from a
        // default platform.
        BlissRunnerPlatform.Builder builder = BlissRunnerPlatform.productionBuilder();

        // Allow the lookup service to be overriden.
        builder = Optional.ofNullable(getClient())
                .map(client -> client.getContext().getLookupService())
                .map(builder::withLookupService)
                .orElse(builder);
        return builder.build();

    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {

        // The encoding must be set before getWriter is called, because a writer that has already
        // been obtained keeps its charset.
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        final Writer respWriter = resp.getWriter();

        // An absent parameter becomes an empty array, so that kind of tag simply adds no
        // configurations.
        final String[] syncParams = Optional.ofNullable(req.getParameterValues("sync"))
                .orElse(new String[0]);
        final Stream<MusicPolicyConfiguration> syncConfigs = Stream.of(syncParams)
                .map(Tag::valueOf)
                .map(tag -> TagPolicyConfiguration.of(tag)
                    .linkedReleaseSync(TagPolicyConfiguration.LinkedReleaseSync.SYNCED)
                    .toMusicPolicyConfiguration());

        final String[] findMissingParams = Optional.ofNullable(req.getParameterValues("find-missing"))
                .orElse(new String[0]);
        final Stream<MusicPolicyConfiguration> findMissingConfigs = Stream.of(findMissingParams)
                .map(Tag::valueOf)
                .map(tag -> TagPolicyConfiguration.of(tag)
                        .require(true)
                        .toMusicPolicyConfiguration());

        // Find-missing configurations come first and sync ones after them, so for a property key
        // set by both, the sync value wins. A single configuration is returned as it is, and none
        // at all gives an empty Optional and the 400 below.
        final Optional<MusicPolicyConfiguration> optMpc = Stream.concat(findMissingConfigs, syncConfigs)
                .reduce((accumulated, additional) -> Optional.ofNullable(accumulated).map(accumulatedMpc -> {
                    // Allow the properties of each configuration to override those in a previous configuration.
                    for (final Map.Entry<Object, Object> entry : additional.getProperties().entrySet()) {
                        // The result is reassigned, so each update is carried by the returned
                        // configuration.
                        accumulatedMpc =
                                accumulatedMpc.updateProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                    return accumulatedMpc;
                }).orElse(additional));

        if (!optMpc.isPresent()) {
            resp.setStatus(400);
            respWriter.write("At least one sync or find-missing field must be specified");
            return;
        }

        final MusicPolicyConfiguration mpc = optMpc.get();
        final BlissRunnerPlatform blissRunnerPlatform;
        try {
            blissRunnerPlatform = blissRunnerPlatform();
        } catch (final MusicModelInitialisationException e) {
            throw new ServletException(e);
        }
        // Every response of the tag rules runs automatically, whatever its probability.
        final PolicyCommand command = ToleranceAutomaticFixerPolicyCommand.executeAnyResponse(
                new AggregatedComplianceAssessor<>(
                        Iterables.transform(TagPolicyConfigurationParser.parse(mpc, () -> ImmutableSet.of()).values(),
                                PolicyCommandAssessor.<TagComplianceAssessmentPart>fromPolicyCommand()),
                        completed -> new TagComplianceFromParts("", completed.parts)));

        // Failures in reading the body become stack-trace strings. deserializeToSns returns its
        // own Either, which flatMap unwraps so that one left type runs through the whole chain.
        final Either<String, String> result = Try.of(() -> deserializeToSns(req)).toEither()
                .mapLeft(Throwables::getStackTraceAsString).flatMap(eitherSns -> eitherSns)
                .flatMap(sns -> Try.of(() -> {
                    // The decoded nodes replace whatever storage nodes the platform held, and any
                    // exception becomes a left string.
                    blissRunnerPlatform.resetStorageNodes(sns);
                    return sns;
                }).toEither().mapLeft(Throwables::getStackTraceAsString))
                .map(sns -> API.Tuple(sns, blissRunnerPlatform.blissPlatform()))
                .map(t2SnsSession -> t2SnsSession.apply((sns, session) -> {
                    // The nodes go into the tag index, which gives back the albums they make.
                    final StorageSubsystem storage = session.getStorageSubsystem();
                    // Loading the nodes into the tag index yields the albums they form. Nothing is
                    // passed to the second and third arguments, and the albums are read from field
                    // a.
                    final Iterable<Album> albums = new PlatformAlbumMapperImpl(storage.getTagIndex(),
                            storage.getMusicModelFromSubsystem(), storage.getStorageNotificationBus())
                            .updateAndDeleteFromTagIndex(sns, ImmutableList.of(), ImmutableList.of()).a;
                    return API.Tuple(session, albums);
                }))
                .map(t2SessionAlbums -> t2SessionAlbums.apply((session, albums) -> {

                    // The albums are mapped lazily through a stream-backed iterator, so the
                    // command runs only when serialize iterates them, and the result can be
                    // iterated only once.
                    final Iterable<Album> res = StreamSupport.stream(albums.spliterator(), false)
                            .map(album -> {
                                LOG.debug("Input album: " + album);
                                // A failure on one album prints its stack trace and returns that
                                // album unchanged, so one bad album does not fail the whole
                                // request.
                                final Album output = Try.of(() -> command.execute(album, session, NullActivityLog.INSTANCE))
                                        .map(ar -> {
                                            LOG.debug("Assessments: " + ar.getCompliance());

                                            // Returns the latest album from the assessment's
                                            // update, or the input album when no update produced
                                            // one.
                                            return ar.anyUpdate().getLatestAlbum().getOrElse(album);
                                        })
                                        .onFailure(failure -> failure.printStackTrace())
                                        .getOrElse(album);
                                LOG.debug("Output album: " + Albums.toStringDeep(output));
                                return output;
                            })::iterator;
                    return res;
                }))
                .flatMap(this::serialize);

        // Any left value produces a 500 response whose body is the error text. If writing that
        // text fails, the stack trace of the write failure is printed to the response instead.
        result.peekLeft(err -> Try.run(() -> {
                    resp.setStatus(500);
                    respWriter.write(err);
                    LOG.warn("Failed: " + err);
                }).onFailure(t -> {
                    LOG.warn("Failed to write response", t);
                    resp.setStatus(500);
                    t.printStackTrace(new PrintWriter(respWriter));
                }))
                .map(serializedAlbum -> Try.run(() -> respWriter.write(serializedAlbum)))
                .peek(unused -> {
                    resp.setContentType(MediaType.JSON_UTF_8.toString());
                    resp.setStatus(200);
                });

        // This runs after either outcome of the chain, but not when building the platform threw
        // above.
        try {
            blissRunnerPlatform.end();
        } catch (final InterruptedException e) {
            LOG.warn("Failed to close bliss runner environment", e);
        }
    }

    /**
     * Any failure while reading the body yields the left "No storage-nodes". An empty body also
     * does, because Gson returns null for it and Optional.map turns that null into empty.
     * Malformed JSON throws here and is caught by the Try in doPost.
     */
    private Either<String, List<? extends StorageNode>> deserializeToSns(final HttpServletRequest req) {
        return Try.of(() -> {
            final ServletInputStream is = req.getInputStream();
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }).toJavaOptional()
                .map(sns -> {
                    final Gson gson = createGson();
                    final Type listType = new TypeToken<List<StorageNodeDto>>() {
                    }.getType();

                    final List<StorageNodeDto> deserialised = gson.fromJson(sns, listType);
                    return deserialised;
                })
                .map(sns -> {
                    LOG.debug("sns: " + sns);
                    return sns.stream().map(snDto -> {
                        // Each node is rooted at "/", takes the DTO id as its path, and gets the
                        // fixed third argument "baas".
                        MutablePropertyStorageNode sn = new MutablePropertyStorageNode("/", snDto.id, "baas");
                        for (final Map.Entry<Tag, String> entry : snDto.properties.entrySet()) {
                            // cloneAndSetProperty returns a node, and reassigning it keeps every
                            // property already applied.
                            sn = sn.cloneAndSetProperty(entry.getKey(), entry.getValue());
                        }
                        if (snDto.duration != null) {
                            // The duration arrives as text, so "215000" becomes 215000L. A
                            // non-numeric value throws, and the Try in doPost turns that into a
                            // 500 response.
                            sn.setDuration(Long.parseLong(snDto.duration));
                        }
                        return sn;
                    }).collect(Collectors.toList());
                })
                .map(sns -> Either.<String, List<? extends StorageNode>>right(sns))
                .orElseGet(() -> Either.left("No storage-nodes"));
    }

    /**
     * Tag values in JSON are read as strings through Tag.valueOf. HTML escaping is disabled, so
     * characters such as < and & are written as they are.
     */
    private Gson createGson() {
        final Gson gson = new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(Tag.class,
                        new JsonDeserializer<Tag>() {
                            @Override
                            public Tag deserialize(final JsonElement json, final Type typeOfT,
                                    final JsonDeserializationContext context)
                                    throws JsonParseException {
                                return Tag.valueOf(json.getAsString());
                            }
                        })
                .create();
        return gson;
    }

    /**
     * Either.sequence gives a right only when every album serialized. Otherwise the albums' error
     * strings are joined with no separator. The per-album node lists are flattened into one JSON
     * array, written in album order.
     */
    private Either<String, String> serialize(final Iterable<Album> album) {
        final Gson gson = createGson();

        final Iterable<Either<String, io.vavr.collection.Seq<StorageNodeDto>>> iterable =
                StreamSupport.stream(album.spliterator(), false)
                    .map(this::serialize)::iterator;
        return Either.sequence(iterable)
                .mapLeft(msgs -> msgs.fold("", (s1, s2) -> s1 + s2))
                .map(seqSeq -> seqSeq.flatMap(seq -> seq)) // Flatten top-level Seq.
                .map(seqSnDto -> gson.toJson(seqSnDto.asJava()));
    }

    /** Convert an album to a Seq of StorageNodeDtos. */
    private Either<String, io.vavr.collection.Seq<StorageNodeDto>> serialize(final Album album) {

        final List<Either<Throwable, StorageNodeDto>> listEitherExceptionsOrSnDto = album.getTracks().stream()
                .sorted(Tracks.ORDERED_BY_POSITION)
                .map(track -> Try.of(() -> {
                    final StorageNode sn = track.getStorageNodes().iterator().next();
                    final StorageNodeDto snDto = new StorageNodeDto();
                    snDto.id = sn.getLibraryRelativePath().getPath();
                    // The node's duration is used only if it is above 0. Otherwise the track's
                    // duration is tried, so a node at 0 on a track of 180000 gives "180000". If
                    // the track lookup fails, it is logged and the duration is left out.
                    Optional.ofNullable(sn.getDuration())
                        .filter(l -> l > 0)
                        .map(Optional::of)
                        .orElseGet(() -> Try.of(() -> track.getDuration())
                            .onFailure(t -> {
                                LOG.warn("Failed to get duration for track", t);
                            }).toJavaOptional())
                        .ifPresent(duration -> snDto.duration = "" + duration);
                    // Property keys are turned back into Tags. If two keys map to the same Tag,
                    // toMap throws, and that track becomes a failure.
                    snDto.properties = sn.getProperties().entrySet().stream()
                            .collect(Collectors.toMap(entry -> Tag.valueOf(entry.getKey()), Map.Entry::getValue));
                    return snDto;
                }))
                .map(Try::toEither)
                .collect(Collectors.toList());

        final Either<Seq<Throwable>, Seq<StorageNodeDto>> eitherExceptionsOrSnDto =
                Either.sequence(listEitherExceptionsOrSnDto);

        return eitherExceptionsOrSnDto.mapLeft(seqT -> seqT.map(t -> t.getMessage()).mkString(","));
    }

    /**
     * Gson matches the field names id, duration and properties to the JSON keys. The duration is
     * kept as a string so that it can be left null when unknown.
     */
    public static final class StorageNodeDto {
        private String id;
        private String duration;
        private Map<Tag, String> properties;

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(id)
                    .addValue(duration)
                    .addValue(properties).toString();
        }

    }

}
