/*
 * Talks to the remote album cache over plain HttpURLConnection. getAlbumInfo issues a request
 * keyed by artist and album name, parses the JSON body with Gson into an AlbumDto and turns each
 * cover-art entry into its own AlbumInfo. putAlbumInfo serialises an album's name, artist and
 * cover art into JSON and sends it to the put endpoint. Neither direction throws on network or
 * HTTP errors; both log and move on, with reads yielding an empty result.
 */
package com.talvolor.bliss.music.info.cache;

import com.talvolor.apache.commons.httpclient.HttpClientConfiguration;
import com.talvolor.bliss.music.info.AlbumInfo;
import com.talvolor.bliss.music.info.Property;
import com.talvolor.bliss.music.info.common.ImmutableAlbumInfo;
import com.talvolor.bliss.music.info.common.PropertyKeys;
import com.talvolor.bliss.music.info.dto.AlbumDto;
import com.talvolor.bliss.music.info.dto.CoverArtDto;
import com.talvolor.bliss.policy.coverart.lookup.CoverArtResult;
import com.talvolor.bliss.policy.coverart.lookup.ImageInfo;
import com.talvolor.bliss.policy.coverart.lookup.common.CoverArtResultUtils;
import com.talvolor.util.Option;
import com.talvolor.util.UrlUtils;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class OnlineCacheUtil {
	private static final String CACHE_URL = "https://music-info-cache.example";
	
	private static final Logger LOG = Logger.getLogger(OnlineCacheUtil.class);

	public static Iterable<? extends AlbumInfo> getAlbumInfo(String albumName, String artistName, Property<?>[] props, HttpClientConfiguration httpConfig) {
		String query = new StringBuilder(CACHE_URL)
			.append("/get?artist=")
			.append(UrlUtils.encodeQuietly(artistName))
			.append("&name=")
			.append(UrlUtils.encodeQuietly(albumName))
			.toString();
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(query).openConnection();
			try {
				// getResponseCode is what actually sends the request; only 200 is parsed, and
				// every other code, 404 included, yields an empty list after logging.
				switch (urlConn.getResponseCode()) {
				case 200:
					return deserialiseFromJson(urlConn, props, httpConfig);
				default:
					logNonOkResponseCode(query, urlConn);
					return ImmutableList.of();
				}
			} catch (IOException e) {
				LOG.error("I/O error while getting album info from " + query, e);
				return ImmutableList.of();
			} finally {
				// Runs on every path out of the inner try, including the returns, so the
				// connection is released whether parsing succeeded or not.
				urlConn.disconnect();
			}
		} catch (IOException e) {
			// Reached when the URL is malformed or openConnection fails, since
			// MalformedURLException is an IOException; falls through to the empty result below.
			LOG.error("Failed to open connection to " + query, e);
		}
		return ImmutableList.of();
	}
	/**
	 * A 404 is logged at INFO and any other non-200 code at ERROR; getResponseCode is called again
	 * here, and HttpURLConnection answers it from the response it already read.
	 */
	private static void logNonOkResponseCode(String query, HttpURLConnection urlConn) throws IOException {
		Priority level = Level.ERROR;
		if (urlConn.getResponseCode() == 404) {
			level = Level.INFO;
		}
		LOG.log(level, "Non OK response code from " + query + " " + urlConn.getResponseCode() + " " + urlConn.getResponseMessage());
	}
	/**
	 * The stream is closed quietly even if Gson throws on malformed JSON; that exception is
	 * unchecked, not an IOException, so it passes through getAlbumInfo's catch blocks to the
	 * caller.
	 */
	private static Iterable<? extends AlbumInfo> deserialiseFromJson(HttpURLConnection urlConn, Property<?>[] props, HttpClientConfiguration httpConfig) throws IOException {
		InputStream inputStream = urlConn.getInputStream();
		try {
			// The response is decoded as UTF-8.
			String json = IOUtils.toString(inputStream, "UTF-8");
			AlbumDto albumDto = new Gson().fromJson(json, AlbumDto.class);
			return createAlbumInfoFrom(urlConn.getURL(), albumDto, props, httpConfig);
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
	}
	/**
	 * Assumes props holds a cover-art property, since findCoverArtProperty throws
	 * NoSuchElementException otherwise. The property's filter is applied to the results built from
	 * the DTOs, and an unpopulated outcome becomes an empty list.
	 */
	public static Iterable<? extends AlbumInfo> createAlbumInfoFrom(final URL url, final AlbumDto albumDto, Property<?>[] props, HttpClientConfiguration httpConfig) {
		Property<Iterable<CoverArtResult>> coverArtProp = findCoverArtProperty(props);
		List<CoverArtDto> coverArt = albumDto.getCoverArt();
		Iterable<CoverArtResult> coverArtResults = coverArtProp.filter(CoverArtResultUtils.fromDto(coverArt, httpConfig)).getOrElse(ImmutableList.<CoverArtResult>of());
		// Lists.transform returns a lazy view, so the function runs on each access and every
		// iteration builds new ImmutableAlbumInfo objects; for example, three filtered results
		// yield three AlbumInfo items, each with the request URL, that result's score, a
		// one-element cover-art list and the DTO's album name.
		return Lists.transform(ImmutableList.copyOf(coverArtResults), new Function<CoverArtResult, AlbumInfo>() {
			@Override
			public AlbumInfo apply(CoverArtResult input) {
				return new ImmutableAlbumInfo(url, input.getScore())
					.updateProperty(PropertyKeys.COVER_ART, ImmutableList.of(input))
					.updateProperty(AlbumInfo.NAME, albumDto.getName())
					.getInfo();
			}
		});
	}
	@SuppressWarnings("unchecked")
	private static Property<Iterable<CoverArtResult>> findCoverArtProperty(Property<?>[] props) {
		return (Property<Iterable<CoverArtResult>>) Iterables.find(ImmutableList.copyOf(props), IsCoverArtProperty.INSTANCE);
	}
	/**
	 * Fails fast with IllegalArgumentException before any network work if name, artist name or
	 * cover art is missing. Each cover-art entry is sent with the album's score, not its own, and
	 * width and height are narrowed to short, so a dimension of 40000 would wrap to -25536.
	 */
	public static void putAlbumInfo(final AlbumInfo album) {
		//@formatter:off
		checkAllPopulated(
			album.getProperty(AlbumInfo.NAME),
			album.getProperty(AlbumInfo.ARTIST_NAME),
			album.getProperty(PropertyKeys.COVER_ART));
		//@formatter:on
		AlbumDto albumDto = new AlbumDto(
			album.getProperty(AlbumInfo.NAME).get(),
			album.getProperty(AlbumInfo.ARTIST_NAME).get(), 
			ImmutableList.<String>of(),
			Lists.transform(ImmutableList.copyOf(album.getProperty(PropertyKeys.COVER_ART).get()), new Function<CoverArtResult, CoverArtDto>() {
				@Override
				public CoverArtDto apply(CoverArtResult input) {
					ImageInfo imageInfo = input.getImageInfo();
					return new CoverArtDto(imageInfo.getLocation().getIdentifier().toString(), imageInfo.getWidth().shortValue(), imageInfo.getHeight().shortValue(), album.getScore());
				}
			})
		);
		String json = new Gson().toJson(albumDto);
		// No request method is set, so HttpURLConnection sends a GET with the whole JSON document
		// URL-encoded into the query string.
		String putUrl = CACHE_URL + "/put?secret=SECRET_PLACEHOLDER&album=" + UrlUtils.encodeQuietly(json);
		// Logged form of the URL, without the secret
		String logUrl = CACHE_URL + "/put";
		try {
			HttpURLConnection urlConn = (HttpURLConnection) new URL(putUrl).openConnection();
			try {
				// As with reads, the request goes out on getResponseCode; non-200 codes and I/O
				// errors are logged against logUrl and never reach the caller.
				switch (urlConn.getResponseCode()) {
				case 200:
					LOG.info("Updated successfully: " + album);
					break;
				default:
					logNonOkResponseCode(logUrl, urlConn);
					break;
				}
			} catch (IOException e) {
				LOG.error("I/O error while getting album info from " + logUrl, e);
			} finally {
				urlConn.disconnect();
			}
		} catch (IOException e) {
			LOG.error("Failed to open connection to " + logUrl, e);
		}
	}
	/**
	 * Passes for an empty argument list; a null Option in the array would throw
	 * NullPointerException from populated() rather than IllegalArgumentException.
	 */
	private static void checkAllPopulated(Option<?>... options) {
		if (Iterables.any(ImmutableList.copyOf(options), new Predicate<Option<?>>() {
			@Override
			public boolean apply(Option<?> input) {
				return !input.populated();
			}
		})) {
			throw new IllegalArgumentException("One of " + Arrays.toString(options) + " is not populated");
		}
	}
}
