/*
 * Build step run by Maven before the Kotlin compiler (java build/BuildPrep.java <project> <target>).
 *
 * 1. Copies src/main/java into target/src, less the files listed in build/excluded-sources.txt
 *    (first-commit files that are kept out of the build for now; a line ending in / names a folder).
 * 2. Turns src/main/composeResources into what the Compose resources library reads at run time:
 *    values/strings.xml becomes the record file values/strings.commonMain.cvr under
 *    composeResources/legado.ui.generated.resources/, and the Kotlin accessors and collectors
 *    (_collectCommonMainString0Resources .. String14, _collectCommonMainArray0Resources) that
 *    legado/ui/generated/resources/ActualResourceCollectorsKt.kt calls; every other folder
 *    (drawable, files, font) is copied as it is.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * All methods are static and share no state; main copies the sources first, then rebuilds the
 * resource output.
 */
public class BuildPrep {
    static final String RES_PACKAGE = "legado.ui.generated.resources";
    static final String RES_DIR = "composeResources/" + RES_PACKAGE + "/";
    /**
     * writeStrings always writes this many String collector files, some of them empty when strings
     * are few, so every collector name up to String14 exists.
     */
    static final int STRING_BATCHES = 15;

    /**
     * args[0] is the project root and args[1] the output folder; fewer arguments throw before
     * anything is written.
     */
    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        copySources(project, target.resolve("src"));
        Path res = project.resolve("src/main/composeResources");
        Path outRes = target.resolve("classes").resolve(RES_DIR);
        Path outKt = target.resolve("generated-sources/compose-resources/legado/ui/generated/resources");
        // Clearing both outputs first keeps files for strings or resources removed since the last
        // run from lingering.
        deleteTree(outRes);
        deleteTree(outKt);
        Files.createDirectories(outRes);
        Files.createDirectories(outKt);
        // Without composeResources nothing is copied, but writeStrings still runs and writes an
        // empty record file and empty collectors.
        if (Files.isDirectory(res)) {
            try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
                for (Path dir : dirs) {
                    // Every folder whose name starts with values is skipped, qualified ones too;
                    // only values/strings.xml is read, by writeStrings.
                    if (!dir.getFileName().toString().startsWith("values")) copyTree(dir, outRes.resolve(dir.getFileName().toString()));
                }
            }
        }
        writeStrings(res.resolve("values/strings.xml"), outRes, outKt);
    }

    /**
     * List lines are paths under src/main/java with forward slashes; blank lines and lines
     * starting with # are ignored, a trailing / excludes by prefix, and any other line must match
     * a file path exactly.
     */
    static void copySources(Path project, Path out) throws IOException {
        Path src = project.resolve("src/main/java");
        Set<String> files = new HashSet<>();
        List<String> folders = new ArrayList<>();
        Path list = project.resolve("build/excluded-sources.txt");
        if (Files.exists(list)) {
            for (String line : Files.readAllLines(list, StandardCharsets.UTF_8)) {
                String l = line.trim();
                if (l.isEmpty() || l.startsWith("#")) continue;
                if (l.endsWith("/")) folders.add(l); else files.add(l);
            }
        }
        deleteTree(out);
        Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Backslashes become slashes so list entries also match on Windows.
                String rel = src.relativize(file).toString().replace('\\', '/');
                if (files.contains(rel)) return FileVisitResult.CONTINUE;
                // Folder entries end in a slash, so ui/ excludes ui/a.kt and ui/b/c.kt but not
                // uikit/d.kt.
                for (String f : folders) if (rel.startsWith(f)) return FileVisitResult.CONTINUE;
                Path dest = out.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /** A string or a string array of values/strings.xml. */
    record Entry(String type, String name, List<String> values) {}

    /**
     * Sorted entries become newline-ended records in one cvr file; each record's byte offset and
     * size are kept by type and name, then passed to writeCollector for the string batches and the
     * arrays.
     */
    static void writeStrings(Path xml, Path outRes, Path outKt) throws Exception {
        List<Entry> strings = new ArrayList<>();
        List<Entry> arrays = new ArrayList<>();
        if (Files.exists(xml)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.toFile());
            NodeList nodes = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                // Only element children of the root count; other nodes, and tags other than string
                // and string-array, are skipped.
                if (!(nodes.item(i) instanceof Element e)) continue;
                String name = e.getAttribute("name");
                if (e.getTagName().equals("string")) {
                    // getTextContent joins the text of nested nodes, so markup inside a string
                    // keeps its text but loses its tags.
                    strings.add(new Entry("string", name, List.of(unescape(e.getTextContent()))));
                } else if (e.getTagName().equals("string-array")) {
                    List<String> items = new ArrayList<>();
                    NodeList children = e.getElementsByTagName("item");
                    for (int j = 0; j < children.getLength(); j++) items.add(unescape(children.item(j).getTextContent()));
                    arrays.add(new Entry("string-array", name, items));
                }
            }
        }
        // Sorting by name makes record order, offsets and the batch split depend on the names, not
        // on their order in the XML.
        strings.sort(Comparator.comparing(Entry::name));
        arrays.sort(Comparator.comparing(Entry::name));
        Base64.Encoder b64 = Base64.getEncoder();
        StringBuilder cvr = new StringBuilder();
        Map<String, long[]> spans = new HashMap<>();
        for (List<Entry> group : List.of(strings, arrays)) {
            for (Entry entry : group) {
                StringJoiner data = new StringJoiner(",");
                // Values are Base64 of their UTF-8 bytes, whose alphabet holds no comma, bar or
                // newline, so those separators cannot appear inside a value.
                for (String v : entry.values()) data.add(b64.encodeToString(v.getBytes(StandardCharsets.UTF_8)));
                // For example a string app_name with value Hi gives the record
                // string|app_name|SGk=, which is 20 bytes long.
                String record = entry.type() + "|" + entry.name() + "|" + data;
                // Offsets count UTF-8 bytes, as written to the file, not Java chars: after that
                // first record and its newline, the next offset is 21.
                long offset = cvr.toString().getBytes(StandardCharsets.UTF_8).length;
                long size = record.getBytes(StandardCharsets.UTF_8).length;
                spans.put(entry.type() + ":" + entry.name(), new long[] {offset, size});
                cvr.append(record).append('\n');
            }
        }
        String cvrPath = "values/strings.commonMain.cvr";
        Files.createDirectories(outRes.resolve("values"));
        Files.writeString(outRes.resolve(cvrPath), cvr.toString(), StandardCharsets.UTF_8);

        // per is the string count divided by 15 and rounded up, at least 1: 40 strings give per 3,
        // so batches 0 to 12 hold 39 strings, batch 13 holds the last one and batch 14 holds none.
        int per = Math.max(1, (strings.size() + STRING_BATCHES - 1) / STRING_BATCHES);
        for (int batch = 0; batch < STRING_BATCHES; batch++) {
            // Clamping both bounds to the list size gives empty sublists past the end instead of
            // throwing.
            List<Entry> part = strings.subList(Math.min(strings.size(), batch * per), Math.min(strings.size(), (batch + 1) * per));
            writeCollector(outKt, "String" + batch, "StringResource", part, spans, cvrPath);
        }
        writeCollector(outKt, "Array0", "StringArrayResource", arrays, spans, cvrPath);
    }

    /**
     * Writes a private object with one lazy resource per entry, an internal accessor on Res.string
     * or Res.array for each, and a function that puts each resource into the map under its name.
     */
    static void writeCollector(Path outKt, String batch, String type, List<Entry> entries, Map<String, long[]> spans, String cvrPath) throws IOException {
        String holder = "CommonMain" + batch;
        // Any type but StringResource gets the Res.array accessor object.
        String accessorObject = type.equals("StringResource") ? "string" : "array";
        StringBuilder kt = new StringBuilder();
        kt.append("// Written by build/BuildPrep.java from src/main/composeResources/values/strings.xml.\n");
        kt.append("@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)\n\n");
        kt.append("package ").append(RES_PACKAGE).append("\n\n");
        kt.append("import org.jetbrains.compose.resources.ResourceItem\n");
        kt.append("import org.jetbrains.compose.resources.").append(type).append("\n\n");
        kt.append("private object ").append(holder).append(" {\n");
        for (Entry e : entries) {
            long[] span = spans.get(e.type() + ":" + e.name());
            kt.append("    val `").append(e.name()).append("`: ").append(type).append(" by lazy {\n");
            kt.append("        ").append(type).append("(\"").append(e.type().equals("string") ? "string" : "array").append(":")
                    .append(e.name()).append("\", \"").append(e.name()).append("\",\n");
            // Each ResourceItem has an empty qualifier set and points at the cvr file with the
            // record's byte offset and size.
            kt.append("            setOf(ResourceItem(setOf(), \"").append(RES_DIR).append(cvrPath).append("\", ")
                    .append(span[0]).append(", ").append(span[1]).append(")))\n");
            kt.append("    }\n");
        }
        kt.append("}\n\n");
        for (Entry e : entries) {
            kt.append("internal val Res.").append(accessorObject).append(".`").append(e.name()).append("`: ").append(type)
                    .append("\n    get() = ").append(holder).append(".`").append(e.name()).append("`\n\n");
        }
        kt.append("internal fun _collectCommonMain").append(batch).append("Resources(map: MutableMap<String, ").append(type).append(">) {\n");
        for (Entry e : entries) {
            kt.append("    map.put(\"").append(e.name()).append("\", ").append(holder).append(".`").append(e.name()).append("`)\n");
        }
        kt.append("}\n");
        Files.writeString(outKt.resolve(batch + ".commonMain.kt"), kt.toString(), StandardCharsets.UTF_8);
    }

    /** Android resource escapes: \n, \t, \', \", \\ and \@. */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A lone backslash at the end is kept; otherwise the escaped character is kept without
            // its backslash, so \\ gives one backslash and \' gives a quote.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                switch (n) {
                    case 'n' -> b.append('\n');
                    case 't' -> b.append('\t');
                    default -> b.append(n);
                }
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Does nothing unless from is a folder; only files are visited, so empty subfolders are not
     * recreated, and existing files at the destination are overwritten.
     */
    static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) return;
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path dest = to.resolve(from.relativize(file).toString());
                Files.createDirectories(dest.getParent());
                Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Does nothing when dir is missing; otherwise deletes each file, then each folder once it is
     * empty, and dir itself last.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                Files.delete(d);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
