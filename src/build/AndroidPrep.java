// Build helper, run by exec-maven-plugin as a Java single-file program:
//   java src/build/AndroidPrep.java key=value ...
// 1. unzips every AAR that maven-dependency-plugin copied to target/aars/<scope>/,
// 2. puts the AARs' classes.jar (+ libs/*.jar) contents into target/classes (compile scope)
//    or target/test-classes (test scope),
// 3. rewrites AAR resources that Debian's aapt (v1) can't read (aapt2-only syntax),
// 4. builds a tiny "android" include package for framework resources newer than the
//    API 29 framework-res.apk (ids taken from android-all's android.R),
// 5. merges the compile-scope libraries' manifest entries into a copy of the app's manifest,
// 6. runs aapt to produce the app's R.java and the resource apk,
// 7. writes an R class per library package from its R.txt, with the app's ids.
import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Runs as a single main. Its helpers share no state besides opt, and each step reads the files the
 * earlier steps wrote.
 */
public class AndroidPrep {
    /**
     * Filled from the key=value arguments. main reads basedir, buildDir, classesDir,
     * testClassesDir, genDir, apk, aapt, frameworkRes, androidAll and skipR; a missing one comes
     * back null and main fails on it.
     */
    static Map<String, String> opt = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            // Splits at the first '=' only, so "apk=out/a=b.apk" gives key apk and value
            // "out/a=b.apk". An argument without '=' gives -1, and substring throws.
            int i = a.indexOf('=');
            opt.put(a.substring(0, i), a.substring(i + 1));
        }
        Path base = Paths.get(opt.get("basedir"));
        Path target = Paths.get(opt.get("buildDir"));
        Path aars = target.resolve("aars");
        Path work = target.resolve("aar");
        Path classes = Paths.get(opt.get("classesDir"));
        Path testClasses = Paths.get(opt.get("testClassesDir"));
        Path gen = Paths.get(opt.get("genDir"));
        Path apk = Paths.get(opt.get("apk"));
        // The app manifest's place is fixed under basedir. After step 5 this variable points to
        // the merged copy.
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        String aapt = opt.get("aapt");
        Path frameworkRes = Paths.get(opt.get("frameworkRes"));
        Path androidAll = Paths.get(opt.get("androidAll"));

        // work and gen are rebuilt each run, so files of a removed AAR or library R class don't
        // remain. The class directories are not cleared; unzip overwrites existing entries
        // instead.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // 1+2: unzip AARs, copy their classes onto the class paths.
        List<Path> libDirs = new ArrayList<>();
        // Compile comes before test. Only compile-scope AARs are added to libDirs, so test AARs
        // add classes but no resources, manifest entries or R classes.
        for (String scope : List.of("compile", "test")) {
            Path dir = aars.resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorting makes the unzip order fixed: when two AARs hold the same class file, the
                // one sorted last overwrites the other.
                files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : files) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = work.resolve(name);
                // Every entry is unpacked, because later steps need res, R.txt, the manifest and
                // libs.
                unzip(aar, out, e -> true);
                Path dest = scope.equals("test") ? testClasses : classes;
                List<Path> jars = new ArrayList<>();
                // classes.jar goes first, then the jars under libs in sorted order.
                if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
                Path libs = out.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                    }
                }
                for (Path jar : jars) unzip(jar, dest, AndroidPrep::keepClassEntry);
                if (!scope.equals("test")) libDirs.add(out);
            }
        }

        // 3: make library resources digestible for aapt v1.
        // The app's own res is rewritten too, in a copy (src/ is never touched).
        Path appResCopy = target.resolve("aapt/app-res");
        // Deleted and copied again each run, so the rewrites always start from the files under
        // src.
        deleteTree(appResCopy);
        copyTree(appRes, appResCopy);
        // Macros are gathered from every library and the app before any file is rewritten, because
        // rewriteRes deletes the definitions. For equal names the later put wins, and the app copy
        // is read last.
        Map<String, String> macros = new HashMap<>();
        for (Path lib : libDirs) collectMacros(lib.resolve("res"), macros);
        collectMacros(appResCopy, macros);
        for (Path lib : libDirs) rewriteRes(lib.resolve("res"), macros);
        rewriteRes(appResCopy, macros);

        // 4: framework resources referenced by libraries but missing from API 29 framework-res.
        Set<String> fw = frameworkPublicResources(aapt, frameworkRes, target.resolve("aapt/framework-public.txt"));
        Set<String> used = new TreeSet<>();
        // Reads the original app res; a reference is counted once, even if several files use it.
        for (Path lib : libDirs) collectFrameworkRefs(lib.resolve("res"), used);
        collectFrameworkRefs(appRes, used);
        // What remains is used but not public in the API 29 framework, for example attr/lStar.
        used.removeAll(fw);
        // The framework apk is always the first include. The extra package is appended only when
        // at least one name resolved to an id.
        List<String> includes = new ArrayList<>(List.of(frameworkRes.toString()));
        if (!used.isEmpty()) {
            Path extra = buildFrameworkExtra(aapt, androidAll, used, target.resolve("aapt/android-extra"));
            if (extra != null) includes.add(extra.toString());
        }

        // 5: merge the libraries' manifest entries (meta-data, providers, services, ...) into the app's.
        Path merged = target.resolve("aapt/AndroidManifest.xml");
        // Steps 6 and 7 use the merged copy, so library entries reach aapt and manifestPackage
        // reads the merged package.
        mergeManifests(manifest, libDirs, merged);
        manifest = merged;

        // 6: aapt package.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-S", appResCopy.toString()));
        for (Path lib : libDirs) {
            Path res = lib.resolve("res");
            // A library res folder with no files is not passed to aapt.
            if (Files.isDirectory(res) && !isEmptyTree(res)) { cmd.add("-S"); cmd.add(res.toString()); }
        }
        for (String inc : includes) { cmd.add("-I"); cmd.add(inc); }
        Files.createDirectories(gen);
        Path symbols = target.resolve("aapt");
        // --output-text-symbols writes R.txt into target/aapt, and step 7 reads it from there.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", symbols.toString(), "-F", apk.toString()));
        cmd.add("-A");
        cmd.add(assets.toString());
        Files.createDirectories(apk.getParent());
        // The exact command line is saved so the aapt step can be rerun by hand.
        Files.writeString(target.resolve("aapt/aapt-command.txt"), String.join(" ", cmd) + "\n");
        run(cmd);

        // 7: an R class per library package, holding only the fields in that AAR's R.txt (as AGP
        //    does), with the app's ids. aapt's --extra-packages would copy every id into every
        //    package (125 MB of source for this app).
        Map<String, String> table = readSymbols(symbols.resolve("R.txt"));
        // Read from the merged manifest, so a library with the app's package is skipped below.
        String appPkg = manifestPackage(manifest);
        List<String> missing = new ArrayList<>();
        Set<String> written = new HashSet<>();
        // Packages whose R.java is committed in src/main/java (their ids are pinned in public.xml).
        written.addAll(List.of(opt.get("skipR").split(",")));
        for (Path lib : libDirs) {
            String pkg = manifestPackage(lib.resolve("AndroidManifest.xml"));
            Path rtxt = lib.resolve("R.txt");
            // A library without a manifest package has no R class to write, and one with the app's
            // package is already covered by the app's R.java.
            if (pkg == null || pkg.equals(appPkg)) continue;
            // A library without R.txt still gets an R class, with no inner classes.
            Map<String, String> libSymbols = Files.exists(rtxt) ? readSymbols(rtxt) : new LinkedHashMap<>();
            // The check comes after the symbols are read. For two AARs with one package the one
            // sorted first wins, and skipR packages are never written.
            if (!written.add(pkg)) continue;
            writeLibraryR(gen, pkg, libSymbols, table, missing);
        }
        // Lists at most three of the left-out fields as examples.
        if (!missing.isEmpty()) System.out.println("[AndroidPrep] note: " + missing.size() + " R.txt fields of libraries"
                + " name resources no longer in the merged set (left out), e.g. " + missing.subList(0, Math.min(3, missing.size())));
        System.out.println("[AndroidPrep] " + libDirs.size() + " AARs, " + written.size()
                + " library R packages, " + used.size() + " framework resources newer than API 29 -> " + apk);
    }

    /**
     * Filter for the classes copied onto the class paths. It drops module-info files at any depth,
     * the jar manifest and signature files; other META-INF entries are kept.
     */
    static boolean keepClassEntry(String name) {
        if (name.equals("module-info.class") || name.endsWith("/module-info.class")) return false;
        if (name.startsWith("META-INF/")) {
            // Only the part after "META-INF/" is compared without case, so "META-INF/CERT.rsa" is
            // dropped.
            String n = name.toUpperCase(Locale.ROOT);
            return !(n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith(".DSA"));
        }
        return true;
    }

    // ---- resource rewriting -------------------------------------------------------------------

    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    /**
     * Macro names may hold letters, digits, underscores and dots.
     */
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    /**
     * Matches both the self-closing and the empty-body form of <id>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(?:/>|>\\s*</id>)");
    /**
     * The lazy, DOTALL body matches each declare-styleable block on its own, even across lines.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    /**
     * Matches an attr that is self-closing, or has a body up to its first closing tag (enum or
     * flag children). The look-behind keeps "/>" from being read as an opening tag, and the
     * leading whitespace is part of the match, so a dropped attr takes its indent with it.
     */
    static final Pattern STYLEABLE_ATTR = Pattern.compile("\\s*<attr\\b[^>]*?(?:/>|(?<!/)>.*?</attr>)", Pattern.DOTALL);
    static final Pattern ATTR_NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern ATTR_FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
    static final Pattern ID_REF = Pattern.compile("=\"@id/");
    /**
     * Matches a dimen whose value is a percentage, like "30%" or "50%p".
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");

    /**
     * Only files directly inside values folders, such as values or values-v21, are searched; each
     * macro value is trimmed.
     */
    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher m = MACRO.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /**
     * Rewrites each XML file in place. Library files are changed inside the work copy of the AAR,
     * and app files inside the copy under target.
     */
    static void rewriteRes(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            String s = read(f), o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            // Values files get the value-syntax rewrites; every other file only gets the @id
            // rewrite.
            if (values) {
                s = MACRO.matcher(s).replaceAll("");                         // aapt2-only <macro>
                s = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>"); // aapt2-only <id>
                s = dedupeStyleableAttrs(s);                                  // aapt v1 rejects repeats
                // Example: <dimen name="w">30%</dimen> becomes <item name="w" type="dimen"
                // format="fraction">30%</item>.
                s = FRACTION_DIMEN.matcher(s).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>"); // 30% dimens
            } else {
                // Only references written as ="@id/ in an attribute are turned into @+id.
                s = ID_REF.matcher(s).replaceAll("=\"@+id/");              // aapt2 allows forward @id refs
            }
            // Repeats up to ten times so macros that point to macros resolve. If a = @macro/b and
            // b = x, the first pass turns @macro/a into @macro/b and the second into x. Unknown
            // names stay as written, which is why the loop needs the limit.
            for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
                Matcher m = MACRO_REF.matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    String v = macros.get(m.group(1));
                    // quoteReplacement keeps '$' and '\' in a value literal instead of reading
                    // them as group references.
                    m.appendReplacement(sb, Matcher.quoteReplacement(v != null ? v : m.group()));
                }
                m.appendTail(sb);
                s = sb.toString();
            }
            // The file is written only when something changed.
            if (!s.equals(o)) Files.writeString(f, s, StandardCharsets.UTF_8);
        }
    }

    /**
     * Rebuilds each declare-styleable block; text outside the blocks is copied unchanged.
     */
    static String dedupeStyleableAttrs(String s) {
        Matcher m = STYLEABLE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The seen set is per block, so two blocks can each declare the same attr.
            Set<String> seen = new HashSet<>();
            Matcher a = STYLEABLE_ATTR.matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) {
                Matcher n = ATTR_NAME.matcher(a.group());
                // An attr without a name attribute is keyed by its full text.
                String name = n.find() ? n.group(1) : a.group();
                String repl = seen.add(name) ? a.group() : "";                // drop repeated attrs
                // An android: attr loses its format even on its first use, and a dropped repeat
                // stays empty.
                if (name.startsWith("android:")) repl = ATTR_FORMAT.matcher(repl).replaceAll(""); // no re-definition of framework attrs
                a.appendReplacement(body, Matcher.quoteReplacement(repl));
            }
            a.appendTail(body);
            // The opening tag and closing tag are kept as they were, with the filtered body
            // between them.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- framework resources newer than API 29 --------------------------------------------------

    static final Pattern FW_ATTR_USE = Pattern.compile("(?:\\sandroid:|name=\"android:|\\?android:attr/|\\?android:|@android:attr/)([A-Za-z_][A-Za-z0-9_]*)");
    /**
     * Names may contain dots, for styles such as Theme.Material. Types outside this list are not
     * collected.
     */
    static final Pattern FW_REF = Pattern.compile("@android:(color|dimen|style|string|drawable|integer|bool|layout|anim|interpolator|id|fraction)/([A-Za-z_][A-Za-z0-9_.]*)");

    /**
     * Every android: attribute prefix counts as an attr use, so android:layout_width in a layout
     * adds attr/layout_width. Most of these are public and later removed by the removeAll in main.
     */
    static void collectFrameworkRefs(Path res, Set<String> out) throws IOException {
        if (!Files.isDirectory(res)) return;
        for (Path f : xmlFiles(res)) {
            String s = read(f);
            Matcher m = FW_ATTR_USE.matcher(s);
            while (m.find()) out.add("attr/" + m.group(1));
            m = FW_REF.matcher(s);
            while (m.find()) out.add(m.group(1) + "/" + m.group(2));
        }
    }

    static Set<String> frameworkPublicResources(String aapt, Path fwRes, Path cache) throws Exception {
        // When the cache file exists aapt is not run; deleting it forces a new dump.
        if (!Files.exists(cache)) {
            Files.createDirectories(cache.getParent());
            Process p = new ProcessBuilder(aapt, "dump", "resources", fwRes.toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Only entries of package 0x01 are matched; the second group is the hex flags word.
            Pattern spec = Pattern.compile("spec resource 0x01\\w+ android:(\\w+/[\\w.]+): flags=0x([0-9a-f]+)");
            List<String> names = new ArrayList<>();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    Matcher m = spec.matcher(line);
                    // A spec is public when bit 0x40000000 of its flags is set, so
                    // flags=0x40000000 is kept.
                    if (m.find() && (Long.parseLong(m.group(2), 16) & 0x40000000L) != 0) names.add(m.group(1)); // SPEC_PUBLIC
                }
            }
            // An empty result counts as a failure too, so an empty cache is never written.
            if (p.waitFor() != 0 || names.isEmpty()) throw new IllegalStateException("aapt dump of " + fwRes + " failed");
            Files.write(cache, names);
        }
        return new HashSet<>(Files.readAllLines(cache));
    }

    /**
     * Attrs that get a format in the extra package; all others are declared without one.
     */
    static final Map<String, String> ATTR_FORMATS = Map.of("lStar", "float");

    /**
     * Returns null when no name resolves, and the caller then adds no include.
     */
    static Path buildFrameworkExtra(String aapt, Path androidAll, Set<String> missing, Path dir) throws Exception {
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int n = 0;
        // The parent is null, so android.R comes only from the android-all jar, not from the
        // build's class path.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {androidAll.toUri().toURL()}, null)) {
            for (String tn : missing) {
                String type = tn.substring(0, tn.indexOf('/')), name = tn.substring(tn.indexOf('/') + 1);
                Integer id = null;
                try {
                    // Style names with dots map to fields with underscores: Theme.Foo is read as
                    // Theme_Foo.
                    Field f = Class.forName("android.R$" + type, true, cl).getField(name.replace('.', '_'));
                    id = f.getInt(null);
                } catch (ReflectiveOperationException e) {
                    // not a framework resource (e.g. a style-name false positive): leave it to aapt
                }
                if (id == null) continue;
                // The values are placeholders; what the app links against is the name and the id
                // pinned below. Types with no case, such as layout or anim, skip to the next name
                // and get no public entry.
                switch (type) {
                    case "attr":
                        String fmt = ATTR_FORMATS.get(name);
                        xml.append("  <attr name=\"").append(name).append('"')
                           .append(fmt != null ? " format=\"" + fmt + "\"" : "").append("/>\n");
                        break;
                    case "color": xml.append("  <color name=\"").append(name).append("\">#ff000000</color>\n"); break;
                    case "dimen": xml.append("  <dimen name=\"").append(name).append("\">0dp</dimen>\n"); break;
                    case "style": xml.append("  <style name=\"").append(name).append("\"/>\n"); break;
                    case "string": xml.append("  <string name=\"").append(name).append("\"></string>\n"); break;
                    case "integer": xml.append("  <integer name=\"").append(name).append("\">0</integer>\n"); break;
                    case "bool": xml.append("  <bool name=\"").append(name).append("\">false</bool>\n"); break;
                    case "drawable": xml.append("  <drawable name=\"").append(name).append("\">#00000000</drawable>\n"); break;
                    case "id": xml.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n"); break;
                    default: continue;
                }
                // Pins the name to android-all's id, written as eight hex digits, so 0x01020000
                // stays 0x01020000.
                xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, id));
                n++;
            }
        }
        if (n == 0) return null;
        xml.append("</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), xml);
        // Package "android" makes @android: references resolve to this package when it is passed
        // with -I.
        Files.writeString(dir.resolve("AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Path apk = dir.resolve("android-extra.apk");
        // -x makes aapt give ids in the framework's 0x01 package instead of the app's.
        run(List.of(aapt, "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
        return apk;
    }

    // ---- R classes ------------------------------------------------------------------------------

    /** "type name" -> "javaType=value" for every line of an aapt R.txt. */
    static Map<String, String> readSymbols(Path rtxt) throws IOException {
        // Keeps R.txt order, and a repeated key keeps the last value.
        Map<String, String> out = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            // The limit of four keeps array values whole. "int[] styleable Foo { 0x7f010000,
            // 0x7f010001 }" gives key "styleable Foo" and value "int[]={ 0x7f010000, 0x7f010001
            // }".
            String[] p = line.trim().split(" ", 4);
            if (p.length < 4) continue;
            out.put(p[1] + " " + p[2], p[0] + "=" + p[3]);
        }
        return out;
    }

    /**
     * The field names come from the library's R.txt and the values from the app's table, so
     * library code sees the app's final ids.
     */
    static void writeLibraryR(Path gen, String pkg, Map<String, String> libSymbols, Map<String, String> table,
                              List<String> missing) throws IOException {
        // A TreeMap sorts the inner classes by type name; inside a type, fields follow R.txt
        // order.
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String k : libSymbols.keySet()) {
            String v = table.get(k);
            // Names missing from the app's table are reported in main and left out of the class.
            if (v == null) { missing.add(pkg + ":" + k); continue; }
            String type = k.substring(0, k.indexOf(' ')), name = k.substring(k.indexOf(' ') + 1);
            String javaType = v.substring(0, v.indexOf('=')), value = v.substring(v.indexOf('=') + 1);
            // Arrays are written as their R.txt braces, which is a valid Java array initializer.
            byType.computeIfAbsent(type, t -> new StringBuilder())
                  .append("    public static final ").append(javaType).append(' ').append(name).append(" = ")
                  .append(value.trim()).append(";\n");
        }
        StringBuilder src = new StringBuilder("// generated by AndroidPrep from the AAR's R.txt\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
            src.append("  public static final class ").append(e.getKey()).append(" {\n    private ")
               .append(e.getKey()).append("() {}\n").append(e.getValue()).append("  }\n");
        }
        src.append("}\n");
        // The folder follows the package, so a.b.c gives gen/a/b/c/R.java.
        Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, src);
    }

    // ---- a small manifest merger ----------------------------------------------------------------

    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";

    /**
     * Merges each library that has a manifest, in libDirs order, into the parsed app manifest,
     * then writes the result to out.
     */
    static void mergeManifests(Path appManifest, List<Path> libDirs, Path out) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document app = dbf.newDocumentBuilder().parse(appManifest.toFile());
        Element appRoot = app.getDocumentElement();
        String appPkg = appRoot.getAttribute("package");
        Element appApplication = firstChild(appRoot, "application");
        for (Path lib : libDirs) {
            Path m = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(m)) continue;
            // ${applicationId} is replaced in the text before parsing, so it never reaches the
            // DOM.
            String text = read(m).replace("${applicationId}", appPkg);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
            Element root = doc.getDocumentElement();
            String libPkg = root.getAttribute("package");
            for (Element e : children(root)) {
                // Only permission and uses-permission elements are taken from the library root.
                if (e.getTagName().equals("uses-permission") || e.getTagName().equals("permission")) mergeInto(app, appRoot, e, libPkg);
            }
            Element libApplication = firstChild(root, "application");
            // Without an application element on either side, the library's application children
            // are skipped; its permissions were already merged.
            if (libApplication == null || appApplication == null) continue;
            for (Element e : children(libApplication)) mergeInto(app, appApplication, e, libPkg);
        }
        // Runs once after all libraries, so tools attributes from every source are removed
        // together.
        stripTools(appRoot);
        Files.createDirectories(out.getParent());
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(app), new StreamResult(out.toFile()));
    }

    /** Adds e under parent unless an element with the same tag and android:name is there; then merges children. */
    static void mergeInto(Document doc, Element parent, Element e, String libPkg) {
        // Elements whose key matches are merged instead of added. A null key, which only an
        // intent-filter gets, never matches, so each intent-filter is appended.
        String key = key(e, libPkg);
        for (Element existing : children(parent)) {
            if (key != null && key.equals(key(existing, libPkg))) {
                // On a match the existing element's own attributes stay as they are; only its
                // children are merged in.
                for (Element c : children(e)) mergeInto(doc, existing, c, libPkg);
                return;
            }
        }
        // A deep import, so the copy brings all its children.
        Element copy = (Element) doc.importNode(e, true);
        Attr name = copy.getAttributeNodeNS(ANDROID_NS, "name");
        // A relative name ".Foo" from library a.b becomes "a.b.Foo", so it doesn't resolve against
        // the app's package.
        if (name != null && name.getValue().startsWith(".")) name.setValue(libPkg + name.getValue());
        parent.appendChild(copy);
    }

    /**
     * Without android:name the tag alone is the key, so two <uses-sdk> elements match. With libPkg
     * "a.b", <provider android:name=".Init"> gives "provider:a.b.Init".
     */
    static String key(Element e, String libPkg) {
        String n = e.getAttributeNS(ANDROID_NS, "name");
        if (n.isEmpty()) return e.getTagName().equals("intent-filter") ? null : e.getTagName();
        return e.getTagName() + ":" + (n.startsWith(".") ? libPkg + n : n);
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Walks backwards because each removal shifts later indexes in the live attribute map.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // Removes both tools-namespace attributes and the xmlns:tools declaration itself.
            if (TOOLS_NS.equals(a.getNamespaceURI())) e.removeAttributeNode(a);
            else if ("xmlns:tools".equals(a.getName())) e.removeAttributeNode(a);
        }
        for (Element c : children(e)) stripTools(c);
    }

    /**
     * Returns a list of the direct child elements only, skipping text and comments; it is built
     * before the caller changes anything.
     */
    static List<Element> children(Element e) {
        List<Element> out = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) out.add((Element) n);
        return out;
    }

    /**
     * Searches direct children only, and returns null when none has the tag.
     */
    static Element firstChild(Element e, String tag) {
        for (Element c : children(e)) if (c.getTagName().equals(tag)) return c;
        return null;
    }

    // ---- helpers --------------------------------------------------------------------------------

    static String manifestPackage(Path manifest) throws IOException {
        // Reads the package by regex, not by XML parsing. It returns null when the file or the
        // package attribute is missing.
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\spackage=\"([^\"]+)\"", Pattern.DOTALL).matcher(read(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Walks all depths, keeps regular .xml files and sorts them; a missing folder gives an empty
     * list.
     */
    static List<Path> xmlFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).sorted().collect(Collectors.toList());
        }
    }

    /**
     * True when the tree holds only folders.
     */
    static boolean isEmptyTree(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.noneMatch(Files::isRegularFile);
        }
    }

    static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    interface EntryFilter { boolean keep(String name); }

    /**
     * Entries the filter rejects and folder entries are skipped; the folders a file needs are
     * created when it is written.
     */
    static void unzip(Path zip, Path dest, EntryFilter filter) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !filter.keep(e.getName())) continue;
                // An entry that resolves outside dest after normalizing, such as "../x", makes the
                // method throw.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                Files.createDirectories(out.getParent());
                // Copies only the current entry, since the stream ends at the entry's end; an
                // existing file is replaced.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * The target is created even when the source is missing, so aapt gets an empty folder.
     */
    static void copyTree(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> s = Files.walk(from)) {
            for (Path x : s.collect(Collectors.toList())) {
                // The walk visits each folder before its contents, so folders exist before files
                // are copied into them.
                Path dest = to.resolve(from.relativize(x).toString());
                if (Files.isDirectory(x)) Files.createDirectories(dest);
                else Files.copy(x, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts children before their parent, so each folder is empty when it is
            // deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    /** aapt v1 complains about every lookup of an id that only the android-extra package defines. */
    static final Pattern AAPT_NOISE = Pattern.compile(
            "^(ResourceType W .*(typeSpec entry count inconsistent|For resource 0x01|Entry identifier 0x)"
            + "|warning: Package not found for resource #01).*");

    static void run(List<String> cmd) throws Exception {
        // stderr is merged into stdout, so one reader sees all output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            // All output is read before waiting, so a full pipe can't block the process. Empty
            // lines and lines matching AAPT_NOISE are not printed.
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.isEmpty() && !AAPT_NOISE.matcher(line).matches()) System.out.println(line);
            }
        }
        int rc = p.waitFor();
        // A non-zero exit code stops the build with the full command in the message.
        if (rc != 0) throw new IllegalStateException("command failed (" + rc + "): " + String.join(" ", cmd));
    }
}
