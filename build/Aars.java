// Build step for AAR dependencies (run from the project dir by maven-antrun, JDK source launcher).
// Args: <file with AAR paths, ':'-joined, from dependency:build-classpath> <local Maven repo>.
// Unzips each AAR into target/aar/<repository path>, extracts its classes.jar and libs/*.jar
// into target/classes, turns attrs defined again in a later AAR into references (aapt rejects
// incompatible duplicates), then runs aapt: R classes into target/generated-sources/r (app and
// AAR packages; one also in src/main/java is dropped), resources into target/resources.ap_.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
  static final Pattern ATTR = Pattern.compile("(<declare-styleable\\b)|(</declare-styleable>)|<attr\\b([^>/]*)(/>|>.*?</attr>)", Pattern.DOTALL),
      NAME = Pattern.compile("name=\"([^\"]+)\"");
  static final Set<String> seen = new HashSet<>();

  public static void main(String[] a) throws Exception {
    Path repo = Paths.get(a[1]).toAbsolutePath();
    List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
        "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res",
        "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-J", "target/generated-sources/r", "-F", "target/resources.ap_"));
    List<String> pkgs = new ArrayList<>();
    Files.createDirectories(Paths.get("target/generated-sources/r"));
    for (String aar : Files.readString(Paths.get(a[0])).trim().split(File.pathSeparator)) {
      if (aar.isEmpty()) continue;
      Path p = Paths.get(aar).toAbsolutePath(), dir = Paths.get("target/aar").resolve(repo.relativize(p.getParent()));
      unzip(Files.newInputStream(p), dir);
      Path libs = dir.resolve("libs"), res = dir.resolve("res"), rtxt = dir.resolve("R.txt");
      List<Path> jars = new ArrayList<>(List.of(dir.resolve("classes.jar")));
      if (Files.isDirectory(libs)) try (var s = Files.list(libs)) { jars.addAll(s.toList()); }
      for (Path j : jars) if (j.toString().endsWith(".jar") && Files.exists(j)) unzip(Files.newInputStream(j), Paths.get("target/classes"));
      if (Files.isDirectory(res)) {
        try (var s = Files.walk(res)) {
          for (Path v : s.filter(f -> f.getParent().getFileName().toString().startsWith("values")).toList()) fixAttrs(v);
        }
        cmd.addAll(List.of("-S", res.toString()));
      }
      if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        if (m.find()) pkgs.add(m.group(1));
      }
    }
    if (!pkgs.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", pkgs)));
    int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
    if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    Path gen = Paths.get("target/generated-sources/r"); // a class kept in src/main/java wins
    try (var s = Files.walk(gen)) {
      for (Path f : s.toList()) if (Files.exists(Paths.get("src/main/java").resolve(gen.relativize(f)).normalize()) && Files.isRegularFile(f)) Files.delete(f);
    }
  }

  // Keeps the first attr definition with a format or values; in a declare-styleable later ones
  // become references, outside (where a bare attr means format "any") they are dropped.
  static void fixAttrs(Path f) throws IOException {
    Matcher m = ATTR.matcher(Files.readString(f));
    StringBuilder out = new StringBuilder();
    boolean styleable = false;
    while (m.find()) {
      String r = m.group();
      if (m.group(3) == null) styleable = m.group(1) != null;
      else {
        Matcher n = NAME.matcher(m.group(3));
        boolean def = n.find() && (m.group(3).contains("format=") || m.group(4).length() > 2);
        if (def && !seen.add(n.group(1))) r = styleable ? "<attr name=\"" + n.group(1) + "\"/>" : "";
      }
      m.appendReplacement(out, Matcher.quoteReplacement(r));
    }
    m.appendTail(out);
    Files.writeString(f, out);
  }

  static void unzip(InputStream in, Path to) throws IOException {
    try (ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path t = to.resolve(e.getName()).normalize();
        if (e.isDirectory() || !t.startsWith(to.normalize()) || e.getName().endsWith("module-info.class")) continue;
        Files.createDirectories(t.getParent());
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
