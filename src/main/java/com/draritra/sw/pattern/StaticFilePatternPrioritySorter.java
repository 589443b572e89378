/*
 * Orders patterns by the list in the work directory's "pattern_priority.txt" (one pattern name or
 * id per line); unlisted patterns keep their order after the listed ones.
 */
package com.draritra.sw.pattern;

import com.draritra.sw.kb.pattern.LanguagePattern;
import com.draritra.sw.kb.pattern.Pattern;
import com.quavonia.mid.services.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StaticFilePatternPrioritySorter implements PatternPrioritySorter {

    @Override
    public List<Pattern> sort(List<Pattern> patterns) {
        final List<String> order = readOrder();
        List<Pattern> sorted = new ArrayList<Pattern>(patterns);
        if (order.isEmpty())
            return sorted;
        Collections.sort(sorted, new Comparator<Pattern>() {
            @Override
            public int compare(Pattern a, Pattern b) {
                return Integer.compare(rank(a, order), rank(b, order));
            }
        });
        return sorted;
    }

    private static int rank(Pattern p, List<String> order) {
        int i = order.indexOf(p.getId());
        if (i < 0 && p instanceof LanguagePattern)
            i = order.indexOf(((LanguagePattern) p).getName());
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    private static List<String> readOrder() {
        File f = new File(FileSystem.get().getWorkDir(), "pattern_priority.txt");
        List<String> lines = new ArrayList<String>();
        if (!f.isFile())
            return lines;
        try {
            for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (!l.trim().isEmpty())
                    lines.add(l.trim());
            }
        } catch (IOException e) {
            // unreadable file: no priorities
        }
        return lines;
    }
}
