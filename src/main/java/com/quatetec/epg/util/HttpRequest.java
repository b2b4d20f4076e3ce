/*
 * Thin wrapper around one HttpURLConnection that sends a GET and returns the response body as a
 * string. get opens the connection, optionally bypassing system proxies, and callers chain the
 * timeout and TLS setters before body. body triggers the request, copies the response through a
 * CopyTask and decodes it with the Content-Type charset or UTF-8. I/O failures surface as the
 * unchecked HttpException. The TLS helpers keep one socket factory and one hostname verifier in
 * static fields shared by all instances.
 */
package com.quatetec.epg.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.Callable;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpRequest {
    /**
     * When true, get passes Proxy.NO_PROXY and ignores system proxy settings; when false, null
     * lets openConnection choose the proxy.
     */
    private static boolean defaultProxyBlocked = true;

    private static SSLSocketFactory sslSocketFactory;

    private static HostnameVerifier hostnameVerifier;

    private final HttpURLConnection connection;

    /**
     * Passed to each CopyTask so that an IOException from closing the stream after a copy is
     * swallowed.
     */
    private boolean ignoreCloseExceptions = true;

    /**
     * Copy buffer size in bytes, used both for the buffered stream and by CopyTask.
     */
    int bufferSize = 8192;

    /**
     * Only opens the connection object and does not connect. A malformed URL, an open failure, or
     * an unknown method (ProtocolException is an IOException) becomes an HttpException.
     */
    public HttpRequest(CharSequence url, String method, boolean followRedirects, Proxy proxy) {
        try {
            if (proxy == null) {
                this.connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            } else {
                this.connection = (HttpURLConnection) new URL(url.toString()).openConnection(proxy);
            }
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setRequestMethod(method);
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }

    public InputStream getInputStream() {
        // For a response code of 400 or above the body is read from
        // the error stream when it is available
        final int code;
        try {
            code = connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpException(e);
        }
        InputStream stream;
        if (code < 400) {
            try {
                stream = connection.getInputStream();
            } catch (IOException e) {
                throw new HttpException(e);
            }
        } else {
            // getErrorStream returns null when there is no error body, so the normal stream is
            // tried; for such codes that usually throws, giving an HttpException.
            stream = connection.getErrorStream();
            if (stream == null) {
                try {
                    stream = connection.getInputStream();
                } catch (IOException e) {
                    throw new HttpException(e);
                }
            }
        }
        return stream;
    }

    public HttpRequest trustAllCertificates() {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
            /*
             * Certificates are checked against the platform's default trust store.
             */
            if (sslSocketFactory == null) {
                final SSLContext context;
                try {
                    // Null key and trust managers make init use the installed defaults.
                    context = SSLContext.getInstance("TLS");
                    context.init(null, null, new SecureRandom());
                    // Cached statically, so every later request on any instance reuses this
                    // factory.
                    sslSocketFactory = context.getSocketFactory();
                } catch (GeneralSecurityException e) {
                    // The security error is wrapped in an IOException so it fits HttpException's
                    // constructor.
                    IOException ioException = new IOException("Security exception configuring SSL context");
                    ioException.initCause(e);
                    throw new HttpException(ioException);
                }
            }
            httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
        }
        // A plain HTTP connection is returned unchanged.
        return this;
    }

    public HttpRequest allowAllHostnames() {
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
            if (hostnameVerifier == null) {
                // Cached on the first call, so later changes to the default verifier are not
                // picked up.
                hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
            httpsURLConnection.setHostnameVerifier(hostnameVerifier);
        }
        return this;
    }

    @Override
    public String toString() {
        // Uses only request-side state, so calling it does not start the connection.
        return connection.getRequestMethod() + ' ' + connection.getURL();
    }

    public static void setDefaultProxyBlock(boolean proxyBlocked) {
        defaultProxyBlocked = proxyBlocked;
    }

    public static HttpRequest get(CharSequence url) {
        Proxy proxy = defaultProxyBlocked ? Proxy.NO_PROXY : null;
        // Redirects are followed.
        return new HttpRequest(url, "GET", true, proxy);
    }

    public String body() {
        if (connection != null) {
            // Only zero, meaning infinite, timeouts become 6 s, so values set through the setters
            // are kept. The setters must run before body, because the header reads below connect.
            if (connection.getConnectTimeout() == 0) {
                connection.setConnectTimeout(6000);
            }
            if (connection.getReadTimeout() == 0) {
                connection.setReadTimeout(6000);
            }
        }
        // Reading a header sends the request and waits for the response headers.
        final String charset = getCharset(connection.getHeaderField("Content-Type"));
        final int contentLength = connection.getHeaderFieldInt("Content-Length", -1);
        final ByteArrayOutputStream output;
        // A missing or invalid Content-Length gives -1 and a default-sized buffer; a valid one
        // presizes it.
        if (contentLength > 0) {
            output = new ByteArrayOutputStream(contentLength);
        } else {
            output = new ByteArrayOutputStream();
        }
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(getInputStream(), bufferSize);
            // The buffered stream is both the source and the stream to close.
            new CopyTask(this, bufferedInputStream, ignoreCloseExceptions, bufferedInputStream, output).call();
            // e.g. "text/html; charset=gbk" decodes as gbk; an unsupported name throws
            // UnsupportedEncodingException, wrapped in HttpException.
            return output.toString(charset == null || charset.length() <= 0 ? "UTF-8" : charset);
        } catch (IOException e) {
            throw new HttpException(e);
        }

    }

    /**
     * Scans the ;-separated parameters after the media type for a case-sensitive "charset=" and
     * trims the value. E.g. text/html; charset="UTF-8" gives UTF-8, while "text/html" or
     * "text/html;" gives null.
     */
    private String getCharset(final String contentType) {
        if (contentType == null || contentType.length() == 0) {
            return null;
        }

        final int length = contentType.length();
        int start = contentType.indexOf(';') + 1;
        // start is 0 when there is no ';', and equal to length when ';' is the last character.
        if (start == 0 || start == length) {
            return null;
        }

        int end = contentType.indexOf(';', start);
        if (end == -1) {
            end = length;
        }
        for (int next = start; next < end; ) {
            int compare = contentType.indexOf('=', next);
            // A parameter with no '=' before its closing ';' is skipped.
            if (compare != -1 && compare < end) {
                String name = contentType.substring(next, compare).trim();
                if ("charset".equals(name)) {
                    String charsetName = contentType.substring(compare + 1, end).trim();
                    int valueLength = charsetName.length();

                    // an empty value moves on to the next parameter
                    if (valueLength != 0) {
                        // Quotes are stripped only from values longer than two characters, so ""
                        // is returned with its quotes.
                        if (valueLength > 2 && '"' == charsetName.charAt(0) && '"' == charsetName.charAt(valueLength - 1)) {
                            return charsetName.substring(1, valueLength - 1);
                        }

                        return charsetName;
                    }
                }
            }

            // Moves to the next parameter; the loop ends once end reaches the string length.
            next = end + 1;
            int nextEnd = contentType.indexOf(';', next);
            end = nextEnd == -1 ? length : nextEnd;
        }

        return null;
    }

    public HttpRequest setReadTimeout(int readTimeout) {
        connection.setReadTimeout(readTimeout);
        return this;
    }

    public HttpRequest setConnectTimeout(int connectTimeout) {
        connection.setConnectTimeout(connectTimeout);
        return this;
    }

    /**
     * Runs compute and then always afterCall. An IOException from afterCall is dropped when
     * compute already failed with an IOException or HttpException. Otherwise it becomes an
     * HttpException that replaces any result or other error. Any other afterCall error always
     * propagates and overrides compute's outcome.
     */
    protected static abstract class Task<V> implements Callable<V> {
        @Override
        public V call() {
            Throwable thrown = null;
            try {
                return compute();
            } catch (HttpException e) {
                thrown = e;
                throw e;
            } catch (Throwable t) {
                // compute() may throw an IOException without declaring it
                if (t instanceof IOException) {
                    thrown = t;
                    throw new HttpException((IOException) t);
                }
                throw sneakyThrow(t);
            } finally {
                try {
                    afterCall();
                } catch (Throwable e) {
                    if (!(e instanceof IOException)) {
                        throw sneakyThrow(e);
                    }
                    if (thrown == null) {
                        throw new HttpException((IOException) e);
                    }
                }
            }
        }

        protected abstract V compute();

        protected abstract void afterCall();

        // Rethrows a checked exception without declaring it
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * afterCall flushes the closeable if it is Flushable and then closes it. ignoreCloseExceptions
     * swallows only an IOException from close; one from flush still propagates. A null closeable
     * fails on close.
     */
    protected static abstract class ClosingTask<V> extends Task<V> {

        private final Closeable closeable;
        private final boolean ignoreCloseExceptions;

        protected ClosingTask(Closeable closeable, boolean ignoreCloseExceptions) {
            this.closeable = closeable;
            this.ignoreCloseExceptions = ignoreCloseExceptions;
        }

        @Override
        protected void afterCall()  {
            try {
                if (closeable instanceof Flushable) {
                    ((Flushable) closeable).flush();
                }
                if (ignoreCloseExceptions) {
                    try {
                        closeable.close();
                    } catch (IOException ignored) {
                    }
                } else {
                    closeable.close();
                }
            } catch (Throwable t) {
                // Rethrown unchanged so that Task.call can sort out IOExceptions.
                throw sneakyThrow(t);
            }
        }

        // Rethrows a checked exception without declaring it
        private static  <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Unchecked carrier for an IOException; getCause can narrow the type because the only
     * constructor takes an IOException.
     */
    public static class HttpException extends RuntimeException {

        protected HttpException(final IOException cause) {
            super(cause);
        }

        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }
}
