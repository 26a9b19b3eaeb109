/*
 * Serves static content over HTTP: an abstract responder whose subclasses decide in tryServe
 * whether a request is answered, while the shared methods stream a resource with a 200 status,
 * answer 304 for recent dates, redirect with 302, or fall back to a 404 page. serveFile and
 * handleIfModified open a stream and pass it to sendStream, which writes headers and body and
 * calls serveErrorPage when there is nothing to send. Configuration (flags and the default,
 * alternative and not-found files) is read once in the static initializer and shared by all
 * instances. Every literal text goes through decode, which rebuilds it from a table filled before
 * any setting is read.
 */
package com.soldanor.http.fileresponse;

import com.soldanor.query.CacheCheck;
import com.soldanor.query.Constants;
import com.soldanor.query.HeaderFactory;
import com.soldanor.query.ProtocolException;
import com.soldanor.query.items.HttpResponse;
import com.soldanor.query.items.ItemSubscription;
import com.soldanor.query.items.ResponseHeaders;
import com.soldanor.init.Config;
import com.soldanor.init.LogLevel;
import com.soldanor.io.Server;
import com.soldanor.io.Server.ServerInfo;
import com.soldanor.registry.SharedService;
import com.soldanor.io.request.Context;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.init.ServerException;
import com.soldanor.values.Snapshot;
import com.soldanor.connection.Logger;
import com.soldanor.connection.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public abstract class FileResponder {

	/**
	 * Shared settings instance taken from SharedService at class load; isWatchEnabled reads its
	 * watchEnabled flag.
	 */
	public static final LogSettings registry;

	/**
	 * Read from Config with a default of false; isHeaderCaching returns it unchanged.
	 */
	private static final boolean inlineEnabled;
	/**
	 * Each file setting defaults to null when not configured, and the serve methods treat null as
	 * the file being absent.
	 */
	private static final File defaultFile;
	private static final boolean cacheEnabled;
	private static final File altFile;
	private static final File notFoundFile;
	private static String errorPage;
	private static final LoggerFactory loggerFactory;

	/**
	 * Filled once by the static initializer and indexed by decode; decodedStrings caches the
	 * results under the same index.
	 */
	private static final String[] encodedStrings;
	private static final String[] decodedStrings;

	static {
		// builds the table of encoded strings read by decode(int, int)
		String[] table = new String[42];
		// Table construction must run before the Config and Logger lookups below, because their
		// keys are produced by decode, which reads encodedStrings.
		int count = 0;
		String blob = "";
		int blobLength = blob.length();
		int pieceLength = 15;
		int position = -1;
		int key = 75;
		boolean lastBlob = false;
		// Each pass takes one piece of pieceLength characters, starting just after a length
		// character, transforms it and stores it as the next table entry; after the first blob is
		// used up, a second blob with its own key and piece length is processed once, and the loop
		// ends.
		while (blobLength > 0) {
			position++;
			char[] chars = blob.substring(position, position + pieceLength).toCharArray();
			int index = 0;
			do {
				int mask;
				// The mask repeats every seven characters, so character 0 and character 7 of a
				// piece are combined with the same value.
				switch (index % 7) {
					case 0:
						mask = 37;
						break;
					case 1:
						mask = 120;
						break;
					case 2:
						mask = 14;
						break;
					case 3:
						mask = 39;
						break;
					case 4:
						mask = 88;
						break;
					case 5:
						mask = 124;
						break;
					default:
						mask = 16;
						break;
				}
				// XOR with (key ^ mask) is its own inverse, so each character is changed in place
				// without a lookup table.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			table[count++] = new String(chars).intern();
			position += pieceLength;
			// The character after a piece gives the length of the next piece; when none is left
			// the code either switches to the second blob or stops.
			if (position < blobLength) {
				pieceLength = blob.charAt(position);
			} else if (!lastBlob) {
				blob = "";
				blobLength = blob.length();
				pieceLength = 8;
				position = -1;
				key = 4;
				lastBlob = true;
			} else {
				break;
			}
		}
		encodedStrings = table;
		decodedStrings = new String[42];
		java.util.Arrays.fill(decodedStrings, "");

		// These lookups need encodedStrings and decodedStrings to be assigned already, which the
		// lines above ensure.
		inlineEnabled = Config.getBoolean(decode(-2648, 15287), "", false);
		defaultFile = Config.getFile(decode(-2634, 15254), null);
		cacheEnabled = Config.getBoolean(decode(-2647, -29660), "", false);
		altFile = Config.getFile(decode(-2655, 31751), null);
		notFoundFile = Config.getFile(decode(-2633, 22655), null);
		loggerFactory = Logger.getFactory(decode(-2642, 17962));
		
		registry = SharedService.getInstance(LogSettings.class);
	}

	/**
	 * Made per instance from the shared factory, so log entries carry the request context passed
	 * to the constructor.
	 */
	protected final Logger logger;

	public static boolean isWatchEnabled(Context ctx) {
		return registry.watchEnabled;
	}

	public static boolean isStreamable(Context ctx) {
		return Validator.isStreamable(ctx);
	}

	public static boolean isHeaderCaching(Context ctx) {
		return inlineEnabled;
	}

	public static boolean isOverridden(Context ctx) {
		return cacheEnabled;
	}

	/**
	 * Implemented by subclasses; a true result tells handle that the response is complete and may
	 * be finished.
	 */
	public abstract boolean tryServe() throws ServerException, ProtocolException, FileServeException;

	public FileResponder(Context info) {
		this.logger = loggerFactory.getLogger(info);
	}

	/**
	 * Prepares the response and completes it when {@link #tryServe()}
	 * reports success.
	 */
	public void handle(HttpResponse response) throws ServerException, ProtocolException, FileServeException {

		// Preparation happens before tryServe so that anything the subclass writes goes into a
		// prepared response.
		response.prepare(4);
		if (tryServe()) {
			response.finish();
		}

	}

	/**
	 * Answers 304 when the date of the request lies within one second of the
	 * reference date; otherwise serves the resource.
	 */
	public boolean handleIfModified(Snapshot file, RequestInfo req, ItemSubscription subscription,
			HttpResponse response, Snapshot stId, long stSn) {

		// A null date skips the 304 check entirely and the resource is always served.
		Date reqLastMod = subscription.getDate();
		if (reqLastMod != null) {
			// do not evaluate dates if more than 1 second has passed
			long timePassed = Constants.LAST_MODIFIED.getTime() - reqLastMod.getTime();
			// The difference is reference minus request date, so a request date later than the
			// reference gives a negative value and also qualifies; for example reference 10000 ms
			// and request 9500 ms give 500 and a 304, while request 8000 ms gives 2000 and the
			// data is served.
			if (timePassed <= 1000) {
				response.getHeaders()
						.setStatus(subscription.getName(), 304, decode(-2639, -27377));
				return true;
			}
		}

		// serve data
		try (InputStream data = ResourceLoader.open(file, logger)) {

			// A null stream from ResourceLoader.open is not rejected here; sendStream then answers
			// with the error page and returns false.
			boolean serveData = sendStream(data, file, req, subscription, response, stId, stSn);
			return serveData;

		} catch (IOException ioe) {

			// A failure while closing or reading is logged and reported as true, so the caller
			// treats the request as handled.
			logger.error(decode(-2629, -32446), ioe);
			return true;
		}
	}

	/**
	 * Serves the local file that corresponds to the given resource, or
	 * redirects to the location reported when the resource cannot be
	 * mapped to a file.
	 */
	public boolean serveFile(Snapshot data2Serve, RequestInfo req, ItemSubscription subscription,
			HttpResponse response, long stSn) throws ProtocolException {

		// Logging comes first so that every request is recorded, whichever branch below answers
		// it.
		logRequest(subscription);

		// serve data
		File toServe = null;
		InputStream data = null;

		try {

			// A null result means no local file; data stays null and sendStream later sends the
			// error page.
			toServe = ResourceLoader.resolveFile(data2Serve, logger);
			if (toServe != null) {
				try {
					// A file that resolves but cannot be opened is logged and treated the same as
					// a missing file.
					data = new FileInputStream(toServe);
				} catch (FileNotFoundException fne) {
					logger.error(decode(-2635, -29809), fne);
					data = null;
				}
			}

		} catch (FileException fe) {
			// redirect to the location given by the exception
			ResponseHeaders resHeader = response.getHeaders();
			// Only a FileException leads to a redirect; the method returns before any body is
			// written.
			resHeader.setStatus(subscription.getName(), 302,
					decode(-2630, 27234));
			String loc = fe.getLocation();
			if (!loc.startsWith("")) {
				loc = "" + loc;
			}

			// The location taken from the exception becomes a response header.
			resHeader.setHeader(decode(-2643, -7954), loc);

			return true;
		}

		// Java try-with-resources accepts a null resource and simply skips closing it, so the
		// missing-file case reaches sendStream with data null.
		try (InputStream dataInput = data) {

			boolean serveData = sendStream(dataInput, data2Serve, req, subscription, response,
					data2Serve, stSn);
			return serveData;

		} catch (IOException ioe) {

			logger.error(decode(-2652, 30661), ioe);
			return true;
		}
	}

	/**
	 * Writes the given stream with a 200 status, or the error page when there
	 * is nothing to send.
	 * 
	 * @param data
	 *            the content to be served
	 * @param associatedFile
	 *            the resource corresponding to the stream; it gives the
	 *            content type
	 * @param polledFile
	 *            a further resource, only logged when nothing is sent
	 * @param stSn
	 *            when not negative, sent in place of the Last-Modified date
	 * @return true if the stream was sent, false if the error page was sent
	 */
	protected boolean sendStream(InputStream data, Snapshot associatedFile,
			RequestInfo req, ItemSubscription subscription,
			HttpResponse response, Snapshot polledFile, long stSn) {

		// When data is null every header step is skipped and control goes straight to the error
		// branch.
		if (data != null) {

			ResponseHeaders resHeader = response.getHeaders();
			resHeader.setStatus(subscription.getName(), 200,
					decode(-2637, 18097));

			// The content type comes from associatedFile, not from the stream, so the two must
			// describe the same resource.
			String cType = ResourceLoader.getContentType(associatedFile);
			try {

				resHeader.setContentType(cType);
				// A non-negative stSn replaces the date header; callers pass a negative value to
				// get the date based on Constants.LAST_MODIFIED.
				if (stSn >= 0) {
					resHeader.setSequenceNumber(stSn);
				} else {
					resHeader.setDateHeader(decode(-2627, 26431), Constants.LAST_MODIFIED);
				}

				// The body length is taken from available() before copying, so it equals the bytes
				// the stream reports as readable at that moment.
				response.setContentLength(data.available());
				ResourceLoader.copy(data, response.getOutputStream());

				// Cache headers are attempted only after the body is copied; sendCacheHeaderTo
				// returns without writing when the headers are no longer writable.
				if ((CacheCheck.isCacheable(subscription, req.getDetails(), response, logger))) {
					int maxAge = HeaderFactory.computeMaxAge(subscription, req.getDetails(), response, logger);
					sendCacheHeaderTo(subscription, response, maxAge, logger);
				}

			} catch (IOException ioe) {
				// On a write failure the response is reset and data set to null, so the code below
				// replaces the partial answer with the error page.
				logger.error(decode(-2626, -26836), ioe);
				response.reset();
				data = null;
			}

		}

		// Reached both when no stream was given and when sending failed above.
		if (data == null) {

			if (polledFile != null) {
				logger.info(decode(-2644, 19258) + associatedFile.abbreviate(200));
				logger.info(decode(-2632, 15451) + polledFile.abbreviate(200));
			} else {
				logger.info(decode(-2654, -28265) + associatedFile.abbreviate(200));
			}

			// The lambda defers describe() until the logger actually emits the message, and the
			// guard skips it when debug is off.
			if (logger.isDebugEnabled()) {
				logger.log(LogLevel.DEBUG, decode(-2631, -5830), () -> subscription.getConnection().describe());
			}
			// answer with the error page
			serveErrorPage(subscription, response, logger);
			// false tells callers that the error page was sent in place of the content.
			return false;
		}

		return true;

	}

	public void serveDefaultFile(ItemSubscription subscription, HttpResponse response)
			throws ServerException {

		logRequest(subscription);

		// Without a configured default file the request fails with a ServerException rather than
		// an error page.
		if (defaultFile != null) {
			String path = defaultFile.getAbsolutePath();
			serveFileAt(path, subscription, response, false);
		} else {
			throw new ServerException(decode(-2636, -26233), false);
		}

		// The content type is set after the body has been streamed by serveFileAt.
		response.setContentType(decode(-2684, 18886), StandardCharsets.ISO_8859_1);
	}

	public void serveAltFile(ItemSubscription subscription, HttpResponse response)
			throws ServerException {

		logRequest(subscription);

		if (altFile != null) {
			String path = altFile.getAbsolutePath();
			serveFileAt(path, subscription, response, false);
		} else {
			throw new ServerException(decode(-2681, 23114), false);
		}

		response.setContentType(decode(-2686, -29108), StandardCharsets.ISO_8859_1);
	}

	public static void serveFileAt(String path, ItemSubscription subscription,
			HttpResponse response, boolean isAlt) throws ServerException {
		streamFile(path, subscription, response, isAlt, false);
	}

	public static void streamFile(String path, ItemSubscription subscription,
			HttpResponse response, boolean isAlt, boolean is404) throws ServerException {
		// With isAlt the path is resolved by ResourceLoader.openResource, which may return null;
		// otherwise the path names a file on disk, and a missing file raises
		// FileNotFoundException, caught below as an IOException.
		try (InputStream stream = (isAlt ? ResourceLoader.openResource(path) : new FileInputStream(new File(
				path)))) {

			// Only the openResource branch can produce null, since a FileInputStream constructor
			// either returns a stream or throws.
			if (stream == null) {
				assert isAlt;
				throw new ServerException(path
						+ decode(-2653, 3231), false);
			}

			ResponseHeaders resHeader = response.getHeaders();

			// A 404 answer sends no date header; a 200 answer adds one from
			// Constants.LAST_MODIFIED.
			if (is404) {
				resHeader.setStatus(subscription.getName(), 404, decode(-2677, 17006));
			} else {
				resHeader.setStatus(subscription.getName(), 200, decode(-2687, -27020));
				resHeader.setDateHeader(decode(-2651, -31154), Constants.LAST_MODIFIED);
			}

			// The length is set from available() before the copy, as in sendStream.
			response.setContentLength(stream.available());
			ResourceLoader.copy(stream, response.getOutputStream());

		} catch (IOException ioe) {
			// Every IOException, including a missing file, is wrapped into a ServerException
			// carrying the exception text.
			throw new ServerException(decode(-2683, -8449) + ioe
					.toString(), false);
		}

	}

	public void sendCacheHeader(ItemSubscription subscription, HttpResponse response,
			int maxAge) {
		sendCacheHeaderTo(subscription, response, maxAge, logger);
	}

	public static void sendCacheHeaderTo(ItemSubscription subscription,
			HttpResponse response, int maxAge, Logger logger) {
		try {
			// Returns silently when the headers can no longer be changed or the subscription check
			// fails, so calling it late is harmless.
			if (!response.getHeaders().isWritable() || !subscription.isPositiveInteger()) {
				return;
			}

			// The trace line is written only when writeCacheHeader reports that the header was
			// sent.
			boolean headSent = response.writeCacheHeader(maxAge);
			if (headSent) {
				logger.trace(decode(-2649, 19456));
			}
		} catch (IOException ioe) {
			// An IOException is logged and not rethrown, so a failed cache header never fails the
			// request.
			logger.error(decode(-2641, -12788), ioe);
			logger.warn(decode(-2682, -12817));
		}
	}

	public void logRequest(ItemSubscription subscription) {
		logRequestTo(subscription, logger);
	}

	public static void logRequestTo(ItemSubscription subscription, Logger logger) {
		// The whole message is built only when info logging is on, avoiding the string work
		// otherwise.
		if (logger.isInfoEnabled()) {
			Snapshot logMsg = Snapshot.of(decode(-2678, -8973))
					.append(subscription.getSession())
					.appendText(decode(-2688, 5812)).appendText(subscription.getTarget().abbreviate(1000));
			
			Snapshot params = subscription.getConnection().getParameters();
			// Parameters and cookies are appended only when present and non-empty, so a plain
			// request logs just session and target.
			if (params != null && params.length() > 0) {
				logMsg = logMsg.appendText("").append(params);
			}
			
			Snapshot reqCookies = subscription.getConnection().getCookies();
			if (reqCookies != null && reqCookies.length() > 0) {
				logMsg = logMsg.appendText(decode(-2656, 21467)).append(reqCookies);
			}
			logger.info(logMsg.build());
		}
	}

	public static void serveErrorPage(ItemSubscription subscription,
			HttpResponse response, Logger logger) {

		// A configured not-found file is tried first; the built-in page below is used when it is
		// absent or streaming it fails.
		if (notFoundFile != null) {

			// route to a 404 not found file if present
			try {

				streamFile(notFoundFile.getAbsolutePath(), subscription, response, false, true);
				response.setContentType(decode(-2628, 28406), StandardCharsets.ISO_8859_1);
				return;

			} catch (Exception e) {

				logger.warn(decode(-2685, 7188) + e.getMessage() + "");
				// Any exception resets the response so that the built-in page starts from a clean
				// state.
				response.reset();
			}
		}

		// set default message
		ResponseHeaders resHeader = response.getHeaders();
		resHeader.setStatus(subscription.getName(), 404, decode(-2650, -9970));
		response.setContentType(decode(-2646, 10885), StandardCharsets.UTF_8);

		// The page is built once and kept in the static errorPage field, so later calls reuse it
		// and changes to the server settings after the first call do not alter it.
		if (errorPage == null) {
			String serverToken;
			// The server token is either name and version joined by a space or the default server
			// description, depending on the header setting.
			if (ResponseHeaders.SERVER_SETTING.equalsIgnoreCase(decode(-2625, -17917))) {
				String serverName = ServerInfo.name().asString();
				String serverVersion = ServerInfo.version().asString();
				serverToken = serverName + " " + serverVersion;
			} else {
				serverToken = ServerInfo.of(Server.DEFAULT).asString();
			}

			StringBuilder m = new StringBuilder();
			m.append(decode(-2645, 13323));
			m.append(StandardCharsets.UTF_8.name());
			m.append(decode(-2640, 17808));
			m.append(serverToken);
			m.append(decode(-2638, 28788));
			// Pads with spaces up to 532 characters in total; for example a 100-character page
			// gets 512 - 100 + 20 = 432 spaces, while a page already longer than 532 gets none.
			for (int i = 512 - m.length() + 20; i > 0; i--)
				m.append(' ');

			errorPage = m.toString();
		}

		// set string in response
		response.setContentLength(errorPage.length());
		response.getWriter().write(errorPage);
	}

	// reads an entry of the string table, decoding it on first use
	private static String decode(int id, int seed) {
		// The id is XORed with a fixed value and cut to 16 bits to give the table index, so each
		// id names exactly one slot.
		int slot = (id ^ 0xfffff5a2) & 0xffff;
		// Entries are decoded on demand and the result is kept, so later calls with the same slot
		// return the stored string.
		if (decodedStrings[slot] == null) {
			char[] chars = encodedStrings[slot].toCharArray();
			int base;
			// The low byte of the first character selects a base value from a fixed table; every
			// byte value 0 to 255 has an entry, with 255 taken by the default branch.
			switch (chars[0] & 0xff) {
				case 0: base = 8; break;
				case 1: base = 187; break;
				case 2: base = 162; break;
				case 3: base = 90; break;
				case 4: base = 168; break;
				case 5: base = 69; break;
				case 6: base = 9; break;
				case 7: base = 151; break;
				case 8: base = 45; break;
				case 9: base = 17; break;
				case 10: base = 51; break;
				case 11: base = 249; break;
				case 12: base = 195; break;
				case 13: base = 228; break;
				case 14: base = 33; break;
				case 15: base = 4; break;
				case 16: base = 210; break;
				case 17: base = 177; break;
				case 18: base = 176; break;
				case 19: base = 137; break;
				case 20: base = 64; break;
				case 21: base = 6; break;
				case 22: base = 147; break;
				case 23: base = 225; break;
				case 24: base = 43; break;
				case 25: base = 186; break;
				case 26: base = 22; break;
				case 27: base = 233; break;
				case 28: base = 203; break;
				case 29: base = 96; break;
				case 30: base = 112; break;
				case 31: base = 211; break;
				case 32: base = 100; break;
				case 33: base = 235; break;
				case 34: base = 171; break;
				case 35: base = 2; break;
				case 36: base = 163; break;
				case 37: base = 234; break;
				case 38: base = 18; break;
				case 39: base = 231; break;
				case 40: base = 127; break;
				case 41: base = 108; break;
				case 42: base = 39; break;
				case 43: base = 88; break;
				case 44: base = 216; break;
				case 45: base = 204; break;
				case 46: base = 80; break;
				case 47: base = 79; break;
				case 48: base = 124; break;
				case 49: base = 198; break;
				case 50: base = 150; break;
				case 51: base = 226; break;
				case 52: base = 237; break;
				case 53: base = 221; break;
				case 54: base = 1; break;
				case 55: base = 55; break;
				case 56: base = 166; break;
				case 57: base = 164; break;
				case 58: base = 169; break;
				case 59: base = 52; break;
				case 60: base = 143; break;
				case 61: base = 199; break;
				case 62: base = 93; break;
				case 63: base = 104; break;
				case 64: base = 194; break;
				case 65: base = 29; break;
				case 66: base = 253; break;
				case 67: base = 181; break;
				case 68: base = 197; break;
				case 69: base = 202; break;
				case 70: base = 92; break;
				case 71: base = 75; break;
				case 72: base = 174; break;
				case 73: base = 73; break;
				case 74: base = 201; break;
				case 75: base = 139; break;
				case 76: base = 222; break;
				case 77: base = 126; break;
				case 78: base = 49; break;
				case 79: base = 50; break;
				case 80: base = 252; break;
				case 81: base = 76; break;
				case 82: base = 14; break;
				case 83: base = 161; break;
				case 84: base = 68; break;
				case 85: base = 20; break;
				case 86: base = 36; break;
				case 87: base = 130; break;
				case 88: base = 42; break;
				case 89: base = 217; break;
				case 90: base = 66; break;
				case 91: base = 86; break;
				case 92: base = 206; break;
				case 93: base = 114; break;
				case 94: base = 47; break;
				case 95: base = 31; break;
				case 96: base = 58; break;
				case 97: base = 72; break;
				case 98: base = 15; break;
				case 99: base = 175; break;
				case 100: base = 38; break;
				case 101: base = 246; break;
				case 102: base = 208; break;
				case 103: base = 153; break;
				case 104: base = 213; break;
				case 105: base = 27; break;
				case 106: base = 81; break;
				case 107: base = 119; break;
				case 108: base = 251; break;
				case 109: base = 89; break;
				case 110: base = 102; break;
				case 111: base = 37; break;
				case 112: base = 242; break;
				case 113: base = 255; break;
				case 114: base = 223; break;
				case 115: base = 120; break;
				case 116: base = 53; break;
				case 117: base = 189; break;
				case 118: base = 215; break;
				case 119: base = 84; break;
				case 120: base = 32; break;
				case 121: base = 219; break;
				case 122: base = 133; break;
				case 123: base = 5; break;
				case 124: base = 3; break;
				case 125: base = 41; break;
				case 126: base = 254; break;
				case 127: base = 188; break;
				case 128: base = 117; break;
				case 129: base = 63; break;
				case 130: base = 121; break;
				case 131: base = 99; break;
				case 132: base = 118; break;
				case 133: base = 131; break;
				case 134: base = 136; break;
				case 135: base = 156; break;
				case 136: base = 245; break;
				case 137: base = 83; break;
				case 138: base = 30; break;
				case 139: base = 24; break;
				case 140: base = 35; break;
				case 141: base = 87; break;
				case 142: base = 101; break;
				case 143: base = 134; break;
				case 144: base = 165; break;
				case 145: base = 178; break;
				case 146: base = 142; break;
				case 147: base = 141; break;
				case 148: base = 179; break;
				case 149: base = 200; break;
				case 150: base = 248; break;
				case 151: base = 10; break;
				case 152: base = 224; break;
				case 153: base = 140; break;
				case 154: base = 44; break;
				case 155: base = 125; break;
				case 156: base = 21; break;
				case 157: base = 109; break;
				case 158: base = 149; break;
				case 159: base = 190; break;
				case 160: base = 122; break;
				case 161: base = 129; break;
				case 162: base = 25; break;
				case 163: base = 214; break;
				case 164: base = 98; break;
				case 165: base = 128; break;
				case 166: base = 94; break;
				case 167: base = 240; break;
				case 168: base = 34; break;
				case 169: base = 82; break;
				case 170: base = 7; break;
				case 171: base = 155; break;
				case 172: base = 62; break;
				case 173: base = 110; break;
				case 174: base = 59; break;
				case 175: base = 26; break;
				case 176: base = 132; break;
				case 177: base = 135; break;
				case 178: base = 103; break;
				case 179: base = 148; break;
				case 180: base = 154; break;
				case 181: base = 184; break;
				case 182: base = 182; break;
				case 183: base = 227; break;
				case 184: base = 56; break;
				case 185: base = 239; break;
				case 186: base = 107; break;
				case 187: base = 185; break;
				case 188: base = 46; break;
				case 189: base = 123; break;
				case 190: base = 70; break;
				case 191: base = 71; break;
				case 192: base = 19; break;
				case 193: base = 193; break;
				case 194: base = 60; break;
				case 195: base = 229; break;
				case 196: base = 183; break;
				case 197: base = 232; break;
				case 198: base = 167; break;
				case 199: base = 85; break;
				case 200: base = 48; break;
				case 201: base = 116; break;
				case 202: base = 236; break;
				case 203: base = 113; break;
				case 204: base = 220; break;
				case 205: base = 54; break;
				case 206: base = 192; break;
				case 207: base = 157; break;
				case 208: base = 205; break;
				case 209: base = 97; break;
				case 210: base = 243; break;
				case 211: base = 77; break;
				case 212: base = 159; break;
				case 213: base = 218; break;
				case 214: base = 65; break;
				case 215: base = 170; break;
				case 216: base = 57; break;
				case 217: base = 207; break;
				case 218: base = 230; break;
				case 219: base = 16; break;
				case 220: base = 146; break;
				case 221: base = 61; break;
				case 222: base = 78; break;
				case 223: base = 238; break;
				case 224: base = 247; break;
				case 225: base = 138; break;
				case 226: base = 241; break;
				case 227: base = 95; break;
				case 228: base = 91; break;
				case 229: base = 212; break;
				case 230: base = 172; break;
				case 231: base = 173; break;
				case 232: base = 144; break;
				case 233: base = 67; break;
				case 234: base = 158; break;
				case 235: base = 0; break;
				case 236: base = 180; break;
				case 237: base = 145; break;
				case 238: base = 106; break;
				case 239: base = 250; break;
				case 240: base = 244; break;
				case 241: base = 28; break;
				case 242: base = 209; break;
				case 243: base = 191; break;
				case 244: base = 40; break;
				case 245: base = 152; break;
				case 246: base = 74; break;
				case 247: base = 160; break;
				case 248: base = 11; break;
				case 249: base = 23; break;
				case 250: base = 105; break;
				case 251: base = 115; break;
				case 252: base = 12; break;
				case 253: base = 196; break;
				case 254: base = 13; break;
				default: base = 111; break;
			}
			// The low byte of seed minus base, wrapped into 0 to 255, starts the key for even
			// positions; for example a low byte of 5 with base 8 gives -3, then 253.
			int evenKey = (seed & 0xff) - base;
			if (evenKey < 0) {
				evenKey += 256;
			}
			// The second byte of seed gives the starting key for odd positions in the same way.
			int oddKey = ((seed & 0xffff) >>> 8) - base;
			if (oddKey < 0) {
				oddKey += 256;
			}
			// Even and odd positions use separate keys, and each key depends on the characters
			// already produced, so the text must be processed in order from the start.
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char) (chars[i] ^ evenKey);
					// The key is rotated right by three bits within eight bits, mixed with the
					// character just produced and masked back to a byte.
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
				} else {
					chars[i] = (char) (chars[i] ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
				}
			}
			// Interning lets equal texts share one String instance.
			decodedStrings[slot] = new String(chars).intern();
		}
		return decodedStrings[slot];
	}

}
