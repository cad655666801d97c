/*
 * Sends untagged suggestions to a remote HTTP service under a per-installation UUID that is kept
 * in a working file. Only add, delete and clear reach the service; the read methods return empty
 * results and shutdown only logs. add sends an HTTP PUT with a JSON body. The body is built by a
 * chain of static Guava Functions: suggestion to DTO, then its nodes and candidates, then each
 * candidate's file suggestions, then tag/value pairs. Every request URL has the form
 * endpoint/uuid/suggestion/encoded-title, and clear uses an empty title to address the whole
 * collection.
 */
package com.talvolor.bliss.untagged2;

import com.talvolor.bliss.online.untaggeddb.dto.FileSuggestion;
import com.talvolor.bliss.online.untaggeddb.dto.TagToValue;
import com.talvolor.bliss.online.untaggeddb.dto.UntaggedNode;
import com.talvolor.bliss.platform.WorkingFiles;
import com.talvolor.bliss.platform.storage.StorageNode;
import com.talvolor.bliss.platform.storage.Tag;
import com.talvolor.bliss.untagged.Candidate;
import com.talvolor.bliss.untagged.UntaggedFileSuggestion;
import com.talvolor.bliss.untagged.UntaggedStorageNodesParent;
import com.talvolor.bliss.untagged.UntaggedSuggestion;
import com.talvolor.bliss.untagged.UntaggedSuggestionStore;
import com.talvolor.google.gson.ScalaGson;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class OnlineUntaggedSuggestionStore implements UntaggedSuggestionStore {

    private static final Logger LOG = Logger.getLogger(OnlineUntaggedSuggestionStore.class);
    /**
     * Read from the system property once, when the class loads, so setting the property later has
     * no effect on this class.
     */
    public static final String ENDPOINT = System.getProperty("bliss.untagged.onlinesuggestionstore", "http://suggestions.example");

    private final File uuidFile;
    /**
     * Identifies this installation in the path of every request URL.
     */
    private final String uuid;
    private static final Gson gson = ScalaGson.newGsonBuilder().create();

    /**
     * Reuses the UUID in the working file if that path is a regular file; otherwise it generates
     * one and writes it there. The catch branches do not write their fallback UUID, so a later
     * start may send under a different id.
     */
    public OnlineUntaggedSuggestionStore(WorkingFiles workingFiles) {
	uuidFile = workingFiles.untaggedSuggestionsOnlineFile();
	UUID theUuid = null;
	try {
	    if (uuidFile.exists() && uuidFile.isFile()) {
		// The whole file content is parsed, so extra text such as a trailing newline makes
		// fromString throw, and the catch below handles it.
		theUuid = UUID.fromString(FileUtils.readFileToString(uuidFile));
	    } else {
		theUuid = UUID.randomUUID();
		FileUtils.writeStringToFile(uuidFile, theUuid.toString());
	    }
	} catch (IllegalArgumentException e) {
	    LOG.warn("UUID file did not hold a valid UUID. Will use newly generated UUID instead", e);
	    theUuid = UUID.randomUUID();
	} catch (IOException e) {
	    LOG.warn("Failed to save or read UUID. Will use newly generated UUID instead", e);
	    theUuid = UUID.randomUUID();
	}
	uuid = theUuid.toString();
    }

    /**
     * Always empty: nothing is read back from the service, and the same holds for both get
     * overloads.
     */
    @Override
    public Iterable<UntaggedSuggestion> all() throws IOException {
	LOG.info("Received all, will not send to online");
	return ImmutableList.of();
    }

    /**
     * PUTs the suggestion's JSON to the URL of its title, so a later delete with the same title
     * addresses the same record.
     */
    @Override
    public void add(UntaggedSuggestion suggestion) throws IOException {
	HttpURLConnection conn = createConnection(suggestion);
	OutputStreamWriter dos = null; 
	try {
	    // setDoOutput and setRequestMethod must come before getOutputStream, which opens the
	    // connection.
	    conn.setDoOutput( true );
	    conn.setRequestMethod( "PUT" ); 
	    conn.setUseCaches( false );
	    conn.setRequestProperty( "Content-Type", "application/json");
	    // The writer encodes the JSON with the platform default charset.
	    dos = new OutputStreamWriter(conn.getOutputStream());
	    String json = gson.toJson(createUntaggedDto(suggestion));
	    dos.write(json);
	    dos.flush();
	    LOG.debug("JSON to send to untagged DB: " + json);
	    // Reading the response makes sure the request completes, and HttpURLConnection throws an
	    // IOException here for error statuses of 400 and above; the body is discarded.
	    InputStream is = conn.getInputStream();
	    is.close();
	} finally {
	    if (dos != null) {
		dos.close();
	    }
	}

    }

    /**
     * The title is URL-encoded as UTF-8 so it stays one path segment. For example, "My Album/2"
     * becomes "My+Album%2F2".
     */
    private HttpURLConnection createConnection(UntaggedSuggestion suggestion) throws IOException, MalformedURLException, UnsupportedEncodingException {
	return (HttpURLConnection) createUrl(URLEncoder.encode(suggestion.getTitle(), "UTF-8")).openConnection();
    }

    /**
     * With an empty path, as clear passes, the URL ends in "/suggestion/" and addresses every
     * suggestion under this UUID.
     */
    private URL createUrl(String path) throws MalformedURLException, UnsupportedEncodingException {
	return new URL(ENDPOINT + "/" + uuid + "/" +"suggestion/" + path);
    }

    @Override
    public void shutdown() {
	LOG.info("Received shutdown, will not send to online");
    }

    @Override
    public void delete(UntaggedSuggestion suggestion) throws IOException {
	HttpURLConnection conn = createConnection(suggestion);
	sendDelete(conn);
    }

    /**
     * The method must be set before connect. Reading the input stream then surfaces error statuses
     * as IOException.
     */
    private void sendDelete(HttpURLConnection conn) throws ProtocolException, IOException {
	conn.setRequestMethod("DELETE");
	conn.setUseCaches(false);
	conn.connect();
	InputStream is = conn.getInputStream();
	is.close();
    }

    @Override
    public Iterable<UntaggedSuggestion> get(int startIndex, int endIndex) throws IOException {
	LOG.info("Received get, will not send to online");
	return ImmutableList.of();
    }

    /**
     * Returns 0 to match the empty results of the read methods.
     */
    @Override
    public int totalSize() {
	LOG.info("Received totalSize, will not send to online");
	return 0;
    }

    @Override
    public Iterable<UntaggedSuggestion> get(String parentPath) throws IOException {
	LOG.info("Received get(path), will not send to online");
	return ImmutableList.of();
    }

    /**
     * Sends a DELETE to the collection URL. MalformedURLException, UnsupportedEncodingException
     * and ProtocolException all subclass IOException, so they must be caught before the generic
     * IOException branch. Encoding and protocol failures are rethrown unchecked, while a malformed
     * URL or another I/O failure is only logged.
     */
    @Override
    public void clear() {
	try {
	    HttpURLConnection conn = (HttpURLConnection) createUrl("").openConnection();
	    sendDelete(conn);
	} catch (MalformedURLException e) {
	    LOG.error("URL was malformed, can't clear UntaggedSuggestions online", e);
	} catch (UnsupportedEncodingException e) {
	    throw Throwables.propagate(e);
	} catch (ProtocolException e) {
	    throw Throwables.propagate(e);
	} catch (IOException e) {
	    LOG.error("Failed to send clear for UntaggedSuggestions online", e);
	}
    }

    private com.talvolor.bliss.online.untaggeddb.dto.UntaggedSuggestion createUntaggedDto(UntaggedSuggestion suggestion) {
	return UNTAGGED_SUGGESTION_MODEL_TO_DTO.apply(suggestion);
    }

    /**
     * The parent comes from UntaggedStorageNodesParent over the suggestion's nodes. The node and
     * candidate lists are passed as lazy Iterables.transform views, so the converters run only
     * when those views are iterated. The converter fields declared below are already initialised
     * by then, because apply cannot run before class initialisation has finished.
     */
    private static final Function<UntaggedSuggestion, com.talvolor.bliss.online.untaggeddb.dto.UntaggedSuggestion> UNTAGGED_SUGGESTION_MODEL_TO_DTO = new Function<UntaggedSuggestion, com.talvolor.bliss.online.untaggeddb.dto.UntaggedSuggestion>() {
	@Override
	public com.talvolor.bliss.online.untaggeddb.dto.UntaggedSuggestion apply(UntaggedSuggestion suggestion) {
	    return com.talvolor.bliss.online.untaggeddb.dto.UntaggedSuggestion.forJavaIterables(UntaggedStorageNodesParent.create(suggestion.getUntaggedNodes()).parent, suggestion.getTitle(),
		    Iterables.transform(suggestion.getUntaggedNodes(), UNTAGGED_NODE_MODEL_TO_DTO),
		    Iterables.transform(suggestion.getCandidates(), UNTAGGED_NODE_CANDIDATE_TO_DTO));
	}
    };
    /**
     * Each node is sent only as its identifier string.
     */
    private static final Function<StorageNode, UntaggedNode> UNTAGGED_NODE_MODEL_TO_DTO = new Function<StorageNode, UntaggedNode>() {
	@Override
	public UntaggedNode apply(StorageNode node) {
	    return new UntaggedNode(node.getIdentifer().toString());
	}
    };
    /**
     * Source and location are sent as their toString forms, and each candidate's file suggestions
     * are converted in turn.
     */
    private static final Function<Candidate, com.talvolor.bliss.online.untaggeddb.dto.Candidate> UNTAGGED_NODE_CANDIDATE_TO_DTO = new Function<Candidate, com.talvolor.bliss.online.untaggeddb.dto.Candidate>() {
	@Override
	public com.talvolor.bliss.online.untaggeddb.dto.Candidate apply(Candidate candidate) {
	    return com.talvolor.bliss.online.untaggeddb.dto.Candidate.forJavaIterables(candidate.getTitle(), candidate.getSource().toString(), candidate.getLocation().toString(),
		    Iterables.transform(candidate.getFileTagSuggestions(), UNTAGGED_FILE_SUGGESTION_MODEL_TO_DTO));
	}
    };

    /**
     * Sends the file's identifier with one TagToValue for each entry of its suggested-tag map.
     */
    private static final Function<UntaggedFileSuggestion, FileSuggestion> UNTAGGED_FILE_SUGGESTION_MODEL_TO_DTO = new Function<UntaggedFileSuggestion, FileSuggestion>(){
	@Override
	public FileSuggestion apply(final UntaggedFileSuggestion sugg) {
	    return FileSuggestion.fromJavaIterable(sugg.getFile().getIdentifer().toString(), Iterables.transform(sugg.getSuggestedTags().entrySet(), SUGGESTED_TAG_ENTY_TO_DTO));
	}
    };

    /**
     * The tag is rendered with toString; the value is passed through unchanged.
     */
    private static final Function<Map.Entry<Tag, String>, TagToValue> SUGGESTED_TAG_ENTY_TO_DTO = new Function<Map.Entry<Tag, String>, TagToValue>() {
	@Override
	public TagToValue apply(Map.Entry<Tag, String> sugg) {
	    return new TagToValue(sugg.getKey().toString(), sugg.getValue());
	}
    };

}
