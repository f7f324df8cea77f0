/*
 * Tracks mention ranges over a plain string, with no Android types. Each Entry claims that the
 * text from start to end reads "@" plus its name and is not joined to surrounding word characters.
 * Every read goes through snapshot, which first prunes the entries the text no longer supports, so
 * callers pass the current text each time. edit moves ranges after a change, queryStart finds an
 * open @ query, and add with canAdd keeps at most ten entries.
 */
package id.co.solvinia.chat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Draft-safe mention lifecycle independent from Android UI classes. */
final class MentionDraft {
    static final class Entry {
        final String userId, name;
        final int start, end;
        Entry(String userId, String name, int start, int end) {
            this.userId = userId; this.name = name; this.start = start; this.end = end;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();

    private static boolean word(char c) { return Character.isLetterOrDigit(c) || "_.+-".indexOf(c) >= 0; }

    private static boolean valid(String text, Entry entry) {
        return entry.start >= 0 && entry.end > entry.start && entry.end <= text.length()
            && text.substring(entry.start, entry.end).equals("@" + entry.name)
            && (entry.start == 0 || !word(text.charAt(entry.start - 1)))
            && (entry.end == text.length() || (!Character.isLetterOrDigit(text.charAt(entry.end))
                && text.charAt(entry.end) != '_'));
    }

    List<Entry> snapshot(String text) {
        entries.removeIf(entry -> !valid(text, entry));
        return new ArrayList<>(entries);
    }

    /**
     * Restoring is all or nothing: a null or overlong id or name, a range overlapping the previous
     * one, or text that does not match empties the whole list.
     */
    void restore(String text, List<Entry> restored) {
        entries.clear();
        if (restored.size() > 10) return;
        int lastEnd = -1;
        for (Entry entry : restored) {
            if (entry.userId == null || entry.userId.length() > 128 || entry.name == null
                || entry.name.length() > 150 || entry.start < lastEnd || !valid(text, entry)) {
                entries.clear(); return;
            }
            entries.add(entry); lastEnd = entry.end;
        }
    }

    /**
     * Ranges wholly after the edit shift by delta, ranges wholly before it stay, and any range the
     * edit touches is dropped. Example: inserting 3 characters at 2 moves 5..9 to 8..12; typing at
     * 6 drops it.
     */
    void edit(String text, int start, int removed, int inserted) {
        int delta = inserted - removed;
        ArrayList<Entry> shifted = new ArrayList<>();
        for (Entry entry : entries) {
            if (start + removed <= entry.start)
                shifted.add(new Entry(entry.userId, entry.name, entry.start + delta, entry.end + delta));
            else if (start >= entry.end) shifted.add(entry);
        }
        entries.clear(); entries.addAll(shifted); snapshot(text);
    }

    /**
     * Returns the index of the @ that opens the active query, or -1. The @ may not follow a word
     * character or already start a mention. The query may be up to 100 characters and may not
     * contain a line break or another @.
     */
    int queryStart(String text, int caret) {
        if (caret < 0 || caret > text.length()) return -1;
        int start = text.lastIndexOf('@', Math.max(0, caret - 1));
        if (start < 0 || start >= caret || caret - start > 101) return -1;
        if (start > 0 && word(text.charAt(start - 1))) return -1;
        for (Entry entry : snapshot(text)) if (entry.start == start) return -1;
        String query = text.substring(start + 1, caret);
        return query.indexOf('\n') >= 0 || query.indexOf('\r') >= 0 || query.indexOf('@') >= 0 ? -1 : start;
    }

    boolean canAdd(String text) { return snapshot(text).size() < 10; }

    void add(String text, String userId, String name, int start) {
        // The end covers the @ plus the name, so valid() can compare the range with "@" + name.
        Entry entry = new Entry(userId, name, start, start + 1 + name.length());
        if (!canAdd(text) || !valid(text, entry)) return;
        entries.add(entry); entries.sort(Comparator.comparingInt(item -> item.start));
    }

    void clear() { entries.clear(); }
}
