/*
 * Installs, updates and launches a desktop application from a server address taken from a system
 * property, a DO entry in a file in the user's home directory, or the first argument. getWhatToDo
 * compares version properties downloaded from the server with local copies and returns 0 (nothing
 * to do), 1 (full install) or 2 (plugin update). doWhatToDo then queues archives in a
 * DownloadManager and polls until they are unpacked or installed. doIt records a timestamp on
 * success, and actionRunMedo starts the installed executable and exits the JVM. The property
 * fields and the install directory are filled by getWhatToDo and read by doWhatToDo, so
 * getWhatToDo must run first; the "cleanall" argument instead wipes the install directories and
 * exits.
 */
package ca.ralvivio.copyAndRunProgram;

import SevenZip.J7zip;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import net.java.swingfx.waitwithstyle.PerformanceInfiniteProgressPanel;

public class CopyAndRun {

	/**
	 * Singleton set by main. The static deleteDirectory and actionRunMedo methods dereference it,
	 * so they can only be used after main has run.
	 */
	private static CopyAndRun copyAndRun;
	/**
	 * Base server address. Every server file URL is built by appending a file name to this string,
	 * so it is expected to end with '/'.
	 */
	private String urlMedOfficeAdress;
	/**
	 * Server and local "version" values. getWhatToDo picks a full install when the server value is
	 * present and the local one is missing or differs.
	 */
	private String versionServer = null;
	private String versionLocal = null;

	private static final String fileVersionTxt = "version.txt";
	private static final String fileVersionZip = "version.7z";
	private static final String fileRacineVerTxt = "racinever.txt";
	private static final String fileOptionsMedoTxt = "optionsmedo.txt";
	private static final String fileLatestVerTxt = "latestver.txt";

	public static final String separator = System.getProperty("file.separator");
	/**
	 * Each flag is a case-insensitive substring test on os.name. Platform branches in this class
	 * test them in the order mac, linux, then windows.
	 */
	public static final boolean onMac = System.getProperty("os.name").toLowerCase().indexOf("mac")>-1;
	public static final boolean onWin = System.getProperty("os.name").toLowerCase().indexOf("windows")>-1;
	public static final boolean onLin = System.getProperty("os.name").toLowerCase().indexOf("linux")>-1;

	/**
	 * Name of the executable inside the install directory. Whether it exists decides both a forced
	 * full install and whether anything is launched.
	 */
	public static final String medoAppName = 
			onMac ? "MEDOffice.app" : 
				onWin ? "MED-Office.exe" :
					"MED-Office";

	public static String USER_HOME = System.getProperty("user.home");
	/**
	 * Default install directory. getRacinever may overwrite it with the installpath option.
	 */
	public static String HOME_OF_MEDO = System.getProperty("user.home") + separator + "medoffice";
	/**
	 * Effective install directory. It stays null until doIt or getWhatToDo resolves it from the
	 * options file, falling back to HOME_OF_MEDO.
	 */
	public static String ACTUAL_HOME_OF_MEDO = null;

	public static int ACTUAL_LANGUE;

	private JFrame frame = null;
	private JLabel lblMessage1 = null;
	private PerformanceInfiniteProgressPanel pane = null;
	/**
	 * Set when the progress window is closed. deleteDirectory checks it before each entry and
	 * exits the JVM, so closing the window aborts a deletion in progress.
	 */
	private boolean hasCloseTheWindow = false;
	
	private DownloadManager downloadManager;
	/**
	 * One shared result object. isInTheArray resets and returns this same instance on every call,
	 * so a caller must read it before the next call.
	 */
	private final InArrayFile inArrayResp = new InArrayFile();
	
	/**
	 * True when the server address contains a particular host name. In that case getWhatToDo skips
	 * the racinever check, and actionRunMedo may wait on the download manager.
	 */
	public boolean fromInfodataServer = false;

	/**
	 * Top-level entries of the install directory that updateRacine deletes before fetching
	 * racine.7z again. deleteDirectory also removes plain files, such as the XML entry.
	 */
	private static String [] racines = {
		"appointment_report", 
		"patient_label_report", 
		"dossier_report", 
		"DatabaseInfo.xml"};

	/**
	 * Plugin name prefixes. Each one forms the property keys "<prefix>.date_l" and
	 * "<prefix>.checkSum" and the archive name "<prefix>.7z" under the server's pg7z/ folder.
	 */
	private static String [] plugins = {
		"ca.ralvivio.controls_",
		"ca.ralvivio.dossier_",
		"ca.ralvivio.dossier.appointment.ui_",
		"ca.ralvivio.dossier.azimuth.bridge_",
		"ca.ralvivio.dossier.database_",
		"ca.ralvivio.dossier.diagnostic.ui_",
		"ca.ralvivio.dossier.encounter.type.ui_",
		"ca.ralvivio.dossier.encounter.ui_",
		"ca.ralvivio.dossier.examination.ui_",
		"ca.ralvivio.dossier.facility.ui_",
		"ca.ralvivio.dossier.gmf_",
		"ca.ralvivio.dossier.hibernate_",
		"ca.ralvivio.dossier.lib_",
		"ca.ralvivio.dossier.medication.ui_",
		"ca.ralvivio.dossier.note.template.ui_",
		"ca.ralvivio.dossier.note.ui_",
		"ca.ralvivio.dossier.person.ui_",
		"ca.ralvivio.dossier.report_",
		"ca.ralvivio.dossier.treatment.ui_",
		"ca.ralvivio.dossier.ui.billingnb_",
		"ca.ralvivio.dossier.version_",
		"ca.ralvivio.dossier.web.client_",
		"ca.ralvivio.fmedx_",
		"ca.ralvivio.fmedx.rapport_",
		"ca.ralvivio.intro_",
		"ca.ralvivio.lib.axis_",
		"ca.ralvivio.lib.castor_",
		"ca.ralvivio.lib.commonslangvalidator_",
		"ca.ralvivio.lib.derby_",
		"ca.ralvivio.lib.h2_",
		"ca.ralvivio.lib.hibernate_",
		"ca.ralvivio.lib.jfreechart_",
		"ca.ralvivio.lib.postgres_",
		"ca.ralvivio.lib.report_",
		"ca.ralvivio.lib.sqljdbc_",
		"ca.ralvivio.lib.xmlrpc_",
		"ca.ralvivio.oscmd_",
		"ca.ralvivio.preferences_",
		"ca.ralvivio.ramq_",
		"ca.ralvivio.scan_"

	};
	
	/**
	 * Filled from version.7z at the base address. propServeurPg comes from pg7z/version.7z, and
	 * propLocal from version.txt in the install directory.
	 */
	private Properties propServeur;
	private Properties propServeurPg;
	private Properties propLocal;
	private Properties propInstallMedo;
	private Properties propOptionsMedo;
	/**
	 * version.txt in the user's home, unpacked from the downloaded archive. After a successful
	 * update it is copied to versionFileLocal in the install directory.
	 */
	private File versionLocalFromServeur;
	private File versionFileLocal;
	private List<PluginsToUpdate> pluginsListToUpdate = new ArrayList<PluginsToUpdate>();
	private String versionLocalFromServeurZip;
	private URL urlFileVersionPg;
	/**
	 * Cleared by getFileFromServer when the URL content cannot be opened. The plugin check in
	 * getWhatToDo is then skipped.
	 */
	private boolean internetOk = true;
	/**
	 * -1 means not given. A value of 1 opens the download manager even when there is nothing to
	 * update.
	 */
	private int showOptions = -1;

