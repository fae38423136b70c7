/*
 * Runs the jobs of the program end to end, each test through a fresh Harness made by the
 * constructor and closed in tearDown. Most tests first make the home an installed copy and change
 * the site or the home to set up a case, run the program in a child JVM against the local site,
 * then check the files, properties, recorded requests and stub outputs left behind. The last tests
 * pin down rules the jobs rest on, such as which server address wins and when an archive is left
 * unrequested.
 */
package ca.ralvivio.copyAndRunProgram;

import static ca.ralvivio.copyAndRunProgram.Harness.PLUGIN;
import static ca.ralvivio.copyAndRunProgram.Harness.property;
import static ca.ralvivio.copyAndRunProgram.Harness.read;
import static ca.ralvivio.copyAndRunProgram.Harness.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import SevenZip.J7zip;

/** The jobs of ../shared/JOBS.md that run by themselves, each through the program in a child JVM. */
public class JobsTest {
  private final Harness h;

  public JobsTest() throws Exception {
    h = new Harness();
  }

  @After
  public void tearDown() {
    h.close();
  }

  @Test
  public void launchWithoutAddressStartsTheInstalledApplication() throws Exception {
    h.installed();
    File options = new File(h.home, "optionsmedo.txt");
    // Deleting the options file makes the run write installpath afresh, so the assertion shows
    // what a launch without an address records.
    options.delete();
    h.run();
    assertTrue(h.started());
    assertEquals(h.install().getPath(), property(options, "installpath"));
  }

  @Test
  public void firstInstallUnpacksTheSiteAndStartsTheApplication() throws Exception {
    // Checks the shared first install itself rather than running anything in this test's harness.
    File home = Harness.template();
    File install = new File(home, "medoffice");
    assertTrue(new File(install, CopyAndRun.medoAppName).canExecute());
    assertTrue(new File(install, "plugins/ca.ralvivio.controls_1.0.0/about.txt").exists());
    assertFalse(new File(install, "medoffice.7z").exists());
    assertEquals("date_l=2000\n", read(new File(install, PLUGIN)));
    assertEquals("2000", property(new File(install, "version.txt"), "ca.ralvivio.controls_.date_l"));
    String latest = property(new File(install, "latestver.txt"), "version");
    assertNotNull(latest);
    // The latest version number read in the install folder must also have been copied into
    // .medoffice.
    assertEquals(latest, property(new File(home, ".medoffice/latestver.txt"), "version"));
    assertTrue(new File(install, "started.txt").exists());
  }

  @Test
  public void newerPluginIsDownloadedCheckedAndUnpacked() throws Exception {
    h.pluginUpdateWaiting();
    h.run(h.url);
    assertEquals("date_l=2000\n", read(new File(h.install(), PLUGIN)));
    assertEquals("2000", property(new File(h.install(), "version.txt"), "ca.ralvivio.controls_.date_l"));
    assertTrue(h.started());
  }

  @Test
  public void pluginUpdateAlsoWorksOverHttps() throws Exception {
    h.pluginUpdateWaiting();
    String https = h.https();
    // The "-D" arguments go to the child JVM so it trusts the certificate just made for the HTTPS
    // server.
    h.run("-Djavax.net.ssl.trustStore=" + h.keys, "-Djavax.net.ssl.trustStorePassword=secret", https);
    assertEquals("date_l=2000\n", read(new File(h.install(), PLUGIN)));
    assertTrue(h.started());
  }

  @Test
  public void higherRacineVersionReplacesTheRootFolders() throws Exception {
    h.installed();
    // Raising the site's racine version above the installed one must make the program replace the
    // root folders from racine.7z.
    write(new File(h.site, "racinever.txt"), "version=2\noptions=1\n");
    File stale = new File(h.install(), "appointment_report/stale.txt");
    write(stale, "stale");
    File report = new File(h.install(), "dossier_report/report.txt");
    write(report, "old");
    h.run(h.url);
    assertFalse(stale.exists());
    assertEquals("Sample report folder (racine.7z)\n", read(report));
    assertEquals("2", property(new File(h.install(), "racinever.txt"), "version"));
    assertTrue(h.started());
  }

  @Test
  public void higherOptionsVersionBringsTheInstallPath() throws Exception {
    h.installed();
    // A path with a space checks that the new install path is kept whole.
    File elsewhere = new File(h.tmp, "else where");
    write(new File(h.site, "racinever.txt"), "version=1\noptions=2\n");
    write(new File(h.site, "optionsmedo.txt"), "installpath=" + elsewhere + "\n");
    h.run(h.url);
    assertEquals(elsewhere.getPath(), property(new File(h.home, "optionsmedo.txt"), "installpath"));
    assertTrue(new File(elsewhere, "started.txt").exists());
  }

