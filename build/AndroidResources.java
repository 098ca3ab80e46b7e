// Build step run by Maven (exec-maven-plugin, generate-sources): puts the AndroidX AARs' classes on
// the class path, makes the R classes and the resource apk with Debian's aapt, and tells Robolectric
// where they are. Arguments: project dir, AAR dir, R source dir, target dir, framework-res.apk.
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Everything runs in one pass of main; any exception leaves the program, so a failing unzip or
 * aapt run fails the build step.
 */
public class AndroidResources {

    /**
     * Needs all five arguments, in the order listed above; fewer makes the args lookups throw
     * before anything is written.
     */
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path aars = Path.of(args[1]);
        Path rDir = Path.of(args[2]);
        Path target = Path.of(args[3]);
        String frameworkRes = args[4];
        Path classes = target.resolve("classes");
        Path unpacked = target.resolve("aar-unpacked");
        Files.createDirectories(classes);
        Files.createDirectories(rDir);

        // -m writes R.java under package folders in the -J dir, and --auto-add-overlay lets each
        // later -S dir add resources that earlier ones lack; the app's own res dir comes first,
        // ahead of every AAR res dir.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", frameworkRes, "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString(),
                "-A", project.resolve("src/main/assets").toString(),
                "-S", project.resolve("src/main/res").toString()));
        // Holds each library package once; joined with ':' it becomes --extra-packages, so aapt
        // also writes an R class in each library package.
        List<String> packages = new ArrayList<>();
        try (Stream<Path> files = Files.list(aars)) {
            // Sorting fixes the order of the added -S dirs, and so which library wins a clash,
            // from one run to the next.
            for (Path aar : files.filter(f -> f.toString().endsWith(".aar")).sorted().toList()) {
                Path dir = unpacked.resolve(aar.getFileName().toString().replace(".aar", ""));
                // A null prefix unpacks every entry; the stream is closed when unzip's
                // ZipInputStream closes.
                unzip(Files.newInputStream(aar), dir, null);
                try (Stream<Path> jars = Files.walk(dir)) {
                    for (Path jar : jars.filter(f -> f.toString().endsWith(".jar")).toList()) {
                        // Every jar found in the AAR is merged into the one classes dir; META-INF
                        // is left out so the jars' manifests don't overwrite each other, while a
                        // class present in two jars ends up as the copy written last.
                        unzip(Files.newInputStream(jar), classes, "META-INF/");
                    }
                }
                Path res = dir.resolve("res");
                if (Files.isDirectory(res)) {
                    // Must run before aapt reads these files.
                    patchValues(res);
                    command.add("-S");
                    command.add(res.toString());
                    // Takes the first package="..." in the AAR's manifest; if there is none, the
                    // res dir is still added but no package is recorded.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                    if (m.find() && !packages.contains(m.group(1))) {
                        packages.add(m.group(1));
                    }
                }
            }
        }
        command.add("--extra-packages");
        // With no AAR res dirs this passes an empty string.
        command.add(String.join(":", packages));
        // inheritIO puts aapt's output in the build log; a non-zero exit stops the step before the
        // config is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Robolectric reads com/android/tools/test_config.properties from the test class path, so
        // it goes under test-classes; the three keys name the manifest, the apk aapt just built
        // and the package of the R class.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + project.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.altaren.bcdjbfdigbffei\n");
    }

    /** aapt v1 reads neither <id name="x"/> in values nor attributes newer than the API 29 framework. */
    private static void patchValues(Path res) throws IOException {
        try (Stream<Path> files = Files.walk(res)) {
            // Only .xml files whose own folder name begins with "values", such as values or
            // values-v21.
            for (Path xml : files.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml")).toList()) {
                String text = Files.readString(xml);
                // Example: <id name="foo"/> becomes <item name="foo" type="id"/>, and <attr
                // name="android:lStar"/> is dropped outright.
                String patched = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                        .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                // Unchanged files are not rewritten.
                if (!patched.equals(text)) {
                    Files.writeString(xml, patched);
                }
            }
        }
    }

    private static void unzip(InputStream in, Path dir, String skipPrefix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // An entry whose normalized path lands outside dir, such as one named "../x",
                // fails the startsWith test and is skipped.
                Path out = dir.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !out.startsWith(dir)
                        || (skipPrefix != null && entry.getName().startsWith(skipPrefix))) {
                    continue;
                }
                // Directory entries are skipped because each file's parent folders are created
                // here.
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes; REPLACE_EXISTING lets reruns and
                // overlapping jars overwrite earlier files.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
