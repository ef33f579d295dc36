package app.sequence;

import java.io.BufferedReader;
import java.util.Iterator;

import app.io.LineIterator;
import kotlin.sequences.Sequence;

/**
 * The lines of a reader, read one at a time by LineIterator; like the reader, it can be iterated
 * only once.
 */
public final class LineSource implements Sequence<String> {
    public final BufferedReader reader;

    public LineSource(BufferedReader reader) {
        this.reader = reader;
    }

    @Override
    public Iterator<String> iterator() {
        return new LineIterator(this);
    }
}