  @Test
  public void cleanAllKeepsOnlyTheProtectedNames() throws Exception {
    h.installed();
    new File(h.install(), "patient_record").mkdirs();
    new File(h.home, ".medoffice/patient_record").mkdirs();
    write(new File(h.home, ".fmedx/ordinateur_id.xml"), "id");
    write(new File(h.home, ".fmedx/other.xml"), "other");
    File javaws = h.stub("javaws");
    // cleanall with the address given as the jnlp_address property instead of an argument.
    h.run("-Djnlp_address=" + h.url, "cleanall");
    assertArrayEquals(new String[] { "patient_record" }, h.install().list());
    assertArrayEquals(new String[] { "patient_record" }, new File(h.home, ".medoffice").list());
    assertArrayEquals(new String[] { "ordinateur_id.xml" }, new File(h.home, ".fmedx").list());
    // The stub's output is polled for rather than checked once.
    Harness.until(() -> javaws.exists());
    // The comparison ignores case and includes the newline written by echo.
    assertTrue(("-uninstall " + h.url + CopyAndRun.medoAppName + ".jnlp\n").equalsIgnoreCase(read(javaws)));
  }

  @Test
  public void cleanAllWithoutAnAddressCleansTheInstallFolder() throws Exception {
    h.installed();
    File javaws = h.stub("javaws");
    h.run("cleanall");
    assertFalse(h.install().exists());
    Harness.until(() -> javaws.exists());
    assertTrue(("-uninstall " + CopyAndRun.medoAppName + ".jnlp\n").equalsIgnoreCase(read(javaws)));
  }

  @Test
  public void housekeepingClearsTheConfigurationAndCopiesANewerLatestver() throws Exception {
    h.installed();
    File config = new File(h.home, ".medoffice/configuration");
    write(new File(config, "config.ini"), "kept");
    write(new File(config, "run.log"), "log");
    h.run(h.url);
    assertArrayEquals(new String[] { "config.ini" }, config.list());

    // A prefs file with no log beside it must be cleared as well; config.ini is the one name kept.
    write(new File(config, "settings.prefs"), "no log beside it");
    // A version number far above any real one, so it must be treated as newer and copied.
    write(new File(h.install(), "latestver.txt"), "version=99999999999999\n");
    h.run(h.url);
    assertArrayEquals(new String[] { "config.ini" }, config.list());
    assertEquals("99999999999999", property(new File(h.home, ".medoffice/latestver.txt"), "version"));
  }

  @Test
  public void md5SumPrintsTheChecksumOrNull() throws Exception {
    File file = new File(h.tmp, "data.txt");
    write(file, "abc");
    h.run(MD5Sum.class.getName(), file.getPath());
    // 900150983cd24fb0d6963f7d28e17f72 is the MD5 of "abc", printed with two spaces before the
    // path.
    assertTrue(h.output().contains("900150983cd24fb0d6963f7d28e17f72  " + file));
    // A missing file prints "null" where the checksum would be.
    h.run(MD5Sum.class.getName(), h.tmp + "/missing");
    assertTrue(h.output().contains("null  " + h.tmp + "/missing"));
  }

  // Rules the jobs rest on

  @Test
  public void addressInIntallmedoserverWinsOverTheArgument() throws Exception {
    h.installed();
    // The DO entry names the real site while the argument points at /other/, so no request may go
    // there.
    write(new File(h.home, "intallmedoserver.txt"), "DO=" + h.url + "\n");
    h.run(h.url + "other/");
    assertTrue(h.requests.contains("/racinever.txt"));
    for (String path : h.requests) {
      assertFalse(path, path.startsWith("/other/"));
    }
  }

  @Test
  public void firstInstallGoesOnWithoutTheServersVersionArchive() throws Exception {
    new File(h.site, "version.7z").delete();
    h.run(h.url);
    assertTrue(h.started());
  }

  @Test
  public void pluginNotNewerOnTheServerIsLeftAlone() throws Exception {
    h.installed();
    File plugin = new File(h.install(), PLUGIN);
    write(plugin, "kept");
    h.run(h.url);
    assertEquals("kept", read(plugin));
    // Besides the file being kept, the plugin archive must not even have been asked for.
    assertFalse(h.requests.contains("/pg7z/ca.ralvivio.controls_.7z"));
    assertTrue(h.started());
  }

  @Test
  public void j7zipAnswersFalseForAFileThatIsNotA7zArchive() throws Exception {
    File file = new File(h.tmp, "plain.7z");
    write(file, "not an archive");
    // The destination ends with a slash, and no Download is passed, so no progress is reported.
    assertFalse(J7zip.getInstance().doUn7zip(file.getPath(), h.tmp + "/", null));
  }
}
