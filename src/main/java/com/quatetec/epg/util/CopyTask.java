/*
 * Copies a stream as a ClosingTask: compute pumps input into output in chunks sized by the
 * request's bufferSize. Afterwards the base class's call flushes and closes the separately given
 * closeable. compute returns the request and rethrows any failure unchanged, so Task.call can turn
 * an IOException into an HttpException.
 */
package com.quatetec.epg.util;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

class CopyTask extends HttpRequest.ClosingTask<Object> {

    final HttpRequest request;

    final InputStream input;

    final OutputStream output;

    CopyTask(HttpRequest request, Closeable closeable,
             boolean ignoreCloseExceptions, InputStream input,
             OutputStream output) {
        super(closeable, ignoreCloseExceptions);
        this.request = request;
        this.input = input;
        this.output = output;
    }

    @Override
    public Object compute() {
        try {
            // bufferSize must be positive: with a zero-length buffer read returns 0, never -1, and
            // the loop does not end.
            final byte[] buffer = new byte[request.bufferSize];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return request;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
