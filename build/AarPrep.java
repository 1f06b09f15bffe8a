/*
 * Build step run by Maven in generate-sources (JDK only): puts the AARs' classes into
 * target/classes, extracts their resources in a form that aapt v1 links, runs aapt over the app's
 * and the AARs' resources, writes the R classes (the app's, and each library package's own
 * entries with the final ids) and the test_config.properties that Robolectric reads.
 * Arguments: project folder, build folder, framework apk for aapt's -I.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Everything runs once inside main, and the static helpers share no state. Steps run in this
 * order: extract the AARs, link with aapt, write the library R classes from aapt's symbols, then
 * write the Robolectric config.
 */
public class AarPrep {
    /**
     * Serves two purposes: it is the package whose AAR entries get no separate R class, and it is
     * the custom package named in the test config.
     */
    static final String APP_PACKAGE = "com.zenrelin.original";

    public static void main(String[] args) throws Exception {
        Path project = Paths.get(args[0]), target = Paths.get(args[1]);
        String framework = args[2];
        Path classes = target.resolve("classes"), rDir = target.resolve("generated-sources/r");
        // aapt writes its R.txt here through --output-text-symbols, and the final ids are read
        // back from that file once aapt has finished.
        Path symbols = target.resolve("aapt");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);
        Files.createDirectories(symbols);
        // aars.txt holds AAR paths joined by the platform path separator. trim stops a trailing
        // newline from ending up in the last path, and an empty file means no AARs at all.
        String list = Files.readString(target.resolve("aars.txt")).trim();
        // -m with -J makes aapt write the app's R.java under rDir in folders named after its
        // manifest package. --auto-add-overlay lets each AAR's res folder, added below as a
        // further -S, bring in resources that the app's folder does not declare.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
            "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", framework, "-m",
            "-J", rDir.toString(), "--output-text-symbols", symbols.toString(),
            "-F", target.resolve("resources.ap_").toString(),
            "-A", project.resolve("src/main/assets").toString(),
            "-S", project.resolve("src/main/res").toString()));
        // Keyed by library package, so R classes are written in sorted package order. Two AARs
        // that declare one package merge their R.txt lines into a single list, and writeR removes
        // the duplicates.
        Map<String, List<String>> libraryEntries = new TreeMap<>();
        for (String aar : list.isEmpty() ? new String[0] : list.split(File.pathSeparator)) {
            // replace removes every ".aar" in the file name, so "core-1.0.aar" becomes "core-1.0".
            // AARs with the same file name in different folders share one extraction folder.
            String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
            Path res = target.resolve("aar").resolve(name).resolve("res");
            // Both stay unset unless the AAR has a manifest and an R.txt. Without them the AAR
            // gets no library R class.
            String pkg = null;
            List<String> rTxt = List.of();
            try (ZipFile zip = new ZipFile(aar)) {
                Map<String, String> resFiles = new TreeMap<>();
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    // && binds tighter than ||, so this matches classes.jar, or any .jar under
                    // libs/. Classes from later AARs overwrite same-named ones from earlier AARs.
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (n.startsWith("res/")) {
                        // The key drops the "res/" prefix. For example, "values/values.xml" maps
                        // to the full entry name "res/values/values.xml".
                        resFiles.put(n.substring(4), n);
                    } else if (n.equals("AndroidManifest.xml")) {
                        // Reads the package attribute as text, so it needs a plain-text manifest
                        // with the value in double quotes. The first match is used.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        // Splits on "\n" only. On CRLF files the lines keep a trailing "\r", which
                        // writeR's trim removes.
                        rTxt = Arrays.asList(read(zip, e).split("\n"));
                    }
                }
                // An AAR with no res entries adds no -S folder, but its classes and R entries are
                // still used.
                if (!resFiles.isEmpty()) {
                    extractResources(zip, resFiles, res);
                    command.add("-S");
                    command.add(res.toString());
                }
            }
            // A library R class is only written for a found package that differs from the app's
            // and has R.txt lines.
            if (pkg != null && !pkg.equals(APP_PACKAGE) && !rTxt.isEmpty()) {
                libraryEntries.computeIfAbsent(pkg, k -> new ArrayList<>()).addAll(rTxt);
            }
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // A non-zero exit stops the build before any R class or test config is written.
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> finalIds = new HashMap<>();
        // Each line reads "type class name value". For example, "int string app_name 0x7f0b0001"
        // gives the key "string app_name" and the value "int 0x7f0b0001". The split limit of 4
        // keeps an array value with spaces, such as "{ 0x7f01, 0x7f02 }", whole in p[3].
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) finalIds.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        // The ids come from this aapt run, not from the AAR's own R.txt values. This way library
        // code sees the same ids as the linked resource table.
        for (Map.Entry<String, List<String>> lib : libraryEntries.entrySet()) {
            writeR(rDir, lib.getKey(), lib.getValue(), finalIds);
        }

        // Placed under test-classes so that Robolectric finds it on the test classpath in this
        // package folder.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
            + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static String read(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Files.copy reads only the current entry, up to its end, before getNextEntry moves on.
     */
    static void unjar(InputStream jarStream, Path out) throws IOException {
        ZipInputStream in = new ZipInputStream(jarStream);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // Skips each jar's manifest so the jars do not overwrite one another's manifest in the
            // classes folder.
            if (e.isDirectory() || e.getName().startsWith("META-INF/MANIFEST")) continue;
            Path file = out.resolve(e.getName()).normalize();
            // normalize followed by startsWith drops entries whose names climb out of the output
            // folder, such as "../x.class".
            if (!file.startsWith(out)) continue;
            // The parent folders are created per file, since a jar need not list its directories
            // as entries.
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Copies res/, rewriting the XML that aapt v1 rejects into forms it accepts. */
    static void extractResources(ZipFile zip, Map<String, String> files, Path res) throws IOException {
        // Macros from every values*.xml file are gathered before any file is written, so a
        // reference resolves whatever folder it sits in. If a name is defined twice, the file
        // later in sorted order wins.
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (String n : files.values()) {
            if (n.startsWith("res/values") && n.endsWith(".xml")) {
                Matcher m = macro.matcher(read(zip, zip.getEntry(n)));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Map.Entry<String, String> f : files.entrySet()) {
            Path file = res.resolve(f.getKey());
            Files.createDirectories(file.getParent());
            ZipEntry e = zip.getEntry(f.getValue());
            if (!f.getKey().endsWith(".xml")) {
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                }
                continue;
            }
            String text = read(zip, e);
            // Removes the macro definitions themselves, after their values were collected above.
            text = macro.matcher(text).replaceAll("");
            // Replaces a reference only when "<" or a quote follows it. This way "@macro/a" does
            // not touch "@macro/ab".
            for (Map.Entry<String, String> m : macros.entrySet()) {
                text = text.replace("@macro/" + m.getKey() + "<", m.getValue() + "<")
                    .replace("@macro/" + m.getKey() + "\"", m.getValue() + "\"");
            }
            // In values folders these rewrites turn an id tag into an item with type="id" and a
            // dimen ending in % into an item with type="dimen". They also drop format from attrs
            // named android:, whether format comes before or after the name.
            if (f.getKey().startsWith("values")) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>")
                    .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
            } else {
                // Only double-quoted references change. "@id/" becomes "@+id/", so aapt declares
                // the id even when no values file does.
                text = text.replace("\"@id/", "\"@+id/");
            }
            Files.writeString(file, text);
        }
    }

    /** One R class for a library package: its own R.txt entries with the ids aapt gave them. */
    static void writeR(Path rDir, String pkg, List<String> entries, Map<String, String> finalIds) throws IOException {
        // TreeMap keyed by resource type, so the nested classes come out in sorted order.
        Map<String, StringBuilder> types = new TreeMap<>();
        Set<String> done = new HashSet<>();
        for (String line : entries) {
            String[] p = line.trim().split(" ", 4);
            // The set of "type name" keys skips repeats, which arise from merged lists or
            // duplicate lines. Lines with fewer than three parts are skipped as well.
            if (p.length < 3 || !done.add(p[1] + " " + p[2])) continue;
            String value = finalIds.get(p[1] + " " + p[2]);
            // Entries that aapt gave no id are left out of the class.
            if (value == null) continue;
            String[] tv = value.split(" ", 2);
            // An int[] value is copied as aapt wrote it, for example "{ 0x7f01, 0x7f02 }", which
            // is already a valid Java array initializer.
            String decl = tv[0].equals("int[]")
                ? "public static int[] " + p[2] + " = " + tv[1] + ";"
                : "public static int " + p[2] + " = " + tv[1] + ";";
            types.computeIfAbsent(p[1], k -> new StringBuilder()).append("    ").append(decl).append('\n');
        }
        StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            java.append("  public static final class ").append(t.getKey()).append(" {\n")
                .append(t.getValue()).append("  }\n");
        }
        java.append("}\n");
        Path file = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, java.toString());
    }
}
