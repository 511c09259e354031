package com.lorrenex.xtranslator.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Auto-assign rule that links an incoming interchange to an existing {@code .map} file.
 *
 * <p>Blank/null fields and {@code *} (wildcard) fields match any value.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class MappingRule {

    /** Rule name */
    private String mappingName;
    /** Referenced map ID */
    private String mapId;
    /** Release number — empty/{@code *} means wildcard */
    private String releaseNumber;
    /** Transaction set number — empty/{@code *} means wildcard */
    private String transactionNumber;
    /** Sender id — empty/{@code *} means wildcard */
    private String senderId;
    /** Receiver id — empty/{@code *} means wildcard */
    private String receiverId;
    /**
     * Optional shell-style file-name glob ({@code *} = any run, {@code ?} = single char).
     * Empty means no file-name condition. Matching is case-insensitive.
     */
    private String fileNamePattern;

    /** True if release, transaction and sender all match; blank or {@code *} rule fields are wildcards. */
    public boolean matches(String tsRelease, String tsNum, String senderIdValue) {
        // Receiver id is not checked here, so a rule with a receiver id set still matches any
        // receiver through this form.
        return fieldMatches(releaseNumber, tsRelease)
                && fieldMatches(transactionNumber, tsNum)
                && fieldMatches(senderId, senderIdValue);
    }

    /**
     * Full predicate including receiver id. {@code receiverId} matches the same
     * way as the tri-arg form — a blank or {@code *} rule field is a wildcard;
     * a non-wildcard rule value must equal (case-insensitive) the given receiver id.
     */
    public boolean matches(String tsRelease, String tsNum, String senderIdValue, String receiverIdValue) {
        return fieldMatches(releaseNumber, tsRelease)
                && fieldMatches(transactionNumber, tsNum)
                && fieldMatches(senderId, senderIdValue)
                && fieldMatches(receiverId, receiverIdValue);
    }

    /**
     * Applies this rule's file-name glob (when set) to {@code fileName}. Shell glob
     * semantics: {@code *} matches zero-or-more characters, {@code ?} matches one;
     * matching is case-insensitive and must cover the whole name.
     *
     * <ul>
     *   <li>Rule pattern blank  → pattern not enforced → {@code true}.</li>
     *   <li>Rule pattern set + null file name → {@code false}.</li>
     * </ul>
     */
    public boolean matchesFileName(String fileName) {
        if (fileNamePattern == null || fileNamePattern.isBlank()) return true;
        if (fileName == null) return false;
        // Only the pattern is trimmed. The file name is matched as given, so leading or trailing
        // spaces in it prevent a match. String.matches must cover the whole name.
        return fileName.matches(globToRegex(fileNamePattern.trim()));
    }

    /**
     * Two rules overlap when at least one interchange could satisfy both at once.
     * Overlap requires that, for every one of the five match dimensions, the two
     * rules' conditions intersect:
     *
     * <ul>
     *   <li>The four {@code matches()} fields intersect when at least one side is
     *       wildcard (blank / {@code *}) or the values are equal.</li>
     *   <li>The two file-name globs intersect only when there exists at least
     *       one file name that matches both. See {@link #filePatternsOverlap}.</li>
     * </ul>
     */
    public boolean overlaps(MappingRule other) {
        // A null rule is treated as overlapping every rule.
        if (other == null) return true;
        if (!filePatternsOverlap(this.fileNamePattern, other.fileNamePattern)) return false;
        return fieldOverlaps(this.releaseNumber,      other.releaseNumber)
                && fieldOverlaps(this.transactionNumber, other.transactionNumber)
                && fieldOverlaps(this.senderId,          other.senderId)
                && fieldOverlaps(this.receiverId,        other.receiverId);
    }

    private boolean fieldMatches(String ruleField, String value) {
        if (ruleField == null || ruleField.isBlank()) return true;
        if (ruleField.trim().equals("*")) return true;
        // Both sides are trimmed. A null value is compared as an empty string, so it fails against
        // any set, non-wildcard rule field.
        return ruleField.trim().equalsIgnoreCase(value == null ? "" : value.trim());
    }

    /** Two string conditions overlap unless they are both set and differ. */
    private static boolean fieldOverlaps(String a, String b) {
        // Blank is rewritten to *, so a blank field and * behave the same.
        String av = (a == null || a.trim().isEmpty()) ? "*" : a.trim();
        String bv = (b == null || b.trim().isEmpty()) ? "*" : b.trim();
        if ("*".equals(av) || "*".equals(bv)) return true;
        return av.equalsIgnoreCase(bv);
    }

    /**
     * True if a single file name could satisfy both globs. {@code *} matches zero-
     * or-more characters, {@code ?} matches exactly one. Literal characters are
     * compared case-insensitively. Runs a BFS over the pattern-pair lattice
     * — at most {@code (lenA+1)*(lenB+1)} nodes — so the work stays bounded.
     * A blank pattern on either side imposes no condition.
     */
    static boolean filePatternsOverlap(String a, String b) {
        if (a == null || a.trim().isEmpty() || b == null || b.trim().isEmpty()) return true;
        String pa = a.trim();
        String pb = b.trim();
        return globIntersectionPossible(pa, pb);
    }

    private static boolean globIntersectionPossible(String a, String b) {
        int n = b.length();
        boolean[][] visited = new boolean[a.length() + 1][n + 1];
        // State (i, j) means a[0..i) and b[0..j) can match the same prefix of some name, packed as
        // i*(n+1)+j. The visited check admits each state once, so the queue never exceeds the node
        // count.
        int[] queue = new int[(a.length() + 1) * (n + 1)];
        int head = 0, tail = 0;
        queue[tail++] = 0;
        visited[0][0] = true;
        while (head < tail) {
            int state = queue[head++];
            int i = state / (n + 1);
            int j = state % (n + 1);
            // Both patterns are fully consumed, so some name matches both.
            if (i == a.length() && j == n) return true;
            // A star may match nothing, so skip it without consuming the other side.
            if (i < a.length() && a.charAt(i) == '*' && !visited[i + 1][j]) {
                visited[i + 1][j] = true;
                queue[tail++] = (i + 1) * (n + 1) + j;
            }
            if (j < n && b.charAt(j) == '*' && !visited[i][j + 1]) {
                visited[i][j + 1] = true;
                queue[tail++] = i * (n + 1) + (j + 1);
            }
            if (i < a.length() && j < n && charsAgree(a.charAt(i), b.charAt(j))) {
                // A star stays in place after absorbing a character so it can absorb more, while a
                // literal or ? advances. For example, "a*" and "*b" reach (2,2) through the name
                // "ab".
                int nextI = a.charAt(i) == '*' ? i : i + 1;
                int nextJ = b.charAt(j) == '*' ? j : j + 1;
                if (!visited[nextI][nextJ]) {
                    visited[nextI][nextJ] = true;
                    queue[tail++] = nextI * (n + 1) + nextJ;
                }
            }
        }
        // The queue is exhausted and no name satisfies both, as with "*.txt" and "*.csv".
        return false;
    }

    private static boolean charsAgree(char ca, char cb) {
        // Wildcards agree with any character, including each other.
        if (ca == '*' || ca == '?' || cb == '*' || cb == '?') return true;
        return Character.toLowerCase(ca) == Character.toLowerCase(cb);
    }

    /** Converts a shell-style glob ({@code *}, {@code ?}) to a case-insensitive regex for whole-name matching. */
    private static String globToRegex(String glob) {
        StringBuilder sb = new StringBuilder("(?i)");
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            switch (c) {
                case '*' -> sb.append(".*");
                case '?' -> sb.append('.');
                default  -> {
                    // Regex metacharacters are escaped so they match literally, e.g. "inv(1).x12"
                    // becomes "(?i)inv\(1\)\.x12".
                    if ("\\.[]{}()+-^$|".indexOf(c) >= 0) sb.append('\\');
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
