/*
 * Sets up one test's world: a temporary folder holding a copy of the sample update site, an empty
 * home and a bin folder, with an HTTP server on a free local port that serves the site and records
 * every path asked for. start launches a child JVM whose user.home is that home, whose PATH begins
 * with bin, and whose output goes to out.txt. The tests then drive the child and read files,
 * properties and requests afterwards. close must be called to stop the child and the servers and
 * to delete the folder. template() makes one first install per test JVM, which installed() copies
 * so most tests begin from an installed home.
 */
package ca.ralvivio.copyAndRunProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Test helper: a temporary home, a copy of stubs/update-site served on 127.0.0.1,
 * and the program run in a child JVM as its users run it.
 */
class Harness {
  static final String PLUGIN = "plugins/ca.ralvivio.controls_1.0.0/plugin.txt";
  private static File template;

  /**
   * Field initialisers run in order: the server must exist before url can read the port picked for
   * port 0.
   */
  final File tmp = Files.createTempDirectory("copyandrun").toFile();
  final File site = new File(tmp, "site");
  final File home = new File(tmp, "home");
  final File bin = new File(tmp, "bin");
  final File out = new File(tmp, "out.txt");
  /**
   * Synchronized because the handler adds from server threads while the test thread counts and
   * iterates.
   */
  final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  final File keys = new File(tmp, "keys.p12");
  HttpsServer secure;
  Process process;

  /** Answers with the site's files, with a length and a type, and notes each path asked for. */
  final HttpHandler files = exchange -> {
    String path = exchange.getRequestURI().getPath();
    // The request path is resolved under the site folder, so "/pg7z/x.7z" maps to site/pg7z/x.7z.
    File file = new File(site, path);
    try {
      if (file.isFile()) {
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        // Giving the byte count sends a Content-Length header; 404 with -1 sends no body.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
    } finally {
      // The path is recorded in finally after close, so a request is counted even when the answer
      // fails, and only once it has been sent.
      exchange.close();
      requests.add(path);
    }
  };

  interface Check {
    boolean ok() throws Exception;
  }

  Harness() throws IOException {
    copy(new File("stubs/update-site"), site);
    home.mkdirs();
    bin.mkdirs();
    server.createContext("/", files);
    server.start();
  }

  /** Serves the site over HTTPS too, with a new certificate for 127.0.0.1 in keys (its password: "secret"). */
  String https() throws Exception {
    char[] password = "secret".toCharArray();
    assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-keyalg", "RSA", "-alias", "site", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
        "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").inheritIO().start().waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    FileInputStream in = new FileInputStream(keys);
    store.load(in, password);
    in.close();
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(store, password);
    SSLContext context = SSLContext.getInstance("TLS");
    // Null trust managers and null randomness make the context use the platform defaults for
    // those.
    context.init(keyManagers.getKeyManagers(), null, null);
    secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    secure.setHttpsConfigurator(new HttpsConfigurator(context));
    secure.createContext("/", files);
    secure.start();
    return "https://127.0.0.1:" + secure.getAddress().getPort() + "/";
  }

  /** The home of a first install from the sample site, made once. */
  static synchronized File template() throws Exception {
    // Synchronized with a null check so every test class in the JVM shares one first install
    // instead of repeating it.
    if (template == null) {
      Harness h = new Harness();
      h.run(h.url);
      h.server.stop(0);
      // This harness is never closed, so its folder is deleted by a shutdown hook when the JVM
      // exits.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(h.tmp)));
      template = h.home;
    }
    return template;
  }

  /** This home becomes a copy of an installed one. */
  void installed() throws Exception {
    copy(template(), home);
    // started.txt is removed so started() reports only what the next run did.
    new File(install(), "started.txt").delete();
  }

  /** An installed copy whose plugin is older than the site's. */
  void pluginUpdateWaiting() throws Exception {
    installed();
    // A version and plugin date of 1000, older than the site's 2000 that the tests expect after an
    // update.
    write(new File(install(), "version.txt"), "version=1\nca.ralvivio.controls_.date_l=1000\n");
    write(new File(install(), PLUGIN), "old\n");
  }

  File install() {
    return new File(home, "medoffice");
  }

  /** Starts main (CopyAndRun unless a class is given) in a child JVM; "-D" arguments go to the JVM. */
  Process start(String... args) throws IOException {
    // The child uses the same JDK and class path; an English locale keeps button labels matching
    // the Driver's commands.
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Duser.language=en"));
    List<String> rest = new ArrayList<String>();
    for (String arg : args) {
      (arg.startsWith("-D") ? cmd : rest).add(arg);
    }
    // A first remaining argument starting with "ca." is taken as the main class; otherwise
    // CopyAndRun is put in front. start(url) runs CopyAndRun url, while start(Driver's name, url)
    // runs Driver url.
    if (rest.isEmpty() || !rest.get(0).startsWith("ca.")) {
      cmd.add(CopyAndRun.class.getName());
    }
    cmd.addAll(rest);
    ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out);
    // bin comes first on PATH so a stub script hides any real command of the same name.
    builder.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
    return process = builder.start();
  }

  void run(String... args) throws Exception {
    start(args);
    waitExit();
  }

  int waitExit() throws Exception {
    // After 90 seconds the child is killed and its output goes into the failure.
    if (!process.waitFor(90, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError("still running:\n" + output());
    }
    return process.exitValue();
  }

  /** Sends a command to the Driver and waits until it is done or the program has ended. */
  void send(String command) throws Exception {
    OutputStream in = process.getOutputStream();
    in.write((command + "\n").getBytes(StandardCharsets.UTF_8));
    in.flush();
    // Also stops waiting when the child has died, so a crash fails at the next assertion rather
    // than after the full timeout.
    until(() -> output().contains("done " + command) || !process.isAlive());
  }

  String output() {
    return read(out);
  }

  boolean started() throws Exception {
    return new File(install(), "started.txt").exists();
  }

  /** Puts a script on the child's PATH that writes its arguments to bin/NAME.txt. */
  File stub(String name) throws IOException {
    File script = new File(bin, name);
    // "$0" is the script's own path, so the arguments land in bin/NAME.txt, the file returned.
    write(script, "#!/bin/sh\necho \"$@\" > \"$0.txt\"\n");
    script.setExecutable(true);
    return new File(bin, name + ".txt");
  }

  void close() {
    if (process != null) {
      process.destroyForcibly();
    }
    server.stop(0);
    if (secure != null) {
      secure.stop(0);
    }
    delete(tmp);
  }

  static void until(Check check) throws Exception {
    // Polls every 100 ms and fails with "timed out" once 60 seconds have passed.
    long end = System.currentTimeMillis() + 60000;
    while (!check.ok()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
  }

  static String read(File file) {
    return CopyAndRun.fileToStr(file.getPath());
  }

  static void write(File file, String text) {
    file.getParentFile().mkdirs();
    assertTrue(CopyAndRun.strToFile(file.getPath(), text));
  }

  static String property(File file, String key) throws IOException {
    Properties props = new Properties();
    FileInputStream in = new FileInputStream(file);
    props.load(in);
    in.close();
    return props.getProperty(key);
  }

  static void copy(File from, File to) throws IOException {
    if (from.isDirectory()) {
      to.mkdirs();
      for (String name : from.list()) {
        copy(new File(from, name), new File(to, name));
      }
    } else {
      // Replacing existing files lets installed() copy the template over a home that already has
      // content.
      Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  static void delete(File file) {
    // listFiles gives null for a plain file, which ends the recursion.
    File[] files = file.listFiles();
    if (files != null) {
      for (File f : files) {
        delete(f);
      }
    }
    file.delete();
  }
}