	/**
	 * After doIt runs, this holds the action code 0, 1 or 2. Inside getWhatToDo it briefly holds
	 * the racinever bit flags from getRacinever.
	 */
	protected int whatToDo = 0;
	/**
	 * Bit flags parsed from binary strings: versionOptions is 1 and versionRacine is 2. A
	 * racinever result of 3 asks for both an options refresh and a racine update.
	 */
	protected int versionOptions = Integer.parseInt("0000" + "0001", 2);
	protected int versionRacine = Integer.parseInt("0000" + "0010", 2);

	/**
	 * Returns null until main has created the instance.
	 */
	public static CopyAndRun getInstance() {
		return copyAndRun;
	}

	public static void main(String[] args) {
		copyAndRun = new CopyAndRun();
		copyAndRun.doIt(args);
	}

	static String url = null;
	/**
	 * Resolves the server address and install directory, optionally cleans the configuration, runs
	 * the update, then launches the application if its executable is present.
	 */
	private void doIt(String[] args) {
		boolean runMedo = true;
		boolean cleanAll = args.length > 0 && args[0].equals("cleanall");
		String url = System.getProperty("jnlp_address");
		// The static copy keeps the raw property value. doCleanAll uses it to build the uninstall
		// command.
		this.url = System.getProperty("jnlp_address");
		String showOptionsStr = System.getProperty("jnlp_showoptions");
		try {
			// An absent property gives parseInt(null), which throws NumberFormatException and
			// leaves showOptions at -1.
			showOptions = Integer.parseInt(showOptionsStr);
		} catch (NumberFormatException e) {
		}
		// When this file exists, its DO property replaces the address taken from the system
		// property.
		if (new File(USER_HOME + separator + "intallmedoserver.txt").exists()) {
			propInstallMedo = getPropertiesFromFile(
					new File(USER_HOME + separator + "intallmedoserver.txt"));
			if (propInstallMedo.getProperty("DO") != null) {
				url = propInstallMedo.getProperty("DO");
			}
		}

		// The first argument serves as the address only when no other source gave one and it is
		// not the "cleanall" keyword.
		if (url == null && args.length > 0 && !cleanAll) {
			url = args[0];
		}
		if (url != null) {
			this.whatToDo = getWhatToDo(url);
		} else {
			// With no address, only the install directory is resolved, so that an existing install
			// can still be launched below.
			ACTUAL_HOME_OF_MEDO = HOME_OF_MEDO;
			if (getPropOptionsMedo().getProperty("installpath") != null) {
				ACTUAL_HOME_OF_MEDO = getUrlMac(getPropOptionsMedo().getProperty("installpath"));
			}
			if (!new File(ACTUAL_HOME_OF_MEDO).exists()) {
				new File(ACTUAL_HOME_OF_MEDO).mkdirs();
			}
		}
		if (!new File(USER_HOME + separator + ".medoffice").exists()) {
			new File(USER_HOME + separator + ".medoffice").mkdirs();
		}
		// The second argument is a fallback for jnlp_showoptions. A non-numeric value is ignored.
		if (showOptions == -1 && args.length > 1) {
			try {
				showOptions = Integer.parseInt(args[1]);
			} catch (NumberFormatException e) {
			}
		}

		if (url != null || cleanAll) {
			if (cleanAll) {
				doCleanAll();
			} else {
				//Effacement du répertoire de configuration si les fichiers .log sont présent 
				File config = new File(USER_HOME + separator + ".medoffice" + separator + "configuration");
				// The configuration directory is wiped, keeping entries starting with config.ini,
				// as soon as any entry name contains ".log".
				if (config.exists() && config.isDirectory()) {
					String [] configList= config.list();
					boolean delLogFile = false;
					for (String f : configList) {
						if (f.indexOf(".log") != -1) {
							delLogFile = true;
							break;
						}
					}
					if (delLogFile) {
						deleteDirectory(config, new String[] {"config.ini"});
					}
				}

				//Vérification de l'état du code en fonction de lancement
				this.whatToDo = getWhatToDo(url);
				if (this.whatToDo != 0) {
					runMedo = doWhatToDo(whatToDo);
					// Si le téléchargement est complété on écrit le latestver.txt du user
					if (runMedo) {
						// The current time in milliseconds is written to the install directory and
						// copied to ~/.medoffice. hasDoneAnUpdate then sees equal values and does
						// not wipe the configuration again.
						strToFile(ACTUAL_HOME_OF_MEDO + separator + fileLatestVerTxt, 
								"version="+Calendar.getInstance().getTimeInMillis());
						copyVersionFileToMedo(new File(ACTUAL_HOME_OF_MEDO + separator + fileLatestVerTxt),
								new File(USER_HOME + separator + ".medoffice" + separator + fileLatestVerTxt));
					}
				} else if (this.showOptions == 1) {
						// Nothing to update but options were requested, so the download manager
						// window is opened and the launch is suppressed.
						downloadManager = new DownloadManager(this);
						downloadManager.setVisible(true);
						runMedo = false;
				} 
				hasDoneAnUpdate();
			}
		}


		// Launch only when the update did not veto it and the executable exists, for example after
		// a failed first install nothing is started.
		if (runMedo && new File(ACTUAL_HOME_OF_MEDO + separator + medoAppName).exists()) {
			actionRunMedo(runMedo);
		}
	}

	private boolean doWhatToDo(int whatToDo) {
		return doWhatToDo(whatToDo, null);
	}
	
