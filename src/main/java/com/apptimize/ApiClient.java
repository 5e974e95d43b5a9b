/*
 * Sends HTTP requests described by ApiRequest objects and reports each outcome to a
 * ResponseListener. The fetch methods and requestConnection each build one request type and pass
 * it to performRequest. performRequest skips the request when offline, opens a connection, adds
 * headers, posts a compressed body if there is one, then maps the status code to a callback: 304
 * gives onNotModified, 200 gives onSuccess with the parsed body, anything else or an I/O error
 * gives onFailure. All entry points are synchronized on the client, so requests run one at a time.
 * Header names, values and log text come from stringTable.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
	/**
	 * Filled once by the static initializer; every index used in this class must be below its 24
	 * entries.
	 */
	private static final String[] stringTable;
	final ApptimizeConfig appConfig;
	final Random random;
	private final DeviceInfo deviceInfo;
	final String appKey;
    private final ApptimizeContext context;
    private final ConnectivityMonitor connectivity;

    /**
     * When true, performRequest does not return after handling 304 or 200; it goes on to the
     * warning log and onFailure as well.
     */
    public static boolean debugFlag = false;
    static final String TAG = ApiClient.class.getSimpleName();

	
	public ApiClient(ApptimizeConfig appConfig, Random random, DeviceInfo deviceInfo,
                     String appKey, ApptimizeContext context, ConnectivityMonitor connectivity) {
		super();
		this.appConfig = appConfig;
		this.random = random;
		this.deviceInfo = deviceInfo;
		this.appKey = appKey;
        this.context = context;
        this.connectivity = connectivity;
	}

	/**
	 * Decompresses the whole stream into bytes, decodes them with the charset named in the table,
	 * and parses the text. Invalid JSON is logged and gives null; an IOException is rethrown
	 * unchanged but undeclared.
	 */
	JSONObject parseJson(final InputStream inputStream) {
		JSONObject response = null;
		try {
			response = new JSONObject(new String(CompressionUtil.decompress(inputStream), stringTable[23]));
		} catch (JSONException e) {
            Log.error(TAG, stringTable[22], e);
		} catch (IOException e) {
			throw ApiClient.<RuntimeException>sneakyThrow(e);
		}
		return response;
	}

	/**
	 * The conditional-request header is set only when an etag is known, so a first fetch with a
	 * null etag always asks for the full body.
	 */
	private void applyHeaders(HttpURLConnection conn, String etag) {
		String userAgent = stringTable[21] + deviceInfo.versionName + stringTable[13] + CommonUtils.getDefaultString();
		conn.setRequestProperty(stringTable[19], userAgent);
		conn.setRequestProperty(stringTable[14], appKey);
		conn.setRequestProperty(stringTable[18], stringTable[15]);
		conn.setRequestProperty(stringTable[20], stringTable[16]);
		if (etag != null) {
			conn.setRequestProperty(stringTable[17], etag);
		}
	}

	private synchronized <T> void performRequest(
            final ApiRequest<T> request,
            final ResponseListener<T> listener)
    {
        // When offline, no connection is opened and onSkipped is the only callback.
        if (connectivity.isOffline()) {
            listener.onSkipped();
            return;
        }


        Log.verbose(TAG, stringTable[12] + request.name
                + stringTable[8] + request.url);
		HttpURLConnection conn = null;
		try {
			conn = openConnection(new URL(request.url));
			applyHeaders(conn, request.etag);
			// The default method is set first and replaced below only when there is a body.
			conn.setRequestMethod(stringTable[0]);
			if (request.body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod(stringTable[5]);
				// Method and headers are set before getOutputStream, because HttpURLConnection
				// rejects header changes once the connection is open.
				conn.setRequestProperty(stringTable[10], stringTable[9]);
				DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

                byte[] encoded = CompressionUtil.compress(request.body);

                // An empty compressed payload is reported but still sent.
                if (encoded.length == 0) {
                   context.getErrorReporter().report(ErrorCode.EMPTY_PAYLOAD);
                }

				outputStream.write(encoded);
				outputStream.flush();
				outputStream.close();
			}
			
			int responseCode = conn.getResponseCode();
			
	
			if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.debug(TAG, stringTable[3] + request.name);
				listener.onNotModified();
				if (!debugFlag) {
					return;
				}
			}
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// The connection is handed to onSuccess but disconnected in the finally block once
				// onSuccess returns, so the listener must finish with it before returning.
				final InputStream inputStream = new BufferedInputStream(conn.getInputStream());
				listener.onSuccess(request.parseResponse(inputStream), conn);
				if (!debugFlag) {
					return;
				}
			}
            // Reached for every status other than 304 or 200, and also after them when debugFlag
            // is set.
            Log.warn(TAG, stringTable[7] + request.name
					+ stringTable[6] + responseCode);
			listener.onFailure();
		} catch (MalformedURLException ex) {
            Log.error(TAG, stringTable[11]
                    + request.name + stringTable[1], ex);
			listener.onFailure();
		} catch (IOException e) {
            Log.error(TAG, stringTable[2] + request.name
                    + stringTable[4], e);
			listener.onFailure();
		} finally {
			// conn is still null only if building the URL or opening the connection failed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

    public HttpURLConnection openConnection(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw ApiClient.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Returns whatever the captor stored in the reference during performRequest; it is null if
     * nothing was stored.
     */
    public synchronized HttpURLConnection requestConnection(final String url, final String method) {
        final AtomicReference<HttpURLConnection> connectionRef = new AtomicReference<HttpURLConnection>();
        performRequest(new ConnectionRequest(this, url, method), new ConnectionCaptor(this, connectionRef));
        return connectionRef.get();
    }

    /**
     * Each fetch method only wraps its arguments in one request type; the nested synchronized call
     * on this client is reentrant.
     */
    public synchronized void fetchKeys(final String etag,
                                       final ResponseListener<Set<String>> listener) {
        performRequest(new KeysRequest(this, etag), listener);
    }

    public synchronized void fetchUserConfig(final String etag,
                                             final String userId,
                                             final ResponseListener<JSONObject> listener) {
        performRequest(new UserConfigRequest(this, etag, userId), listener);
    }


    public synchronized void fetchConfig(final String key, final String etag,
			final ResponseListener<JSONObject> listener) {
		performRequest(new ConfigRequest(this, key, etag), listener);
	}

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown as is; the RuntimeException
        // return type lets callers write throw sneakyThrow(e) to satisfy flow analysis.
        throw (T) thrown;
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String encoded) {
        // Each character is XORed with the key picked by its index mod 5; index 7 gives 7 % 5 = 2
        // and key 6. Running the loop twice gives back the input.
        char[] chars = encoded.toCharArray();
        int index = 0;
        // The guard keeps the do-while from reading index 0 of a zero-length array.
        if (chars.length > 0)
        do {
            int keyOffset;
            switch (index % 5) {
                case 0:
                    keyOffset = 81;
                    break;
                case 1:
                    keyOffset = 77;
                    break;
                case 2:
                    keyOffset = 6;
                    break;
                case 3:
                    keyOffset = 89;
                    break;
                default:
                    keyOffset = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ keyOffset);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    static {
        // Decoded in place and then published, so stringTable never holds undecoded entries.
        String[] stringArray = {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", ""
        };
        for (int counter = 0; counter < stringArray.length; counter++) {
            stringArray[counter] = decode(stringArray[counter]);
        }
        stringTable = stringArray;
    }


}
