/*
 * Tests how EDIParser picks separators and splits segments. openFile takes the separators from the
 * ISA when the file starts with one, and from defaults otherwise. segments() then yields each
 * segment as a list of strings. The read() helper also asserts that getErr() is still null once
 * iteration ends.
 */
package com.lorrenex.xtranslator.ediparser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EDIParserTest {

    /**
     * Collects every segment, then requires that parsing left no error.
     */
    private static List<List<String>> read(EDIParser parser) {
        List<List<String>> segments = new ArrayList<>();
        parser.segments().forEach(segments::add);
        assertNull(parser.getErr());
        return segments;
    }

    @Test
    void separatorsComeFromTheIsaAndLineBreaksAreSkipped(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("po.edi");
        // The ISA sets '|', '^' and '!', and each '!' is followed by CRLF.
        Files.writeString(file, "ISA|00|          |00|          |ZZ|SENDER         |ZZ|RECEIVER       "
                + "|240101|1200|U|00401|000000001|0|P|^!\r\nGS|PO|SENDER|RECEIVER|20240101|1200|1|X|004010!\r\n"
                + "PO1|1|10||2.5|BP^ABC!\r\nIEA|1|000000001!\r\n");
        try (EDIParser parser = EDIParser.openFile(file.toString())) {
            assertEquals('|', parser.elemSep);
            assertEquals('^', parser.subElemSep);
            assertEquals('!', parser.segmSep);
            // The CRLF after each terminator is kept as trailingBytes and never becomes part of an
            // element.
            assertArrayEquals(new byte[] {'\r', '\n'}, parser.trailingBytes);
            List<List<String>> segments = read(parser);
            assertEquals(4, segments.size());
            // 17 entries: "ISA" plus its 16 elements.
            assertEquals(17, segments.get(0).size());
            // The subelement separator is not split here: "BP^ABC" stays one string, and the empty
            // element stays "".
            assertEquals(List.of("PO1", "1", "10", "", "2.5", "BP^ABC"), segments.get(2));
            assertEquals(List.of("IEA", "1", "000000001"), segments.get(3));
        }
    }

    @Test
    void fileStartingAtStUsesTheDefaultSeparators(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("st.edi");
        // No ISA and no line breaks, so the default '*' applies and trailingBytes is empty.
        Files.writeString(file, "ST*850*0001~BEG*00*SA*PO123~SE*3*0001~");
        try (EDIParser parser = EDIParser.openFile(file.toString())) {
            assertEquals('*', parser.elemSep);
            assertEquals(0, parser.trailingBytes.length);
            assertEquals(List.of(List.of("ST", "850", "0001"), List.of("BEG", "00", "SA", "PO123"),
                    List.of("SE", "3", "0001")), read(parser));
        }
    }
}
