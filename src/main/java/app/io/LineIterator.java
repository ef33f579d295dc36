/*
 * Iterates over the lines of a source's reader, reading one line ahead in hasNext and handing it
 * out in next. Once readLine returns null, the iterator stays exhausted. I/O errors surface
 * unchecked through sneakyThrow.
 */
package app.io;

import java.io.BufferedReader;
import java.util.Iterator;
import java.util.NoSuchElementException;

import app.sequence.LineSource;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;

public final class LineIterator implements Iterator, KMappedMarker {
    public final LineSource source;
    public boolean endOfInput;
    public String pendingLine;

    public LineIterator(LineSource source) {
        this.source = source;
    }

    @Override
    public boolean hasNext() {
        try {
            // Reads only when nothing is buffered and the end has not been seen, so repeated
            // hasNext calls consume no extra lines.
            if (pendingLine == null && !endOfInput) {
                String line = ((BufferedReader) source.reader).readLine();
                if (line != null) {
                    pendingLine = line;
                } else {
                    endOfInput = true;
                }
            }
            return pendingLine != null;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String line = pendingLine;
        // Clears the buffer so the following hasNext reads a fresh line.
        pendingLine = null;
        Intrinsics.checkNotNull(line);
        return line;
    }

    @Override
    public void remove() {
        // Removal is never supported because the lines come from a read-only stream.
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    // Rethrows checked exceptions such as IOException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