	/**
	 * Action 1 wipes and reinstalls the whole application, then updates plugins. Action 2 only
	 * downloads the plugins already listed by getWhatToDo. Returns true only when all downloads
	 * succeeded and no Mac archive was fetched, which tells doIt to launch.
	 */
	protected boolean doWhatToDo(int whatToDo, DownloadManager downloadManager) {
		int isMacDownload = 0;
		boolean hasDoneAllDownload = false;
		// When no manager is passed, a new one is stored in the field. Every later call goes
		// through the field.
		if (downloadManager == null) {
			this.downloadManager = new DownloadManager(this);
		}
		
		//Effacement de la config.ini dans USER_HOME
		deleteDirectory(new File(USER_HOME+separator+".medoffice"+separator+"configuration"), new String [] {"config.ini"});

		// Versions shown in the manager window, or "-" when a property is missing.
		String versionToShowLocal = this.propLocal.getProperty("version.to.show");
		String versionToShowPg = this.propServeurPg.getProperty("version.to.show");
		this.downloadManager.setVersions(
				(versionToShowLocal == null) ? "-" : versionToShowLocal,
				(versionToShowPg == null) ? "-" : versionToShowPg);

		switch (whatToDo) {
		case 1:
			File fileHome = new File(ACTUAL_HOME_OF_MEDO);
			String []listHome = fileHome.list();
			// More than three entries is taken as an existing install. It is wiped except for
			// entries whose names start with the three excluded prefixes, matched
			// case-insensitively.
			if (fileHome.exists() && listHome != null && listHome.length > 3) {
				this.showProgress("Effacement des anciens fichiers de MED-Office. Veuillez patienter ...");
				deleteDirectory(fileHome, new String[]{"DatabaseInfo.xml", "patient_record", "validdata"});
				this.hideProgress();
			}
			listHome = fileHome.list();
			if (!fileHome.exists()) {
				fileHome.mkdirs();
			}
			// A leftover archive from an earlier run is removed before it is downloaded again.
			File file = new File(ACTUAL_HOME_OF_MEDO + separator + "medoffice.7z");
			if (file.exists()) {
				file.delete();
			}
			this.downloadManager.setVisible(true);
			copyVersionFileToMedo(versionLocalFromServeur, versionFileLocal);
			String checkSum = this.propServeurPg.getProperty("medoffice.checkSum");
			// The common archive is queued first, followed by at most one platform archive chosen
			// by the OS flags. An absent checksum is passed as an empty string.
			this.downloadManager.actionAdd(urlMedOfficeAdress + "medoffice.7z", ACTUAL_HOME_OF_MEDO,
					separator + "medoffice.7z",
					(checkSum == null) ? "" : checkSum);
			if (onMac) {
				// A Mac download makes this method return false, so doIt does not launch the
				// application itself.
				isMacDownload = 1;
				checkSum = this.propServeurPg.getProperty("medo_mac.checkSum");
				this.downloadManager.actionAdd(urlMedOfficeAdress + "medo_mac.gz", ACTUAL_HOME_OF_MEDO,
						separator + "medo_mac.gz",
						(checkSum == null) ? "" : checkSum);
			} else if (onLin) {
				checkSum = this.propServeurPg.getProperty("medo_linux.checkSum");
				this.downloadManager.actionAdd(urlMedOfficeAdress + "medo_linux.gz", ACTUAL_HOME_OF_MEDO,
						separator + "medo_linux.gz",
						(checkSum == null) ? "" : checkSum);
			} else if (onWin){
				checkSum = this.propServeurPg.getProperty("medo_win.checkSum");
				this.downloadManager.actionAdd(urlMedOfficeAdress + "medo_win.7z", ACTUAL_HOME_OF_MEDO,
						separator + "medo_win.7z",
						(checkSum == null) ? "" : checkSum);
			}
			//Attente de la fin de la décompression
			while (!this.downloadManager.isHasDoneUnzip()) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
			hasDoneAllDownload = true;
			if (hasDoneAllDownload) {
				// After the full install, plugin dates from the freshly fetched pg7z version file
				// are compared with propServeur. Any newer plugins are downloaded as well.
				this.pluginsListToUpdate = getPluginsListToUpdate(this.propServeurPg, this.propServeur,
						this.versionLocalFromServeurZip, this.urlFileVersionPg, this.versionLocalFromServeur);
				if (this.pluginsListToUpdate != null && this.pluginsListToUpdate.size() > 0) 
					hasDoneAllDownload = updatePlugins(this.pluginsListToUpdate);
				if (!fromInfodataServer) {
					// For other servers, getWhatToDo runs again to refresh the version and
					// property fields after the install.
					getWhatToDo(urlMedOfficeAdress);
				}
			}
			break;
		case 2:
			// Uses the list built by the last getWhatToDo call.
			this.downloadManager.setVisible(true);
			hasDoneAllDownload = updatePlugins(this.pluginsListToUpdate);
			break;
		}
		// The version file is copied only after success. A failed update leaves the old local
		// version, so the next run retries it.
		if (hasDoneAllDownload) {
			copyVersionFileToMedo(versionLocalFromServeur, versionFileLocal);
		}
		if (hasDoneAllDownload) {
			if (isMacDownload == 0)
				return true;
			else			
				return false;
		} else {
			return false;
		}

	}
	
