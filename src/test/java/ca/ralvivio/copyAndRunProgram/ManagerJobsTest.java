/*
 * Covers the jobs a person starts from the download manager window: each test runs Driver in the
 * child JVM and sends it commands over stdin. Harness.send waits until the Driver prints "done
 * COMMAND" or the child ends, so each step acts on the window as it is after the previous one.
 * Several tests break or remove a file on the site, check that an error row appears and nothing is
 * unpacked, then put the good file back and press Restart.
 */
package ca.ralvivio.copyAndRunProgram;

import static ca.ralvivio.copyAndRunProgram.Harness.PLUGIN;
import static ca.ralvivio.copyAndRunProgram.Harness.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The jobs that a person starts in the download manager window, pressed through the Driver. */
public class ManagerJobsTest {
  /**
   * The label depends on the English locale set by Harness.start.
   */
  private static final String UPDATE = "Update then launch " + CopyAndRun.medoAppName;
  private final Harness h;

  public ManagerJobsTest() throws Exception {
    h = new Harness();
  }

  @After
  public void tearDown() {
    h.close();
  }

  @Test
  public void manualModeWaitsForUpdateThenLaunch() throws Exception {
    // The extra "1" after the address is what the test name calls manual mode: nothing may be
    // fetched until the button is pressed.
    h.start(Driver.class.getName(), h.url, "1");
    h.send("wait " + UPDATE);
    assertFalse(new File(h.install(), CopyAndRun.medoAppName).exists());
    assertFalse(new File(h.install(), "medoffice.7z.download").exists());
    h.send("click " + UPDATE);
    h.waitExit();
    assertTrue(h.started());
  }

  @Test
  public void manualModeWithNothingToUpdateClosesThenLaunches() throws Exception {
    h.installed();
    h.start("-Djnlp_showoptions=1", Driver.class.getName(), h.url);
    h.send("click Close then launch " + CopyAndRun.medoAppName);
    h.waitExit();
    assertTrue(h.started());
  }

  @Test
  public void restartFetchesAFailedDownloadAgain() throws Exception {
    h.pluginUpdateWaiting();
    final String path = "/pg7z/ca.ralvivio.controls_.7z";
    File archive = new File(h.site, path);
    byte[] good = Files.readAllBytes(archive.toPath());
    // The plugin's path now serves the main archive, so every try fails until the good bytes are
    // put back.
    Harness.copy(new File(h.site, "medoffice.7z"), archive);
    h.start(Driver.class.getName(), h.url);
    // the first try and its five retries
    Harness.until(() -> Collections.frequency(h.requests, path) == 6);
    h.send("select Error");
    // Nothing from the wrong archive may have been unpacked into the plugins folder.
    assertFalse(new File(h.install(), "plugins/plugins").exists());
    // The good archive is restored before Restart so the restarted download can succeed.
    Files.write(archive.toPath(), good);
    h.send("click Restart");
    h.waitExit();
    assertTrue(h.started());
    assertEquals("date_l=2000\n", read(new File(h.install(), PLUGIN)));
  }

  @Test
  public void failedSizeProbeWaitsForRestartAndEachRetryWaitsForTheOneBefore() throws Exception {
    final String path = "/medoffice.7z";
    // by turns: not found, then found but without a length
    h.server.createContext(path, exchange -> {
      // The count is taken before this request is added, so the 1st, 3rd, … answers are 404 and
      // the 2nd, 4th, … are 200 with length 0, which sends a chunked body with no length.
      boolean missing = Collections.frequency(h.requests, path) % 2 == 0;
      exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : 0);
      exchange.getResponseBody().write(missing ? new byte[0] : "data".getBytes());
      exchange.close();
      h.requests.add(path);
    });
    h.start(Driver.class.getName(), h.url, "1");
    h.send("wait " + UPDATE);
    // The pause shows that no second probe is made before the button is pressed.
    Thread.sleep(1000);
    assertEquals(1, Collections.frequency(h.requests, path));
    h.send("click " + UPDATE);
    h.send("select Error");
    h.send("click Restart");
    // the restart and its five retries
    final List<Long> times = new ArrayList<Long>();
    Harness.until(() -> {
      // The minus one leaves out the probe made before the restart, so times gets one entry for
      // each later request. Entries are stamped when polling sees them, to within about 100 ms.
      while (times.size() < Collections.frequency(h.requests, path) - 1) {
        times.add(System.currentTimeMillis());
      }
      return times.size() == 6;
    });
    for (int i = 1; i < times.size(); i++) {
      // Each retry must come more than 3 seconds after the one before.
      assertTrue(times.get(i) - times.get(i - 1) > 3000);
    }
  }

  @Test
  public void archivesThatDoNotUnpackShowAnError() throws Exception {
    File archive = new File(h.site, "medoffice.7z");
    byte[] good = Files.readAllBytes(archive.toPath());
    Harness.write(archive, "not an archive");
    h.start(Driver.class.getName(), h.url);
    h.send("select Error");
    // The archive that would not unpack is left in the install folder.
    assertTrue(new File(h.install(), "medoffice.7z").exists());

    // The child is killed and the home emptied, so the second case starts again as a first
    // install.
    h.process.destroyForcibly().waitFor();
    Harness.delete(h.home);
    h.home.mkdirs();
    Files.write(archive.toPath(), good);
    Harness.write(new File(h.site, "medo_linux.gz"), "not an archive");
    h.start(Driver.class.getName(), h.url);
    h.send("select Error");
    // With a broken medo_linux.gz, latestver.txt must not be written.
    assertFalse(new File(h.install(), "latestver.txt").exists());
  }

  @Test
  public void newsLinkOpensTheFirstBrowserThenCloseQuits() throws Exception {
    h.installed();
    final File firefox = h.stub("firefox");
    h.start("-Djnlp_showoptions=1", Driver.class.getName(), h.url);
    h.send("link");
    Harness.until(() -> firefox.exists());
    // The news link goes to the firefox stub, which records the address it was given.
    assertEquals("http://www.vendor.example/news/\n", read(firefox));
    h.send("click Close");
    // Close must end the program with exit code 0 without starting the application.
    assertEquals(0, h.waitExit());
    assertFalse(h.started());
  }

  @Test
  public void vendorServerSkipsRacineverAndWaitsForTheUser() throws Exception {
    h.pluginUpdateWaiting();
    // The sample site is also served under a ralvivio.ca path, so the program's address contains
    // that name.
    Harness.copy(new File("stubs/update-site"), new File(h.site, "ralvivio.ca"));
    h.start(Driver.class.getName(), h.url + "ralvivio.ca/");
    h.send("wait " + UPDATE);
    // racinever.txt must not be asked for on this server, and the plugin stays old until the
    // button is pressed.
    assertFalse(h.requests.contains("/ralvivio.ca/racinever.txt"));
    assertEquals("old\n", read(new File(h.install(), PLUGIN)));
    h.send("click " + UPDATE);
    h.waitExit();
    assertTrue(h.started());
    assertEquals("date_l=2000\n", read(new File(h.install(), PLUGIN)));
  }
}
