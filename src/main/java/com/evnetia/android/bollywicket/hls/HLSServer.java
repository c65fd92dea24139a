/*
 * Serves HLS playlist, segment and key data to a player over HTTP on the loopback address, reading
 * all content from a PlayListManager. The constructor builds an HttpCore service with three
 * suffix-pattern handlers and binds a ServerSocket, moving to the next port when a bind fails. It
 * then starts a fixed pool of worker threads that accept from that one socket and each serve one
 * connection at a time. Each handler decodes an optional Range header into a half-open byte span
 * and returns an entity whose writeTo pulls those bytes from the manager. stopServer shuts the
 * workers' connections, closes the socket and joins the pool, while the other public methods
 * forward to the manager.
 */
package com.evnetia.android.bollywicket.hls;

import com.evnetia.sdk.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class HLSServer {
    /**
     * Number of bind attempts. Each failure moves serverPort up by one, so from the default the
     * ports tried are 40000, 40001 and 40002.
     */
    public static final int RETRIAL_COUNT = 3; //Trials to setup server on an available port
    //Communication protocol between client and server: Specify file type and then send appropriate response
    public static final String PLAYLIST_CLIENT_URL = "/prog_index.m3u8";
    /**
     * HttpRequestHandlerRegistry matches these suffix patterns against the request URI, so any URI
     * ending in .m3u8, including the client playlist path above, reaches the playlist handler.
     */
    public static final String PLAYLIST_URL = "*.m3u8";
    public static final String SEGMENT_UPLOAD_URL = "*.ts";
    public static final String KEY_FILE_UPLOAD_URL = "*.p12";

    //Error to be reported to Player
    public static final int SERVER_ERROR_NETWORK_FAILURE = 0;

    private static final int THREAD_POOL_COUNT = 3;
    /**
     * This field is static and the constructor changes it on bind failure, so after construction
     * it holds the last port tried, and a later instance starts its attempts from there.
     */
    public static int serverPort = 40000;

    //Internal variables
    private boolean running = true;
    private BasicHttpProcessor httpproc = null;
    /**
     * One context is shared by all worker threads for every request.
     */
    private BasicHttpContext httpContext = null;
    private HttpService httpService = null;
    private HttpRequestHandlerRegistry registry = null;
    private ServerSocket serverSocket = null;
    private PlayListManager playlist = null;
    private HLSServerThread threadPool[] = new HLSServerThread[THREAD_POOL_COUNT];

    //Accept error messages
    private ServerCallback callback = null;

    public interface ServerCallback {
        public void onServerError(int error);
    }

    public HLSServer(PlayListManager playlist, ServerCallback callback) {
        httpproc = new BasicHttpProcessor();
        httpContext = new BasicHttpContext();
        this.playlist = playlist;
        this.callback = callback;

        // Set up the HTTP protocol processor
        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        // ResponseContent sets Content-Length from each entity's getContentLength, which here is
        // the decoded range length, so writeTo must send exactly that many bytes.
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());

        // Set up the HTTP service
        httpService = new HttpService(
                httpproc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());

        registry = new HttpRequestHandlerRegistry();
        registry.register(PLAYLIST_URL, new PlaylistCommandHandler());
        registry.register(SEGMENT_UPLOAD_URL, new SegmentUploadCommandHandler());
        registry.register(KEY_FILE_UPLOAD_URL, new KeyFileCommandHandler());

        httpService.setHandlerResolver(registry);

        boolean retSuccess = true;
        int retrial = 0;

        //Try to setup server socket on available port. Try for specified trials and give up
        //if server socket is not created successfully.
        do {
            // Reset on each pass so that only the latest attempt decides whether the loop repeats.
            retSuccess = true;
            try {
                // Binds to loopback only, with a backlog of 0, which ServerSocket treats as its
                // default. If every attempt fails, serverSocket stays null and each worker's loop
                // ends at once.
                serverSocket = new ServerSocket(serverPort, 0, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                Logger.log_error("Unable to bind to the requested port" + serverPort);
                Logger.log_exception(e);
                serverPort++;
                retSuccess = false;
            }
            retrial++;
        } while (!retSuccess && retrial < RETRIAL_COUNT);

        // The threads share serverSocket and block in accept at the same time, so up to three
        // client connections are served in parallel.
        for (int index = 0; index < THREAD_POOL_COUNT; ++index) {
            threadPool[index] = new HLSServerThread("HLS Server");
            threadPool[index].start();
        }
    }

    public void seek(int seekTime) {
        playlist.seek(seekTime);
    }

    public long getTotalDuration() {
        return playlist.getTotalDuration();
    }

    public long getFirstSegmentOffsetDuration() {
        return playlist.getFirstSegmentOffsetDuration();
    }

    public void resetSegmentBuffering(int reqSeg) {
        playlist.resetSegmentBuffering(reqSeg);
    }

    public void pause() {
        playlist.pause();
    }

    public void resume() {
        playlist.resume();
    }

    public void stopServer() {
        Logger.log("Stopping HLS Server");
        // Cleared first so each worker leaves its loop once the shutdowns and the socket close
        // below break its blocking call.
        running = false;

        for (int index = 0; index < THREAD_POOL_COUNT; ++index) {
            // Force-closing each worker's current connection makes a blocked handleRequest throw,
            // which ends that connection.
            threadPool[index].stopServerThread();
        }
        try {
            if (serverSocket != null) {
                // Closing the listening socket makes any pending accept throw, so idle workers see
                // the closed socket and exit.
                serverSocket.close();
            }
        } catch (Exception e) {
            Logger.log_exception(e);
        }
        Logger.log_error("Lets join with all HLS threads in pool");

        for (int index = 0; index < THREAD_POOL_COUNT; ++index) {
            try {
                // Blocks until every worker has returned from run, so no request is in progress
                // once stopServer returns.
                threadPool[index].join();
            } catch (InterruptedException e) {
                Logger.log_exception(e);
            }
        }
        Logger.log_error("Joined with all HLS threads in pool");
    }

    public void resetState() {
        playlist.resetHLS();
    }

    private class HLSServerThread extends Thread {
        /**
         * A single connection object per worker, bound to each accepted socket in turn and closed
         * after it.
         */
        private DefaultHttpServerConnection serverConnection = null;

        private HLSServerThread(String name) {
            super(name);
            serverConnection = new DefaultHttpServerConnection();
        }

        public void run() {
            while (running && serverSocket != null && !serverSocket.isClosed()) {
                try {
                    // Set up server connection
                    serverConnection.bind(serverSocket.accept(), new BasicHttpParams());

                    // Execute a client connection
                    while (running && serverConnection.isOpen()
                            && !serverConnection.isStale()) {
                        // Keep-alive: successive requests on the same connection are served until
                        // the client closes it, it goes stale or running is cleared.
                        httpService.handleRequest(serverConnection, httpContext);
                    }
                } catch (Exception e) {
                    //Do nothing
                } finally {
                    try {
                        // Runs whether serving ended normally or by exception, so the connection
                        // is released before the next accept binds it again.
                        serverConnection.close();
                    } catch (Exception e) {
                        Logger.log_error("Failed to close client connection. Critical...");
                    }
                }
            }

            try {
                if (serverSocket != null) {
                    // Reached only after the loop ends, and that happens when running was cleared,
                    // the socket is null or it is already closed. Closing again is harmless.
                    serverSocket.close();
                }
            } catch (Exception e) {
                Logger.log_exception(e);
            }
            Logger.log_error("HLS server slave thread exiting");
        }

        private void stopServerThread() {
            if (serverConnection != null) {
                try {
                    // shutdown closes the underlying socket without flushing, so a worker blocked
                    // reading or writing on this connection fails right away.
                    serverConnection.shutdown();
                } catch (IOException ex) {
                    Logger.log_error("Force shutdown does not work");
                    Logger.log_exception(ex);
                }
            }
        }
    }

    /**
     * Holds a half-open byte span from start up to, but not including, end within a resource of
     * known length. Both bounds are -1 until decodeRange runs.
     */
    private class RangeParam {
        private static final String RANGE_HEADER = "Range";
        private static final String PARAMETER_PREFIX_DELIMITER = "=";
        private static final String VALUE_DELIMITER_HYPHEN = "-";
        private static final long INVALID_RANGE = -1;
        long start = -1;
        long end = -1;

        private void decodeRange(HttpRequest request, long totalDataLength) {
            start = INVALID_RANGE;
            end = INVALID_RANGE;
            Header rangeHeader = request.getFirstHeader(RANGE_HEADER);
            try {
                // Keeps the text after the last '=', so "bytes=100-199" gives "100-199". With no
                // Range header, getValue throws, and the catch below selects the whole resource.
                String rangeValues = rangeHeader.getValue().substring(rangeHeader.getValue().lastIndexOf(PARAMETER_PREFIX_DELIMITER) + 1);
                String[] ranges = rangeValues.split(VALUE_DELIMITER_HYPHEN);
                start = Long.parseLong(ranges[0]);
                // The header's end is inclusive, so one is added: "100-199" becomes start 100 and
                // end 200, a length of 100.
                end = Long.parseLong(ranges[1]) + 1;
            } catch (Exception e) {
                // For "bytes=100-", split returns one element, so ranges[1] throws after start was
                // parsed: start stays 100 and end becomes the total length. For "-500", parsing
                // the empty first part throws, so start becomes 0.
                if (start == INVALID_RANGE) {
                    start = 0;
                }
                end = totalDataLength;
            }
            // Both bounds are clamped to the resource. For example, 900 to 1100 on 1000 bytes
            // becomes 900 to 1000, and a start past the end becomes the length itself.
            if (start > totalDataLength) {
                start = totalDataLength;
            }
            if (end > totalDataLength) {
                end = totalDataLength;
            }
        }

        /**
         * Only logs when either bound is -1 or lower. The exception is created and caught here, so
         * callers always go on with the stored values.
         */
        private void checkAndThrow() {
            if (start <= INVALID_RANGE || end <= INVALID_RANGE) {
                try {
                    throw new IOException("Invalid range : start = " + start + " end = " + end);
                } catch (Exception e) {
                    Logger.log_exception(e);
                }
            }
        }

        /**
         * end minus start is the count each entity both reports as Content-Length and writes.
         */
        private long getLength() {
            checkAndThrow();
            return (end - start);
        }

        public long getStart() {
            checkAndThrow();
            return start;
        }

        public long getEnd() {
            checkAndThrow();
            return end;
        }

    }

    private class PlaylistCommandHandler implements HttpRequestHandler {
        private final Header contentType = new BasicHeader("Content-Type", "application/x-mpegURL");

        public PlaylistCommandHandler() {
            super();
        }

        public void handle(
                final HttpRequest request,
                final HttpResponse response,
                final HttpContext context) throws HttpException, IOException {
            try {
                final RangeParam rangeParam = new RangeParam();
                // The playlist is fetched once per request and captured by the entity, so the
                // reported length and the written text come from the same string.
                final String playlist = HLSServer.this.playlist.getPlayList();
                // The range is measured in characters of the playlist string, and writeTo slices
                // the same string by those character offsets. A null or empty playlist gives a
                // total of 0.
                rangeParam.decodeRange(request, (playlist != null && playlist.length() > 0) ? playlist.length() : 0);

                HttpEntity body = new HttpEntity() {
                    public void consumeContent() throws IOException {

                    }

                    public InputStream getContent() throws IOException, IllegalStateException {
                        // The body is produced only through writeTo, and no stream is offered.
                        return null;
                    }

                    public Header getContentEncoding() {
                        return null;
                    }

                    public long getContentLength() {
                        return rangeParam.getLength();
                    }

                    public Header getContentType() {
                        return contentType;
                    }

                    public boolean isChunked() {
                        return false;
                    }

                    public boolean isRepeatable() {
                        return false;
                    }

                    public boolean isStreaming() {
                        return false;
                    }

                    public void writeTo(final OutputStream outstream) throws IOException {
                        OutputStreamWriter writer = new OutputStreamWriter(outstream, "UTF-8");
                        // A zero length, as with an empty playlist or a start clamped to the end,
                        // writes nothing but still flushes and closes.
                        if (rangeParam.getLength() > 0) {
                            writer.write(playlist, (int) rangeParam.getStart(), (int) rangeParam.getLength());
                        }
                        writer.flush();
                        // Closing the writer also closes the output stream that was passed in.
                        writer.close();
                    }
                };
                response.setEntity(body);
            } catch (IOException e) {
                // Only an IOException raised while building the response is caught here. The
                // status becomes 500, and the callback, when one is set, is told of a network
                // failure.
                response.setStatusCode(500);
                if (callback != null) {
                    Logger.log("Exception while fetching playlist " + e.getMessage());
                    callback.onServerError(SERVER_ERROR_NETWORK_FAILURE);
                }
            }
        }
    }

    private class SegmentUploadCommandHandler implements HttpRequestHandler {
        /**
         * Content type for MPEG transport stream segments.
         */
        private final Header contentType = new BasicHeader("Content-Type", "video/mp2t");

        public SegmentUploadCommandHandler() {
            super();
        }

        public void handle(
                final HttpRequest request,
                final HttpResponse response,
                final HttpContext context) throws HttpException, IOException {

            final String uri = request.getRequestLine().getUri();
            final RangeParam rangeParam = new RangeParam();
            // The segment length is looked up by the full request URI and bounds the range. The
            // entity captures uri and rangeParam, so writeTo streams exactly that span.
            rangeParam.decodeRange(request, HLSServer.this.playlist.getSegmentLength(uri));
            Logger.log_error("Segment DOWNLOAD request -----------> " + uri + " File size = " + HLSServer.this.playlist.getSegmentLength(uri));

            HttpEntity body = new HttpEntity() {
                public void consumeContent() throws IOException {

                }

                public InputStream getContent() throws IOException, IllegalStateException {
                    return null;
                }

                public Header getContentEncoding() {
                    return null;
                }

                public long getContentLength() {
                    return rangeParam.getLength();
                }

                public Header getContentType() {
                    return contentType;
                }

                public boolean isChunked() {
                    return false;
                }

                public boolean isRepeatable() {
                    return false;
                }

                public boolean isStreaming() {
                    return false;
                }

                public void writeTo(final OutputStream outstream) throws IOException {
                    try {
                        // The manager writes the bytes from start up to end straight into the
                        // response stream. A false result is only logged, and the stream is closed
                        // either way.
                        if (HLSServer.this.playlist.uploadSegment(outstream, uri, rangeParam.getStart(), rangeParam.getEnd())) {
                            Logger.log_info("Segment uploaded sucessfully URI = " + uri);
                        } else {
                            Logger.log_error("Critical:: Failed to upload segment with URI = " + uri);
                        }
                        outstream.close();
                    } catch (IOException ex) {
                        Logger.log_error("Critical:: Failed to upload segment with URI = " + uri);
                        Logger.log_exception(ex);
                        // Rethrown so HttpService fails this request. The worker's catch then ends
                        // the connection, and its finally closes it.
                        throw ex;
                    }
                }
            };
            response.setEntity(body);
        }
    }

    private class KeyFileCommandHandler implements HttpRequestHandler {
        /**
         * Same content type value as the playlist handler.
         */
        private final Header contentType = new BasicHeader("Content-Type", "application/x-mpegURL");

        public KeyFileCommandHandler() {
            super();
        }

        public void handle(
                final HttpRequest request,
                final HttpResponse response,
                final HttpContext context) throws HttpException, IOException {

            final RangeParam rangeParam = new RangeParam();
            // The key file has one length for every request, so the request URI is not consulted.
            rangeParam.decodeRange(request, HLSServer.this.playlist.getKeyFileLength());
            Logger.log_error("Key file DOWNLOAD request ----------->  File size = " + HLSServer.this.playlist.getKeyFileLength());

            HttpEntity body = new HttpEntity() {
                public void consumeContent() throws IOException {

                }

                public InputStream getContent() throws IOException, IllegalStateException {
                    return null;
                }

                public Header getContentEncoding() {
                    return null;
                }

                public long getContentLength() {
                    return rangeParam.getLength();
                }

                public Header getContentType() {
                    return contentType;
                }

                public boolean isChunked() {
                    return false;
                }

                public boolean isRepeatable() {
                    return false;
                }

                public boolean isStreaming() {
                    return false;
                }

                public void writeTo(final OutputStream outstream) throws IOException {
                    try {
                        // Same streaming path as for segments, but the manager chooses the key
                        // file without a URI, using only the decoded span.
                        if (HLSServer.this.playlist.uploadKeyFile(outstream, rangeParam.getStart(), rangeParam.getEnd())) {
                            Logger.log_info("Key file uploaded sucessfully");
                        } else {
                            Logger.log_error("Critical:: Failed to upload key file");
                        }
                        outstream.close();
                    } catch (IOException ex) {
                        Logger.log_error("Critical:: Failed to upload key file ");
                        Logger.log_exception(ex);
                        throw ex;
                    }
                }
            };
            response.setEntity(body);
        }
    }
}