	/**
	 * Compares the timestamp in the install directory's latestver.txt with the user's copy, where
	 * a missing file or value counts as 0. When the install copy is newer, for example 200 against
	 * 100, the configuration is wiped, keeping config.ini, and the install copy is copied over the
	 * user's.
	 */
	protected void hasDoneAnUpdate() {
		Properties latestVerOfLocalUser = getPropertiesFromFile(
				new File(USER_HOME + separator + ".medoffice" + separator + fileLatestVerTxt));
		long localLatestVerDate = 0; 
		String latestVerOfLocalUserStr = 
				latestVerOfLocalUser.getProperty("version");
		if (latestVerOfLocalUserStr != null) {
			try {
				localLatestVerDate = Long.parseLong(latestVerOfLocalUserStr);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		
		Properties latestVerOfLocalMedo = getPropertiesFromFile(
				new File(ACTUAL_HOME_OF_MEDO + separator + fileLatestVerTxt));
		long latestVerOfLocalMedoDate = 0; 
		String latestVerOfLocalMedoStr = 
				latestVerOfLocalMedo.getProperty("version");
		if (latestVerOfLocalMedoStr != null) {
			latestVerOfLocalMedoDate = Long.parseLong(latestVerOfLocalMedoStr);
		}
		if (latestVerOfLocalMedoDate > localLatestVerDate) {
			deleteDirectory(new File(USER_HOME + separator + ".medoffice" + separator + "configuration"), 
					new String[] {"config.ini"});
			copyVersionFileToMedo(
				new File(ACTUAL_HOME_OF_MEDO + separator + fileLatestVerTxt),
				new File(USER_HOME + separator + ".medoffice" + separator + fileLatestVerTxt));
		}
	}
	
	/**
	 * Deletes the install directory and the two per-user directories, keeping patient_record and
	 * ordinateur_id.xml entries, then runs a javaws uninstall. It always ends by exiting the JVM.
	 */
	protected void doCleanAll() {	
			this.showProgress("Effacement des fichiers de MED-Office. Veuillez patienter ...");
			deleteDirectory(new File(ACTUAL_HOME_OF_MEDO), new String [] {"patient_record"});
			deleteDirectory(new File(System.getProperty("user.home")+"/.medoffice/"), new String [] {"patient_record"});
			deleteDirectory(new File(System.getProperty("user.home")+"/.fmedx/"), new String [] {"ordinateur_id.xml"});
			try {
				String cmd = null;
				// The descriptor file name is appended to the server address. With no address, the
				// command names just the file.
				this.url = (this.url == null ? "" : this.url) + "Med-Office.jnlp";
				if (onMac) {
					cmd = "javaws -uninstall " + (this.url == null ? "" : this.url);
					Runtime runtime = Runtime.getRuntime();
					System.out.println(cmd);
					runtime.exec(cmd);
					Thread.sleep(2000);
				} else if (onLin) {
					cmd = "javaws -uninstall " + (this.url == null ? "" : this.url);
					Runtime runtime = Runtime.getRuntime();
					runtime.exec(cmd);
					Thread.sleep(500);
				} else {
					// On Windows the command is written to a hidden batch file in the home
					// directory, run, and deleted half a second later.
					File file = new File(System.getProperty("user.home") + separator + ".clearcache.bat");
					cmd = "javaws -uninstall " + (this.url == null ? "" : this.url);
					strToFile(file.getAbsolutePath(), cmd);
					if (file != null) {
						Runtime runtime = Runtime.getRuntime();
						System.out.println(file.getAbsolutePath());
						runtime.exec(new String[] {file.getAbsolutePath()});
						Thread.sleep(500);
						file.delete();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			this.hideProgress();
			System.exit(0);	
	}

	protected int getWhatToDo() {
		return getWhatToDo(this.urlMedOfficeAdress);
	}
	
	/**
	 * Stores the address, resolves and prepares the install directory, then applies any racinever
	 * flags. It downloads the server version files and returns 1 when the executable is missing or
	 * the versions differ, 2 when only plugins are newer, and 0 otherwise.
	 */
	private int getWhatToDo(String urlMedOfficeAdress) {
		this.urlMedOfficeAdress = urlMedOfficeAdress;
		// Addresses on the particular host skip getRacinever entirely, so options and racine
		// updates never happen for them.
		this.fromInfodataServer = (this.urlMedOfficeAdress.indexOf("ralvivio.ca") != -1);
		this.whatToDo = (this.fromInfodataServer) ? 0 : getRacinever();
		//Gestion des options
		if ((this.whatToDo & versionOptions) == versionOptions) {
			URL urlOptionsMedo = null;
				try {
					urlOptionsMedo = new URL(this.urlMedOfficeAdress+ fileOptionsMedoTxt);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			if (urlOptionsMedo != null) {
				this.getFileFromServer(urlOptionsMedo, USER_HOME + separator + fileOptionsMedoTxt);
				if (this.getPropOptionsMedo().getProperty("installpath") != null) {
					ACTUAL_HOME_OF_MEDO = getUrlMac(this.getPropOptionsMedo().getProperty("installpath"));
				}
			}
		}
		if (ACTUAL_HOME_OF_MEDO == null) {
			ACTUAL_HOME_OF_MEDO = HOME_OF_MEDO;
		}
		if (!new File(ACTUAL_HOME_OF_MEDO).exists()) {
			new File(ACTUAL_HOME_OF_MEDO).mkdirs();
		}
		boolean medoOfficeExist = new File(ACTUAL_HOME_OF_MEDO + separator + medoAppName).exists();

		//Effacement du répertoire personne si la maison par défaut existe.
		if (!ACTUAL_HOME_OF_MEDO.equals(HOME_OF_MEDO)) {
			if (new File(HOME_OF_MEDO + separator + medoAppName).exists()) {
				deleteDirectory(new File (HOME_OF_MEDO), new String[] {"patient_record", "DatabaseInfos.xml", "DatabaseInfo.xml"});
			}
		}

		if ((this.whatToDo & versionRacine) == versionRacine) {
			updateRacine();
		}

		propServeur = new Properties();
		this.propServeurPg = new Properties();
		this.propLocal = new Properties();
		final String versionLocalPath = USER_HOME + separator + fileVersionTxt;
		this.versionLocalFromServeurZip = USER_HOME + separator + fileVersionZip;
		URL urlFileVersionZip = null;
			try {
				urlFileVersionZip = new URL(this.urlMedOfficeAdress+ fileVersionZip);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		this.urlFileVersionPg = null;
			try {
				this.urlFileVersionPg = new URL(this.urlMedOfficeAdress+ "pg7z/" + fileVersionZip);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		// The old version.txt is deleted first, so that a failed download cannot leave a stale
		// file to be read as the server version.
		this.versionLocalFromServeur = new File(versionLocalPath);
		if (this.versionLocalFromServeur.exists()) {
			this.versionLocalFromServeur.delete();
		}
		// Downloads version.7z into the home directory. getFileFromServer unpacks it beside
		// itself, giving the version.txt read here.
		this.getVersionPropertiesFromServer(this.propServeur, this.versionLocalFromServeurZip,
				urlFileVersionZip, this.versionLocalFromServeur);
		this.versionFileLocal = new File(ACTUAL_HOME_OF_MEDO + separator + fileVersionTxt);
		if (!this.propServeur.isEmpty()) {
			this.versionServer = this.propServeur.getProperty("version");
			this.propLocal = getPropertiesFromFile(this.versionFileLocal);
			if (!this.propLocal.isEmpty()) {
				this.versionLocal = this.propLocal.getProperty("version");
			}
		} 
		// Example: the executable exists, the server version is "5" and the local one is "4", so
		// the action is 1. If the local version file is missing, the action is also 1.
		int whatToDo = 0;
		if (!medoOfficeExist || 
				(this.versionServer != null && (this.versionLocal == null || !this.versionServer.equals(this.versionLocal)))) {
			whatToDo = 1;
		}
		this.pluginsListToUpdate = new ArrayList<PluginsToUpdate>();
		// Plugins are checked only when no full install is needed and the server was reachable. A
		// non-empty list turns the action into 2.
		if (this.internetOk && whatToDo == 0) {
			this.pluginsListToUpdate = getPluginsListToUpdate(
					this.propServeurPg, 
					this.propLocal, 
					this.versionLocalFromServeurZip, 
					this.urlFileVersionPg, 
					this.versionLocalFromServeur);
			if (this.pluginsListToUpdate != null && this.pluginsListToUpdate.size() != 0) {
				whatToDo = 2;
			}
		}
		return whatToDo;
	}

	/**
	 * Compares the local racinever.txt "version" and "options" integers with the server copy.
	 * Example: local 3/1 and server 4/1 give versionRacine, which is 2; server 4/2 gives 3. This
	 * method also overwrites HOME_OF_MEDO from installpath, so the local file is read from that
	 * directory.
	 */
	private int getRacinever() {
		int whatToDo = 0;
		if (getPropOptionsMedo().getProperty("installpath") != null) {
			HOME_OF_MEDO = getUrlMac(getPropOptionsMedo().getProperty("installpath"));
		}
		System.out.println("HOME_OF_MEDO=" + HOME_OF_MEDO);
		Properties propsLocal = getPropertiesFromFile(new File(HOME_OF_MEDO + separator + fileRacineVerTxt));
		int versionLocal = 0;
		String versionToUpdate = propsLocal.getProperty("version");
		if (versionToUpdate != null) {
			versionLocal = Integer.parseInt(versionToUpdate);
		}
		String optionsToUpdate = propsLocal.getProperty("options");
		int optionsLocal = 0;
		if (optionsToUpdate != null) {
			optionsLocal = Integer.parseInt(optionsToUpdate);
		}
		int versionServer = 0;
		int optionsServer = 0;
		versionToUpdate = null;
		URL urlFileRacineVersionPg = null;
		try {
			urlFileRacineVersionPg = new URL(this.urlMedOfficeAdress + fileRacineVerTxt);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (urlFileRacineVersionPg != null) {
			// Passing null saves the server file into the home directory under the URL's file
			// name, and the saved copy is read back.
			propsLocal = this.getPropertiesFromServer(urlFileRacineVersionPg, null);
			if (propsLocal != null) {
				versionToUpdate = propsLocal.getProperty("version");
				optionsToUpdate = propsLocal.getProperty("options");
			}
			if (versionToUpdate != null) {
				versionServer = Integer.parseInt(versionToUpdate);
			}
			if (optionsToUpdate != null) {
				optionsServer = Integer.parseInt(optionsToUpdate);
			}
		}
		if (versionServer > versionLocal) {
			whatToDo = versionRacine;
		}
		if (optionsServer > optionsLocal) {
			whatToDo = whatToDo | versionOptions;
		}
		return whatToDo;
	}
	
	/**
	 * Deletes the racines entries when the install looks populated, then downloads racine.7z,
	 * which is unpacked into the install directory. On success it copies the unpacked
	 * optionsmedo.txt to the home directory and downloads racinever.txt. Returns false if either
	 * download fails.
	 */
	private boolean updateRacine() {
		boolean racineVersionOk = true;
		File f = new File(ACTUAL_HOME_OF_MEDO);
		String []list = f.list();
		if (f.exists() && list != null && list.length > 3) {
			for (String racine : racines) {
				String nameOfDir = ACTUAL_HOME_OF_MEDO + separator + racine;
				File f1 = new File(nameOfDir);
				deleteDirectory(f1, null);
			}
		}
		URL urlFileRacine7zPg = null;
		String fileName = "racine.7z";
		try {
			urlFileRacine7zPg = new URL(this.urlMedOfficeAdress + fileName);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		File file = new File(ACTUAL_HOME_OF_MEDO + separator + fileName);
		if (file.exists()) {
			file.delete();
		}
		boolean isOk = getFileFromServer(urlFileRacine7zPg, ACTUAL_HOME_OF_MEDO + separator + fileName);
		if (isOk) {
			//Remplacement du optionsmedo.txt de USER_HOME par le nouveau
			File fileOptions = new File(ACTUAL_HOME_OF_MEDO + separator + fileOptionsMedoTxt);
			if (fileOptions.exists()) {
				File fileOptionsLocal = new File(USER_HOME + separator + fileOptionsMedoTxt);
				fileOptionsLocal.delete();
				copyFile(fileOptions, fileOptionsLocal);
			}
			URL urlFileRacineVersionPg = null;
			fileName = "racinever.txt";
			try {
				urlFileRacineVersionPg = new URL(this.urlMedOfficeAdress + fileName);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			file = new File(ACTUAL_HOME_OF_MEDO + separator + fileName);
			if (file.exists()) {
				file.delete();
			}
			isOk = getFileFromServer(urlFileRacineVersionPg, ACTUAL_HOME_OF_MEDO + separator + fileName);
		}
		// With the new racinever.txt in place, the next getRacinever sees equal versions and
		// returns no racine flag.
		if (!isOk) 
			racineVersionOk = false;
		return racineVersionOk;
	}
	/**
	 * Returns empty properties for a missing file. A ".7z" name is unpacked beside itself and the
	 * same path with ".txt" is read instead, for example version.7z gives version.txt. Returns
	 * null when unpacking fails or no such .txt appears.
	 */
	private Properties getPropertiesFromFile(File versionFile) {
		Properties props = new Properties();
		if (versionFile.exists()) {
			try {

				boolean fichierOk = true;
				if (versionFile.getName().indexOf(".7z") != -1) {
					fichierOk = un7z(versionFile, null, null);
					if (fichierOk) {
						String nomFichierTxt = strTran(versionFile.getAbsolutePath(), ".7z", ".txt");
						versionFile = new File(nomFichierTxt);
						fichierOk = versionFile.exists();
					}
					if (!fichierOk) {
						return null;
					}
				}
				FileInputStream in = new FileInputStream(versionFile);
				props.load(in);
				in.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}
	/**
	 * Fills props only when the download succeeded and versionFile exists. Otherwise props is left
	 * untouched, and an empty result tells callers that no server information is available.
	 */
	private void getVersionPropertiesFromServer(
			Properties props,
			String versionVarLocal,
			URL versionUrl, 
			File versionFile) {
		boolean fichierOk = false;
		try {
			fichierOk = this.getFileFromServer(versionUrl, versionVarLocal);
			if (!this.internetOk) {
				return;
			}
			if (fichierOk && versionFile.exists()) {
				FileInputStream in = new FileInputStream(versionFile);
				props.load(in);
				in.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The target is deleted even when the source is missing. In that case no target remains
	 * afterwards.
	 */
	private void copyVersionFileToMedo(File source, File target) {
		if (target.exists()) {
			target.delete();
		}
		if (source.exists()) {
			copyFile(source, target);
		}
	}
	
	/**
	 * Queues one pg7z archive per plugin under the plugins folder, marks the manager ready, then
	 * polls every two seconds. Returns true only once every download in the manager's list reports
	 * INSTALLED.
	 */
	private boolean updatePlugins(List<PluginsToUpdate> pluginsList) {
		boolean hasDoneDownload = true;
		for (int i = 0; i < pluginsList.size(); i++) {
			File yetPlugin = new File(ACTUAL_HOME_OF_MEDO + separator + 
					"plugins" + separator + 
					pluginsList.get(i).pluginName + ".7z");
			if (yetPlugin.exists()) {
				yetPlugin.delete();
			}
			final String strURL = this.urlMedOfficeAdress + "pg7z/" + pluginsList.get(i).pluginName + ".7z";
			final String file = separator + "plugins" + separator + pluginsList.get(i).pluginName + ".7z";
			String checkSum = pluginsList.get(i).md5Sum;
			downloadManager.actionAdd(strURL, ACTUAL_HOME_OF_MEDO, file, (checkSum == null) ? "" : checkSum);
		}
		this.downloadManager.setReadyToDownload(true);
		this.downloadManager.updateButtons();
		int hasDoneAllDownload = 0;

		// Attente : statut 3 arrête l'attente, statut 6 pour tous les téléchargements termine l'attente
		while (hasDoneAllDownload == 0) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			int i = 0;
			for (Download download : downloadManager.tableModel.downloadList) {
				if (download.getStatus() == Download.CANCELLED) {
					hasDoneAllDownload = download.getStatus();
					break;
				} 
				if (download.getStatus() != Download.INSTALLED) {
					hasDoneAllDownload = 0;
					break;
				}
				if (download.getStatus() == Download.INSTALLED) {
					i++;
				}
				if (i == downloadManager.tableModel.downloadList.size()) {
					hasDoneAllDownload = Download.INSTALLED; 
				} 
			}
		}
		if (hasDoneAllDownload != Download.INSTALLED) {
			hasDoneDownload = false;
		}
		return hasDoneDownload;
	}
	
	/**
	 * Removes the old unpacked and archived version files, downloads the pg7z version archive and
	 * loads it into props, clearing props on failure. It then compares props with propsLocal.
	 */
	private List<PluginsToUpdate> getPluginsListToUpdate(
			Properties props, 
			Properties propsLocal,
			String versionVarLocal,
			URL versionUrl, 
			File versionFile) {
		boolean fichierOk = false;

		try {
			if (versionFile.exists()) {
				versionFile.delete();
			}
			if (new File(versionVarLocal).exists()) {
				new File(versionVarLocal).delete();
			}
			fichierOk = this.getFileFromServer(versionUrl, versionVarLocal);
			if (fichierOk && versionFile.exists()) {
				FileInputStream in = new FileInputStream(versionFile);
				props.load(in);
				in.close();
			} else {
				props.clear();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return getPluginsListToUpdate(props, propsLocal);
	}

	/**
	 * Returns null if either property set is empty. Otherwise a plugin is listed when its server
	 * date_l is larger, for example 20 against 10, or when the server has a date_l but either
	 * value fails to parse, in which case it is listed with date 0.
	 */
	private List<PluginsToUpdate> getPluginsListToUpdate(
			Properties props, 
			Properties propsLocal) {
		long dateLocal, dateServer;

		List<PluginsToUpdate> pluginsList = new ArrayList<PluginsToUpdate>();

		if (props.isEmpty() || propsLocal.isEmpty())
			return null;
		else {
			for (String plugin : plugins) {
				try {
					dateServer = Long.parseLong(props.getProperty(plugin + ".date_l"));
					dateLocal = Long.parseLong(propsLocal.getProperty(plugin + ".date_l"));
					if (dateServer > dateLocal) {
						PluginsToUpdate pluginsToUpdate = new PluginsToUpdate();
						pluginsToUpdate.pluginName = plugin;
						pluginsToUpdate.md5Sum = props.getProperty(plugin+".checkSum");
						pluginsToUpdate.md5Sum = (pluginsToUpdate.md5Sum == null) ? "" : pluginsToUpdate.md5Sum;	
						pluginsToUpdate.dateLong = dateServer;
						pluginsList.add(pluginsToUpdate);
					}
				} catch (NumberFormatException e) {
					if (props.getProperty(plugin + ".date_l") != null) {
						PluginsToUpdate pluginsToUpdate = new PluginsToUpdate();
						pluginsToUpdate.pluginName = plugin;
						pluginsToUpdate.md5Sum = props.getProperty(plugin+".checkSum");
						pluginsToUpdate.md5Sum = (pluginsToUpdate.md5Sum == null) ? "" : pluginsToUpdate.md5Sum;	
						pluginsToUpdate.dateLong = 0;
						pluginsList.add(pluginsToUpdate);
					}
				}
			}
			return pluginsList;
		}
	}

	/**
	 * Copies the URL content into destFile, or into the home directory under the URL's last path
	 * segment, unpacking it if the name contains ".7z", then loads destFile as properties. Returns
	 * null when the URL stream could not be opened.
	 */
	private Properties getPropertiesFromServer(
			URL url, String destFile) {
		Properties props = null;

		int size;
		byte[] b = new byte[256];
		java.io.InputStream in = null;
		try {
			in = (java.io.InputStream) url.getContent();
			if (in != null) {
				if (destFile == null) {
					String nf = url.getFile();
					if (nf.indexOf('/') != -1) {
						// The substring keeps the leading '/', so USER_HOME + nf forms a path
						// directly inside the home directory.
						nf = nf.substring(nf.lastIndexOf('/'));
					}
					destFile = USER_HOME + nf;
					System.out.println("destFile = " + destFile);
				}
				{
					try {
						java.io.OutputStream out = new FileOutputStream(destFile);
						while ((size = in.read(b)) != -1) {
							out.write(b, 0, size);
						}
						in.close();
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					File zipFile = new File(destFile);
					if (zipFile.exists() && zipFile.getName().toLowerCase().indexOf(".7z") != -1) {
						System.out.println(zipFile.getPath() + ",   " + zipFile.getParent()+ "/");
						un7z(zipFile.getPath(), zipFile.getParent(), null);
						if (zipFile.exists()) {
							zipFile.delete();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (in != null && destFile != null) {
			try {
				props = new java.util.Properties();
				FileInputStream fileIn = new FileInputStream( destFile);
				props.load(fileIn);
				fileIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return props;
	}

	/**
	 * Resets internetOk and clears it only when the URL cannot be opened. For a ".7z" name, the
	 * result is the unpack outcome and the archive is deleted afterwards; otherwise the result is
	 * true only when the whole stream was copied and the file exists.
	 */
	private boolean getFileFromServer(URL url, String destFile) {
		boolean hasDoneDownload = false;
		this.internetOk = true;

		int size;
		byte[] b = new byte[16384];
		java.io.InputStream in = null;
		try {
			in = (java.io.InputStream) url.getContent();
		} catch (IOException e1) {
			this.internetOk = false;
		}
		if (in != null) {
			boolean complete = false;
			try {
				java.io.OutputStream out = new FileOutputStream(destFile);
				while ((size = in.read(b)) != -1) {
					out.write(b, 0, size);
				}
				in.close();
				out.close();
				complete = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			File file = new File(destFile);
			if (file.exists() && file.getName().toLowerCase().indexOf(".7z") != -1) {
				System.out.println(file.getPath() + ",   " + file.getParent()+ "/");
				hasDoneDownload = un7z(file.getPath(), file.getParent(), null);
				if (file.exists()) {
					file.delete();
				}
			} else {
				hasDoneDownload = complete && file.exists();
			}
		}

		return hasDoneDownload;
	}

	/**
	 * Builds a new 400x300 frame on each call, with an animated glass pane and a label. Closing it
	 * disposes the frame and sets hasCloseTheWindow.
	 */
	protected void showProgress(String msg) {
		this.frame = new JFrame();
		JPanel panel = new JPanel();
		lblMessage1 = new JLabel(msg);
		panel.add(lblMessage1);
		frame.add(panel);

		pane = new PerformanceInfiniteProgressPanel(true);
		WindowAdapter listener = new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				hasCloseTheWindow = true;
			}
		};
		frame.addWindowListener(listener);
		frame.setGlassPane(pane);
		pane.setVisible(true);

		frame.setSize(400, 300);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		center(frame);
		frame.setVisible(true);

	}
	/**
	 * Hides, but does not dispose, the frame from the last showProgress call. It does nothing if
	 * showProgress never ran.
	 */
	protected void hideProgress() {
		if (pane != null) {
			pane.setVisible(false);
			this.frame.setVisible(false);
		}
	}

	/**
	 * Sizes the frame to at least half and at most all of the usable screen area and centers it.
	 * Example: bounds of 1600x900 and a 400x300 frame give an 800x450 frame at center minus 400
	 * and 225.
	 */
	private static void center(JFrame aFrame) {
		// Get the graphics configuration
		GraphicsEnvironment env = GraphicsEnvironment
				.getLocalGraphicsEnvironment();
		Point center = env.getCenterPoint();
		Rectangle bound = env.getMaximumWindowBounds();

		// Get the initial frame width/height
		int frameWidth = aFrame.getWidth();
		int frameHeight = aFrame.getHeight();

		// initial frame width/height can't be bigger than the max allowable
		// width/height
		frameWidth = Math.max(bound.width / 2,
				Math.min(frameWidth, bound.width));
		frameHeight = Math.max(bound.height / 2,
				Math.min(frameHeight, bound.height));

		// Set the frame location and size
		aFrame.setBounds(center.x - frameWidth / 2, center.y - frameHeight / 2,
				frameWidth, frameHeight);

		// should we maximize?
		if (frameWidth == bound.width && frameHeight == bound.height)
			aFrame.setExtendedState(Frame.MAXIMIZED_BOTH);

		aFrame.validate();
	}

	/**
	 * Replaces the file's content with str. Returns false when writing throws an IOException.
	 */
	public static boolean strToFile(String file, String str) {
		boolean ok = true;
		if (new File(file).exists()) {
			new File(file).delete();
		}
		try {
			Writer output = new FileWriter(file);
			output.write(str, 0, str.length());
			output.flush();
			output.close();
		} catch (IOException e1) {
			e1.printStackTrace();
			ok = false;
		}
		return ok;
	}
	/**
	 * Reads the file one character at a time with the platform default charset. Returns null when
	 * the file is missing or reading fails.
	 */
	public static String fileToStr(String fileIn) {
		java.io.FileReader in = null;
		StringBuffer sb = new StringBuffer();
		try {
			in = new java.io.FileReader(fileIn);
			int c = in.read();
			while (c > -1) {
				sb.append((char) c);
				c = in.read();
			}
			in.close();
		} catch (FileNotFoundException e1) {
			try {
				in.close();
			} catch (Exception e) {
			}
			System.err.println("File not found");
			return null;
		} catch (IOException e) {
			try {
				in.close();
			} catch (Exception e2) {
			}
			return null;
		}

		return sb.toString();
	}

	/**
	 * Holds the result of isInTheArray: whether a match was found and which lower-cased prefix
	 * matched.
	 */
	private class InArrayFile {
		boolean rep = false;
		String value = "";
		public final boolean isRep() {
			return rep;
		}
		public final void setRep(boolean rep) {
			this.rep = rep;
		}
		public final String getValue() {
			return value;
		}
		public final void setValue(String value) {
			this.value = value;
		}
	}
	/**
	 * Case-insensitive prefix test against each entry. Example: "Patient_record_old" matches
	 * "patient_record". Without a match, the value is "_____"; a null list never matches.
	 */
	private InArrayFile isInTheArray(String name, String [] dirList) {
		this.inArrayResp.setRep(false);
		this.inArrayResp.setValue("_____");
		if (dirList != null){
			for (int i = 0; i < dirList.length; i++) {
				if (name.toLowerCase().startsWith(dirList[i].toLowerCase())) {
					this.inArrayResp.setRep(true);
					this.inArrayResp.setValue(dirList[i].toLowerCase());
					break;
				}
			}
		}
		return this.inArrayResp;
	}

	/**
	 * Byte copy with a 1 KB buffer. Errors are printed and not rethrown, so callers cannot tell
	 * whether the copy happened.
	 */
	private static void copyFile(File in, File out) {
		try {
			FileInputStream fis  = new FileInputStream(in);
			FileOutputStream fos = new FileOutputStream(out);
			byte[] buf = new byte[1024];
			int i = 0;
			while ((i=fis.read(buf))!=-1) {
				fos.write(buf, 0, i);
			}
			fis.close();
			fos.close();
		}
		catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recursively deletes entries whose names do not start with an excluded prefix, then tries to
	 * delete path itself. A kept child makes that final delete fail and return false. A plain file
	 * path has no listing and is simply deleted.
	 */
	protected static boolean deleteDirectory(File path, String [] excludedList) {
		boolean hasDoneDeletion = true;
		String mess = "";
		if( path.exists() ) {
			File[] files = path.listFiles();

			if (files != null) {
				for(File file : files) {
					if ( copyAndRun.hasCloseTheWindow) {
						System.exit(0);
					}
					if( file.isDirectory() ) {
						InArrayFile resp = copyAndRun.isInTheArray(file.getName(), excludedList);
						if (excludedList == null || !resp.isRep()) {
							deleteDirectory(file, excludedList);
						}
					}
					else {
						InArrayFile resp = copyAndRun.isInTheArray(file.getName(), excludedList);
						if (excludedList == null || !resp.isRep()) {
							if (! file.delete()){
								mess += file.getName() + " ";
							}
						}
					}
				}
			}
			hasDoneDeletion = path.delete();
		} 
		return hasDoneDeletion;
	}
	/**
	 * Recursively copies source to destination, skipping names starting with '.'. When unzip is
	 * set, each copied ".7z" file is unpacked beside its copy.
	 */
	public static void copyFiles(String source, String destination, boolean unzip) throws IOException {
		File s = new File(source);
		File d = new File(destination);
		if (d.exists()) d.delete();
		
		if (s.isDirectory()) {
			d.mkdirs();
			String [] list = s.list();
			for (String file :list){
				if (!file.startsWith("."))
				{
					copyFiles(s.getAbsolutePath() + separator + file, d.getAbsolutePath() + separator + file, unzip);
				}
			}
		} else{
			copy(s, d);
			if (unzip && d.exists() && d.getName().toLowerCase().indexOf(".7z") != -1) {
				un7z(d.getPath(), d.getParent(), null);
			}			
		}
	}

	/**
	 * Copies the whole file through a single channel transfer starting at offset 0.
	 */
	public static void copy(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		outChannel.transferFrom(inChannel, 0, inChannel.size());
		inChannel.close();
		outChannel.close();
	}

	protected static boolean un7z(File zipFile, String dossierDest, Download download) {
		return un7z(zipFile.getAbsolutePath(), dossierDest, download);
	}
	/**
	 * Returns false when the archive is missing or the extraction throws. The destination defaults
	 * to the archive's folder, and '/' is appended before it is passed to J7zip.
	 */
	protected static boolean un7z(String zipFileStr, String dossierDest, Download download) {
		boolean ok = true;
		if (!new File(zipFileStr).exists()) {
			System.out.println("can't open " + zipFileStr);
			return false;
		}
		if (dossierDest == null) {
			dossierDest = new File(zipFileStr).getParent();

		}
		try {
			ok = J7zip.getInstance().doUn7zip(zipFileStr, dossierDest + "/", download);
		} catch (Exception e) {
			e.printStackTrace();
			ok = false;
		}
		return ok;
	}

	/**
	 * Replaces each occurrence of strFind. Example: "a.7z" with ".7z" replaced by ".txt" gives
	 * "a.txt". The loop stops when no occurrence remains or the next one is found at the same
	 * index as the last.
	 */
	protected static String strTran(String str, String strFind, String strRplace) {
		int pos = -1;
		String tmpStr = str;
		int tmppos = tmpStr.indexOf(strFind);
		while (tmppos > -1 && tmppos != pos) {
			pos = tmppos;
			tmpStr = tmpStr.substring(0,pos)+strRplace+tmpStr.substring(pos+strFind.length());
			tmppos = tmpStr.indexOf(strFind);
		}
		return tmpStr;
	}

	/**
	 * Re-reads optionsmedo.txt from the home directory on every call. If the file is missing, it
	 * is created with installpath set to the current HOME_OF_MEDO.
	 */
	protected Properties getPropOptionsMedo() {
		String nameOfFile = USER_HOME + separator + fileOptionsMedoTxt;
		if (new File(nameOfFile).exists()) {
			try { 
				propOptionsMedo = getPropertiesFromFile(new File(nameOfFile));
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		} else {
			propOptionsMedo = new Properties();
			propOptionsMedo.setProperty("installpath", HOME_OF_MEDO);
			saveProperties(propOptionsMedo, nameOfFile);
		}
		return propOptionsMedo;
	}
	
	/**
	 * In the first branch, taken when not definitive, a download manager exists and the address is
	 * on the particular host, launching and exiting happen only after the manager reports both
	 * download and unzip done. Every other call launches the executable for the platform and
	 * always exits the JVM.
	 */
	protected static void actionRunMedo(boolean definitif) {
		if (!(definitif) && DownloadManager.downloadManager != null && copyAndRun.fromInfodataServer) {
			if (DownloadManager.downloadManager.isHasDoneDownload() && 
					DownloadManager.downloadManager.isHasDoneUnzip()) {
				try {
					String cmd = null;
					if (onMac) {
						cmd	= "open " + ACTUAL_HOME_OF_MEDO + separator + "MEDOffice.app";
						Runtime runtime = Runtime.getRuntime();
						System.out.println(cmd);
						runtime.exec(new String[] {"open", ACTUAL_HOME_OF_MEDO + separator + "MEDOffice.app"});
						Thread.sleep(2000);
					} else if (onLin) {
						Runtime runtime = Runtime.getRuntime();
						runtime.exec(new String[] {ACTUAL_HOME_OF_MEDO + separator + medoAppName});
						Thread.sleep(500);
					} else {
						// The batch file changes to the install directory, switches to its first
						// two characters (for example "C:" as a drive), then runs the executable.
						final String lineSep = DownloadManager.lineSep;
						cmd = 
								"cd \"" + ACTUAL_HOME_OF_MEDO + "\"" + lineSep +
								ACTUAL_HOME_OF_MEDO.substring(0,2) + lineSep
								;
						// Characters outside ASCII in the install path are replaced by '?' in this
						// conversion.
						cmd = new String(cmd.getBytes("US-ASCII"));
						File file = null;
						// The batch file goes in the home directory's "bureau" folder, otherwise
						// in "desktop". If neither exists, nothing is started but the JVM still
						// exits.
						if (new File(System.getProperty("user.home") + separator + "bureau").exists()) {
							file = new File(System.getProperty("user.home") + separator + "bureau" + separator + ".medoffice.bat");
							cmd += medoAppName;
							strToFile(file.getAbsolutePath(), cmd);
						} else if (new File(System.getProperty("user.home") + separator + "desktop").exists()) {
							file = new File(System.getProperty("user.home") + separator + "desktop" + separator + ".medoffice.bat");
							cmd += medoAppName;
							strToFile(file.getAbsolutePath(), cmd);
						}
						if (file != null) {
							Runtime runtime = Runtime.getRuntime();
							System.out.println(file.getAbsolutePath());
							runtime.exec(new String[] {file.getAbsolutePath()}, null, new File(ACTUAL_HOME_OF_MEDO));
							Thread.sleep(500);
							file.delete();
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				Thread.yield();

				System.exit(0);
	
			}	
		} else {
			try {
				String cmd = null;
				if (onMac) {
					cmd	= "open " + ACTUAL_HOME_OF_MEDO + separator + "MEDOffice.app";
					Runtime runtime = Runtime.getRuntime();
					System.out.println(cmd);
					runtime.exec(new String[] {"open", ACTUAL_HOME_OF_MEDO + separator + "MEDOffice.app"});
					Thread.sleep(2000);
				} else if (onLin) {
					Runtime runtime = Runtime.getRuntime();
					runtime.exec(new String[] {ACTUAL_HOME_OF_MEDO + separator + medoAppName});
					Thread.sleep(500);
				} else {
					// Same batch sequence as the first branch: change directory, switch drive, run
					// the executable.
					cmd = 
							"cd \"" + ACTUAL_HOME_OF_MEDO + "\"" + DownloadManager.lineSep +
							ACTUAL_HOME_OF_MEDO.substring(0,2) + DownloadManager.lineSep
					;
					cmd = new String(cmd.getBytes("US-ASCII"));
					File file = null;
					if (new File(System.getProperty("user.home") + separator + "bureau").exists()) {
						file = new File(System.getProperty("user.home") + separator + "bureau" + separator + ".medoffice.bat");
						cmd += medoAppName;
						strToFile(file.getAbsolutePath(), cmd);
					} else if (new File(System.getProperty("user.home") + separator + "desktop").exists()) {
						file = new File(System.getProperty("user.home") + separator + "desktop" + separator + ".medoffice.bat");
						cmd += medoAppName;
						strToFile(file.getAbsolutePath(), cmd);
					}
					if (file != null) {
						Runtime runtime = Runtime.getRuntime();
						System.out.println(file.getAbsolutePath());
						runtime.exec(new String[] {file.getAbsolutePath()}, null, new File(ACTUAL_HOME_OF_MEDO));
						Thread.sleep(500);
						file.delete();
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			Thread.yield();
			System.exit(0);
		}
	}

	/**
	 * Writes the properties without a header comment. Failures are only printed.
	 */
	protected static void saveProperties(Properties prop, String file) {
		try {
			OutputStream output = new FileOutputStream(file);
			prop.store(output, null);
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Outside Windows, drops everything up to the first ':' and turns backslashes into slashes.
	 * Example: "C:\medo\app" becomes "/medo/app". Windows paths are returned unchanged.
	 */
	private static String getUrlMac(String home) {
		if (!onWin && home.indexOf(':') != -1) {
			home = home.substring(home.indexOf(':') + 1).replace('\\', '/');
		}
		return home;
	}
	/**
	 * One plugin to download: its name prefix, the checksum from the server or empty, and the
	 * server date_l, or 0 when it did not parse.
	 */
	protected class PluginsToUpdate {
		String pluginName;
		String md5Sum;
		long dateLong;
		public PluginsToUpdate() {
			this.pluginName = "";
			this.md5Sum = "";
			this.dateLong = 0l;
		}
	}

	/**
	 * Returns -1 unless a numeric value came from jnlp_showoptions or the second argument.
	 */
	protected final int getShowOptions() {
		return showOptions;
	}
}
