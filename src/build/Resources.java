/*
 * Work runs in one fixed order inside main. The AAR jars are spread into target/classes and
 * target/test-classes while their service files are merged in memory. Each library's res is
 * rewritten by mend, and the ids read from the committed R.java are pinned through a generated
 * public.xml. A shim package is built, and a single aapt link produces resources.ap_ and an R.txt
 * that feeds both the library R classes and the final comparison. The only shared state is the
 * static target and base, which every helper resolves paths from, so main sets them before calling
 * anything else.
 */
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The resource step: unpacks the AAR libraries, mends their resources for Debian's aapt, links them with
 * src/main/res keeping the ids of the committed R.java, writes the libraries' R classes and Robolectric's config.
 * Run as `java src/build/Resources.java target`.
 */
public class Resources {
    /**
     * Passed to aapt with -I so android: references resolve against the platform's resources; the
     * path is fixed, so that package has to be installed.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * target is the absolute output folder from the first argument; base, its parent, is where
     * every src/main path is resolved.
     */
    static Path target, base;

    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]).toAbsolutePath();
        base = target.getParent();
        // A test AAR that is also on the main list is dropped, so its classes go into classes only
        // once.
        List<String> aars = list("aars.txt"), testAars = new ArrayList<>(list("test-aars.txt"));
        testAars.removeAll(aars);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        // TreeMaps write service files in name order; each buffer gathers one META-INF/services
        // file from every jar, so providers from several libraries add up instead of the last copy
        // winning.
        Map<String, ByteArrayOutputStream> services = new TreeMap<>(), testServices = new TreeMap<>();
        List<Path> libraryRes = new ArrayList<>();
        // Keyed by the library's manifest package; the LinkedHashSet joins AARs that share a
        // package and drops identical R.txt lines.
        Map<String, Set<String>> librarySymbols = new LinkedHashMap<>();
        for (String aar : aars) {
            // Each AAR gets a folder named after its file, e.g. /x/core-1.0.aar unpacks into
            // target/aars/core-1.0.
            Path dir = target.resolve("aars").resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            unpack(aar, classes, services, dir);
            // Only the mended copy goes to the link; the untouched res folder stays beside it.
            if (Files.isDirectory(dir.resolve("res"))) libraryRes.add(mend(dir));
            Path txt = dir.resolve("R.txt");
            // An AAR whose R.txt is absent or empty yields no R class.
            if (Files.exists(txt) && Files.size(txt) > 0) {
                String pkg = attribute(Files.readString(dir.resolve("AndroidManifest.xml")), "package");
                librarySymbols.computeIfAbsent(pkg, k -> new LinkedHashSet<>()).addAll(Files.readAllLines(txt));
            }
        }
        // A null dir keeps only the jars of test-only AARs; their resources and manifests are not
        // extracted.
        for (String aar : testAars) unpack(aar, testClasses, testServices, null);
        writeServices(classes, services);
        writeServices(testClasses, testServices);

        // These three steps precede the link because public.xml and the shim apk are both inputs
        // of the aapt command.
        Map<String, Map<String, Integer>> committed = readCommittedR();
        Path publicRes = publicXml(committed);
        Path shim = shim();
        Path out = Files.createDirectories(target.resolve("aapt"));
        // -m with -J writes R.java under package folders, and --auto-add-overlay lets later
        // folders add resources the earlier ones lack. The order of -S matters: aapt lets the
        // earlier folder win a clash, so src/main/res and public.xml come before every library
        // folder.
        List<String> link = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(), "-S", publicRes.toString()));
        for (Path res : libraryRes) link.addAll(List.of("-S", res.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) link.addAll(List.of("-A", assets.toString()));
        // The -I packages are only bases that references resolve against; --output-text-symbols
        // makes aapt write R.txt into target/aapt, which is read right after.
        link.addAll(List.of("-I", FRAMEWORK, "-I", shim.toString(), "-J", out.resolve("java").toString(),
                "--output-text-symbols", out.toString(), "-F", target.resolve("resources.ap_").toString()));
        // Made before the run, since -J names a folder that aapt writes into.
        Files.createDirectories(out.resolve("java"));
        run(link);

        Map<String, String> merged = new HashMap<>();
        // Lines read 'int type name value' or 'int[] styleable name { ... }'; the limit of 4 keeps
        // a spaced array value whole. Example: 'int string app_name 0x7f0e001b' gives key 'string
        // app_name' and value '0x7f0e001b'.
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            merged.put(p[1] + " " + p[2], p[3]);
        }
        // Library R classes are written first, then R.java is checked; that check throws, so no
        // test config is written when ids differ.
        writeLibraryR(librarySymbols, merged);
        checkCommittedR(committed, merged);

        // Robolectric looks for test_config.properties under com/android/tools on the test class
        // path; all values are absolute paths because target and base are.
        Path config = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        // Without src/main/assets an empty target/assets folder is made, so the property still
        // names a folder that exists.
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + (Files.isDirectory(assets) ? assets : Files.createDirectories(target.resolve("assets"))) + "\n"
                + "android_custom_package=com.alritro.wefix\n");
    }

    /**
     * Entries are split on the platform path separator; a blank file gives an empty list, since
     * splitting an empty string would yield one empty entry.
     */
    static List<String> list(String name) throws IOException {
        String text = Files.readString(target.resolve(name)).trim();
        return text.isEmpty() ? List.of() : List.of(text.split(File.pathSeparator));
    }

    /** Copies the AAR's classes.jar and libs/*.jar into classes, and (when dir is given) the rest of it into dir. */
    static void unpack(String aar, Path classes, Map<String, ByteArrayOutputStream> services, Path dir) throws IOException {
        // Nested jars are read as streams straight from the AAR, without extracting them to disk
        // first.
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.isDirectory()) continue;
                String name = e.getName();
                // Only classes.jar and jars under libs/ are merged into classes; every other entry
                // is AAR content for dir.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Every jar has its own MANIFEST.MF, and each copy would overwrite the
                            // previous one, so it is skipped.
                            if (c.isDirectory() || c.getName().equals("META-INF/MANIFEST.MF")) continue;
                            if (c.getName().startsWith("META-INF/services/")) {
                                // transferTo reads only to the end of the current entry. The added
                                // newline keeps a file without a trailing newline from joining its
                                // last line to the next jar's first line.
                                jar.transferTo(services.computeIfAbsent(c.getName(), k -> new ByteArrayOutputStream()));
                                services.get(c.getName()).write('\n');
                                continue;
                            }
                            Path to = classes.resolve(c.getName());
                            Files.createDirectories(to.getParent());
                            // REPLACE_EXISTING lets a class from a later jar or AAR overwrite the
                            // same path from an earlier one, so list order decides duplicates.
                            Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } else if (dir != null) {
                    Path to = dir.resolve(name);
                    Files.createDirectories(to.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Runs after all AARs are unpacked, so each merged services file is written once with its full
     * contents.
     */
    static void writeServices(Path classes, Map<String, ByteArrayOutputStream> services) throws IOException {
        for (Map.Entry<String, ByteArrayOutputStream> s : services.entrySet()) {
            Path to = classes.resolve(s.getKey());
            Files.createDirectories(to.getParent());
            Files.write(to, s.getValue().toByteArray());
        }
    }

    /**
     * Group 1 is the macro's name and group 2 its text, which may hold no markup.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Finds a -vNN qualifier followed by another qualifier or the end, e.g. values-night-v31 gives
     * 31 and drawable-v21 gives 21.
     */
    static final Pattern NEW_VERSION = Pattern.compile("-v(\\d+)(-|$)");

    /** Writes a copy of the library's res that Debian's aapt (API 29) accepts. */
    static Path mend(Path dir) throws IOException {
        Path res = dir.resolve("res"), mended = dir.resolve("res-mended");
        Map<String, String> macros = new HashMap<>();
        List<Path> files;
        // The file list is walked twice. The first pass gathers every macro of the library, so a
        // reference resolves even when its macro sits in another file.
        try (Stream<Path> walk = Files.walk(res)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        for (Path f : files) {
            if (!f.toString().endsWith(".xml")) continue;
            Matcher m = MACRO.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = NEW_VERSION.matcher(folder);
            // Folders for API levels above 29 are left out entirely: values-v31 is skipped, while
            // values-v29 and mipmap-anydpi-v26 are kept.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path to = mended.resolve(res.relativize(f));
            Files.createDirectories(to.getParent());
            // Non-XML files such as images are copied unchanged.
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String text = Files.readString(f);
            // In values folders, <id .../> becomes <item type="id">. Macro definitions are dropped
            // once they have been gathered, and a dimen whose value ends in %, e.g. 50%, becomes
            // <item type="dimen">.
            if (folder.startsWith("values")) {
                text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                text = MACRO.matcher(text).replaceAll("");
                text = text.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
                // A redeclared android: attr loses its format attribute. $ is escaped because the
                // lambda's result is read as a replacement string, where $ would start a group
                // reference.
                text = Pattern.compile("<attr ([^>]*)name=\"android:([^\"]+)\"([^>]*)>").matcher(text).replaceAll(
                        r -> ("<attr " + r.group(1) + "name=\"android:" + r.group(2) + "\"" + r.group(3) + ">")
                                .replaceAll(" format=\"[^\"]*\"", "").replace("$", "\\$"));
            }
            // Up to five passes expand a macro whose value itself uses @macro/; any reference
            // still left after five stays as written.
            for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
                text = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text)
                        .replaceAll(r -> macros.get(r.group(1)).replace("$", "\\$"));
            }
            // In layouts every "@id/ reference becomes "@+id/, so aapt creates the id when no
            // values file declares it.
            if (folder.startsWith("layout")) text = text.replace("\"@id/", "\"@+id/");
            Files.writeString(to, text);
        }
        // The returned folder is what main passes to aapt with -S.
        return mended;
    }

    /**
     * Takes the first name="value" pair preceded by whitespace, so package does not match inside
     * android:package; returns null when the pair is absent.
     */
    static String attribute(String xml, String name) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]+)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /**
     * A 'class X {' line other than R sets the current type, and each later 'int name = number;'
     * line is stored under it. Values must be decimal: a hex literal or an int[] field doesn't
     * match and is not read.
     */
    static Map<String, Map<String, Integer>> readCommittedR() throws IOException {
        Map<String, Map<String, Integer>> r = new LinkedHashMap<>();
        String type = null;
        for (String line : Files.readAllLines(base.resolve("src/main/java/com/alritro/wefix/R.java"))) {
            Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
            Matcher f = Pattern.compile("int (\\w+) = (\\d+);").matcher(line);
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            else if (f.find()) r.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(f.group(1), Integer.parseInt(f.group(2)));
        }
        return r;
    }

    /** The resources that src/main/res defines, as type and R field name. */
    static Set<String> defined() throws IOException {
        Set<String> names = new HashSet<>();
        // Only these tags yield names. attr and declare-styleable are not collected, and an <item>
        // without a type attribute is skipped.
        Pattern value = Pattern.compile("<(string|color|style|dimen|bool|integer|array|string-array|integer-array|plurals|item)\\s[^>]*?name=\"([^\"]+)\"[^>]*>");
        try (Stream<Path> walk = Files.walk(base.resolve("src/main/res"))) {
            for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The type is the folder name before its first qualifier, so layout-land gives
                // layout. Outside values, each file names one resource by its name up to the first
                // dot, so drawable/btn.9.png gives 'drawable btn'.
                String folder = f.getParent().getFileName().toString().split("-")[0];
                String file = f.getFileName().toString();
                if (!folder.equals("values")) {
                    names.add(folder + " " + file.substring(0, file.indexOf('.')));
                    continue;
                }
                Matcher m = value.matcher(Files.readString(f));
                while (m.find()) {
                    // Every *array tag counts as array, and <item> takes its type attribute. Dots
                    // in a name become underscores to match R fields, e.g. style Theme.App gives
                    // 'style Theme_App'.
                    String t = m.group(1), type = t.contains("array") ? "array" : t;
                    if (t.equals("item")) type = attribute(m.group(), "type");
                    if (type != null) names.add(type + " " + m.group(2).replace('.', '_'));
                }
            }
        }
        return names;
    }

    static Path publicXml(Map<String, Map<String, Integer>> committed) throws IOException {
        Set<String> defined = defined();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Every committed id is declared first, so its <public> entry has a resource to attach to
        // even if no layout or values file creates it.
        for (String id : committed.getOrDefault("id", Map.of()).keySet()) {
            xml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        }
        for (Map.Entry<String, Map<String, Integer>> type : committed.entrySet()) {
            for (Map.Entry<String, Integer> e : type.getValue().entrySet()) {
                // Other types are pinned only when src/main/res defines the name. The rest get
                // numbers from aapt and are still compared later in checkCommittedR.
                if (!type.getKey().equals("id") && !defined.contains(type.getKey() + " " + e.getKey())) continue;
                // Style names turn underscores back into dots, since R.java spells Theme.App as
                // Theme_App.
                String name = type.getKey().equals("style") ? e.getKey().replace('_', '.') : e.getKey();
                // Example: a committed value of 2131230720 is written as id="0x7f080000".
                xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type.getKey(), name, e.getValue()));
            }
        }
        Path dir = Files.createDirectories(target.resolve("public-res/values"));
        Files.writeString(dir.resolve("public.xml"), xml.append("</resources>\n"));
        // Returns public-res, the parent of values, as a resource folder for -S.
        return dir.getParent();
    }

    /** A tiny "android" package holding android:lStar, which framework-res of API 29 lacks. */
    static Path shim() throws Exception {
        Path dir = Files.createDirectories(target.resolve("shim/res/values"));
        int id;
        // The loader has no parent, so android.R$attr comes only from the jar named in
        // android-all.txt. The static lStar field holds the framework's id for that attr.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{Paths.get(Files.readString(target.resolve("android-all.txt")).trim()).toUri().toURL()}, null)) {
            id = loader.loadClass("android.R$attr").getField("lStar").getInt(null);
        }
        // The <public> entry makes the shim expose lStar under exactly that id.
        Files.writeString(dir.resolve("attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/>"
                + String.format("<public type=\"attr\" name=\"lStar\" id=\"0x%08x\"/></resources>\n", id));
        Path manifest = target.resolve("shim/AndroidManifest.xml");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = target.resolve("shim/shim.apk");
        // -x asks aapt for non-application resource ids, which the framework-range id pinned in
        // attrs.xml needs; the apk is used only as an -I base of the main link.
        run(List.of("aapt", "package", "-f", "-x", "-M", manifest.toString(), "-S", dir.getParent().toString(), "-F", apk.toString()));
        return apk;
    }

    static void writeLibraryR(Map<String, Set<String>> librarySymbols, Map<String, String> merged) throws IOException {
        Path root = target.resolve("generated-sources/r");
        for (Map.Entry<String, Set<String>> lib : librarySymbols.entrySet()) {
            // The app's own package is skipped, since its R class is the committed R.java.
            if (lib.getKey().equals("com.alritro.wefix")) continue;
            // TreeMap orders the nested classes by type name, so the output is the same from run
            // to run.
            Map<String, StringBuilder> types = new TreeMap<>();
            Set<String> seen = new HashSet<>();
            for (String line : lib.getValue()) {
                String[] p = line.split(" ", 4);
                // Values come from the linked R.txt rather than the library's own, so library code
                // sees the ids aapt assigned. A symbol absent from the link, or already seen, is
                // skipped.
                String value = merged.get(p[1] + " " + p[2]);
                if (value == null || !seen.add(p[1] + " " + p[2])) continue;
                // int[] values keep R.txt's '{ 0x..., 0x... }' form, which is also a valid Java
                // array initializer.
                String field = p[0].equals("int[]") ? "int[] " + p[2] + " = " + value : "int " + p[2] + " = " + value;
                types.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("    public static final ").append(field).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n")
                    .append(fields).append("  }\n"));
            // The path follows the package, e.g. androidx.core writes androidx/core/R.java.
            Path file = root.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }
    }

    static void checkCommittedR(Map<String, Map<String, Integer>> committed, Map<String, String> merged) {
        List<String> wrong = new ArrayList<>(), missing = new ArrayList<>();
        // Every committed field must exist in the link with the same number. Integer.decode reads
        // R.txt's hex, e.g. '0x7f080000' equals 2131230720.
        committed.forEach((type, fields) -> fields.forEach((name, id) -> {
            String value = merged.get(type + " " + name);
            if (value == null) missing.add(type + "/" + name);
            else if (Integer.decode(value).intValue() != id) wrong.add(type + "/" + name + " " + value + " != R.java " + id);
        }));
        // Missing names are reported before differing ids, and either one stops the build with the
        // full list.
        if (!missing.isEmpty()) throw new IllegalStateException("Resources of R.java not defined: " + missing);
        if (!wrong.isEmpty()) throw new IllegalStateException("Resource ids differ from R.java: " + wrong);
    }

    static void run(List<String> command) throws Exception {
        // inheritIO sends aapt's output to this process's console; a non-zero exit stops the build
        // and puts the whole command in the message.
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }
}
