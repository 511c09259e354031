package com.lorrenex.xtranslator.ediparser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Reads an X12 interchange segment by segment.
 * <p>
 * The separators come from the fixed-width ISA segment: the element separator follows "ISA", the
 * component separator is ISA16 and the segment terminator follows it. A file without an ISA (one
 * that starts at ST) keeps the defaults {@code * : ~}. Line breaks between segments are skipped.
 * A read error while segments are iterated ends the iteration and is kept for {@link #getErr()}.
 */
@Slf4j
public class EDIParser implements Closeable {

    /** Length of the ISA segment up to and including its terminator. */
    private static final int ISA_LENGTH = 106;
    /** Bytes looked at for the separators and the bytes after the first terminator. */
    private static final int HEAD_LENGTH = 512;

    public int elemSep = '*';
    public int subElemSep = ':';
    public int segmSep = '~';
    /** The bytes after the first segment terminator, such as CR LF. */
    public byte[] trailingBytes = new byte[0];

    /** The read error that ended the iteration, or null. */
    @Getter
    private IOException err;

    private final InputStream in;

    private EDIParser(InputStream in) throws IOException {
        this.in = in;
        detectSeparators();
    }

    public static EDIParser openFile(String absolutePath) throws IOException {
        InputStream in = new BufferedInputStream(Files.newInputStream(Path.of(absolutePath)));
        try {
            return new EDIParser(in);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    private void detectSeparators() throws IOException {
        in.mark(HEAD_LENGTH);
        byte[] head = in.readNBytes(HEAD_LENGTH);
        in.reset();
        if (head.length >= ISA_LENGTH && head[0] == 'I' && head[1] == 'S' && head[2] == 'A') {
            elemSep = head[3] & 0xFF;
            subElemSep = head[ISA_LENGTH - 2] & 0xFF;
            segmSep = head[ISA_LENGTH - 1] & 0xFF;
        }
        int end = 0;
        while (end < head.length && (head[end] & 0xFF) != segmSep) {
            end++;
        }
        int from = ++end;
        while (end < head.length && (head[end] == '\r' || head[end] == '\n')) {
            end++;
        }
        if (from < end) {
            trailingBytes = Arrays.copyOfRange(head, from, end);
        }
    }

    /**
     * The segments of the file, read once in order: element 0 is the segment id, the others are the
     * raw elements (composites are not split).
     */
    public Iterable<List<String>> segments() {
        Pattern splitter = Pattern.compile(Pattern.quote(String.valueOf((char) elemSep)));
        return () -> new Iterator<>() {
            private List<String> next;

            @Override
            public boolean hasNext() {
                if (next == null && err == null) {
                    next = readSegment(splitter);
                }
                return next != null;
            }

            @Override
            public List<String> next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                List<String> segment = next;
                next = null;
                return segment;
            }
        };
    }

    /** Reads up to the next segment terminator; null at the end of the file or on a read error. */
    private List<String> readSegment(Pattern splitter) {
        try {
            while (true) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != -1 && b != segmSep) {
                    buf.write(b);
                }
                String text = buf.toString(StandardCharsets.UTF_8).replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
                if (!text.isEmpty()) {
                    return List.of(splitter.split(text, -1));
                }
                if (b == -1) {
                    return null;
                }
            }
        } catch (IOException e) {
            log.warn("EDI read error: {}", e.getMessage());
            err = e;
            return null;
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
