package ca.ralvivio.copyAndRunProgram;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * 
 * The display class for what we're doing
 * 
 */
public class DownloadManager extends JFrame implements Observer {

	// Serial version Id
	private static final long serialVersionUID = 1L;
	private static String langue = System.getProperty("user.language");
	public static String lineSep = System.getProperty("line.separator");

	private static String titreWin; /* French and English definitions */
	private static String titre;
	private static String tailleDownload;
	private static String redo;
	private static String close;
	private static String closeAndRun;
	private static String majAndRun;
	private static String votre;
	private static String version_disponible;

	private volatile boolean hasDoneDownload = false;
	private volatile boolean hasDoneUnzip = false;
	private volatile boolean isReadyToDownload = false;

	private long totalDownload = 0;
	private long downloadDone = 0;
	private TimerTask task;
	private final Timer time;

	private volatile boolean doDownload = true;

	protected static DownloadManager downloadManager;
	protected DownloadsTableModel tableModel;
	private final JTable table;
	private final JButton closeButton;
	private final JButton redoButton;
	private final JButton closeAndRunMedo;
	private final JButton majAndRunMedo;
	private final JLabel totalDownloadLabel;
	private final JLabel versionActuelle;
	private final JLabel versionDisponible;

	private Download selectedDownload;
	private boolean clearing;
	// The caller
	protected CopyAndRun copyAndRun;

	static {
		if (langue.equals("fr")) {
			titreWin = "Gestionnaire de t\u00e9l\u00e9chargement et d'installation";
			titre = "Liste des fichiers et de leurs \u00e9tats";
			redo = "Reprendre";
			close = "Fermer";
			closeAndRun = "Fermer puis lancer MED-Office";
			majAndRun = "Installer puis lancer MED-Office";
			tailleDownload = "Taille :  ";
			votre = "Votre ";
			version_disponible = "Version disponible: ";
		} else {
			titreWin = "Download and Installation Manager";
			titre = "Files status";
			redo = "Restart";
			close = "Close";
			closeAndRun = "Close then launch MED-Office";
			majAndRun = "Update then launch MED-Office";
			tailleDownload = "Size :  ";
			votre = "Your ";
			version_disponible = "Available version: ";
		}
	}

	public static DownloadManager getInstance() {
		return downloadManager;
	}

	// Constructor for Download Manager.
	public DownloadManager(final CopyAndRun copyAndRun) {
		// Set application title.
		setTitle(titreWin);

		this.copyAndRun = copyAndRun;

		// Set window size.
		setSize(640, 560);

		// Center window.
		center(this);

		downloadManager = this;

		// Handle window closing events.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				actionExit();
			}
		});

		JPanel versionPanel = new JPanel(new GridLayout(2, 3, 10, 10));
		totalDownloadLabel = new JLabel(tailleDownload + "      kb");
		versionPanel.add(totalDownloadLabel);
		JLabel l = new JLabel(
				"<html><a href='http://www.vendor.example/news/'>Nouveautés MED-Office</a>    </html>",
				JLabel.RIGHT);
		l.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {

			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				String url = "http://www.vendor.example/news/";
				
				if (CopyAndRun.onMac) {
					Runtime rt = null;
					String commande = "open " + url;
					rt = Runtime.getRuntime();
					try {
						rt.exec(commande);
					} catch (IOException e1) {
					}
				} else if (CopyAndRun.onWin) {
					try {
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} else {
					// look for the first known browser available on the system
					String[] browsers = { "firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
					String browser = null;
					for (int count = 0; count < browsers.length && browser == null; count++)
						try {
							if (Runtime.getRuntime().exec(
									new String[] { "which", browsers[count] }).waitFor() == 0)
								browser = browsers[count];
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					if (browser != null)
						try {
							Runtime.getRuntime().exec(new String[] { browser, url });
						} catch (IOException e1) {
							e1.printStackTrace();
						}

				}

			}
		});
		versionPanel.add(l);
		versionActuelle = new JLabel(votre + "version: ");
		versionPanel.add(versionActuelle);
		versionDisponible = new JLabel(version_disponible);
		versionPanel.add(versionDisponible);

		// Set up Downloads table.
		tableModel = new DownloadsTableModel();
		table = new JTable(tableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
					public void valueChanged(ListSelectionEvent e) {
						tableSelectionChanged();
					}
				});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		table.getColumnModel().getColumn(0).setPreferredWidth(250);
		table.getColumnModel().getColumn(1).setPreferredWidth(80);

		// Set up ProgressBar as renderer for progress column.
		table.getColumnModel().getColumn(2).setPreferredWidth(250);
		table.getColumnModel().getColumn(3).setPreferredWidth(150);
		table.setPreferredSize(null);
		ProgressRenderer renderer = new ProgressRenderer(0, 100);
		renderer.setStringPainted(true); // show progress text
		table.setDefaultRenderer(JProgressBar.class, renderer);

		// Set table's row height large enough to fit JProgressBar.
		table.setRowHeight((int) renderer.getPreferredSize().getHeight());

		// Set up Downloads panel.
		JPanel downloadsPanel = new JPanel();
		downloadsPanel.setBorder(BorderFactory.createTitledBorder(titre));
		downloadsPanel.setLayout(new BorderLayout());
		downloadsPanel.add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();

		// Set up Redo button.
		redoButton = new JButton(redo);
		redoButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionRedo();
			}
		});
		redoButton.setEnabled(false);
		buttonPanel.add(redoButton);

		// Set up Close button.
		closeButton = new JButton(close);
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionExit();
			}
		});
		closeButton.setEnabled(false);
		buttonPanel.add(closeButton);
		// Set up Close task and Run Medoffice button.
		closeAndRunMedo = new JButton(closeAndRun);
		closeAndRunMedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CopyAndRun.actionRunMedo(true);
			}
		});
		closeAndRunMedo.setEnabled(false);
		buttonPanel.add(closeAndRunMedo);
		// On ne veut pas télécharger par défaut
		setDoDownload(false);
		// Set up Do Update button.
		majAndRunMedo = new JButton(majAndRun);
		majAndRunMedo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionDoUpdate();
			}
		});
		majAndRunMedo.setEnabled(false);
		buttonPanel.add(majAndRunMedo);

		// Set up the main panel.
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout(5, 5));

		if (versionPanel != null) {
			mainPanel.add(versionPanel, BorderLayout.NORTH);
		}
		mainPanel.add(downloadsPanel, BorderLayout.CENTER);
		mainPanel.add(buttonPanel, BorderLayout.SOUTH);
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(4, 4, 4, 4);
		gbl.setConstraints(mainPanel, c);
		Container contentPane = getContentPane();
		contentPane.setLayout(gbl);
		contentPane.add(mainPanel);
		pack();

		setResizable(false);

		time = new Timer();

		updateButtons();

		if (copyAndRun.fromInfodataServer == false && copyAndRun.getShowOptions() != 1)
			actionDoUpdate();
	}

	/**
	 * Force la mise à jour
	 */
	protected void actionDoUpdate() {
		setDoDownload(true);
		updateButtons();
		for (Download dload : tableModel.downloadList) {
			dload.download();
		}
	}

	/**
	 * Start the timer.
	 * 
	 */
	protected void startTimer() {
		time.purge();
		if (task != null) {
			task.cancel();
			task = null;
		}
		hasDoneDownload = false;
		hasDoneUnzip = false;
		setTask();
		time.schedule(task, 1000, 1000);
	}

	protected void setTask() {
		task = new TimerTask() {
			@Override
			public void run() {
				boolean allStopped;
				// Est-ce que tout est téléchargé.
				if (hasDoneDownload == false) {
					allStopped = true;
					long dlDone = 0;
					for (Download dload : tableModel.downloadList) {
						// status 2 or 6: download finished
						if (dload.getStatus() == Download.COMPLETE
								|| dload.getStatus() == Download.INSTALLED) {
						} else {
							allStopped = false;
						}
						dlDone += dload.getDownloaded();
					}
					hasDoneDownload = allStopped;
					setDownloadDone(dlDone / 1024);
					updateTextDownload();
					if (allStopped)
						updateButtons();
				}
				// Do the unzip BUT only if download completed
				if (hasDoneDownload == true) {
					allStopped = true;
					for (Download dload : tableModel.downloadList) {
						// status 5 or 6: unzip already handled
						if (dload.getStatus() == Download.UNZIPPING
								|| dload.getStatus() == Download.INSTALLED) {
						} else {
							dload.un7z();
						}
						if (dload.getStatus() != Download.INSTALLED) {
							allStopped = false;
						} else {
							dload.setDownloaded((int)dload.getSize());
							dload.stateChanged();
						}
					}
					if (allStopped == true) {
						hasDoneUnzip = true;
						updateButtons();
					}
				}
				if (hasDoneDownload == true && hasDoneUnzip == true) {
					this.cancel();
				}
			}// Fin du run
		};// Fin du Timer
	}

	protected void setTask(TimerTask tsk) {
		task = tsk;
	}

	/**
	 * 
	 * Exit this program.
	 * On libère chaque download du download Manager
	 */
	private void actionExit() {
		if (this.tableModel.downloadList.size() > 0)
			for (int i = 0; i < this.tableModel.downloadList.size(); i++) {
				Download download = this.tableModel.downloadList.get(i);
				download.dispose();
			}
		System.exit(0);
	}

	/**
	 * 
	 * Cette méthode ajoute le fichier à télécharger dans la liste à cocher du
	 * download manager
	 * 
	 * @param from
	 * @param chkSum
	 */
	protected void actionAdd(String from, String to, String pathToSave, String chkSum) {
		URL verifiedUrl = verifyUrl(from);
		if (verifiedUrl != null) {
			tableModel.addDownload(new Download(verifiedUrl, to, pathToSave, chkSum));
			if (isHasDoneDownload() || isHasDoneUnzip() || getTask() == null) {
				startTimer();
			}
		} else {
			JOptionPane.showMessageDialog(this, "Invalid Download URL", "Error",
					JOptionPane.ERROR_MESSAGE);
		}
		updateButtons();
	}

	/**
	 * Verify download URL.
	 * 
	 * @param url
	 *          on peut y aller?
	 * @return
	 */
	private URL verifyUrl(String url) {
		// Only allow HTTP and HTTPS URLs.
		if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
			return null;
		// Verify format of URL.
		URL verifiedUrl = null;
		try {
			verifiedUrl = new URL(url);
		} catch (Exception e) {
			return null;
		}
		// Make sure URL specifies a file.
		if (verifiedUrl.getFile().length() < 2)
			return null;
		return verifiedUrl;
	}

	/**
	 * 
	 * Quand la sélection de la table change
	 * 
	 */
	private void tableSelectionChanged() {
		/* Unregister from receiving notifications
		 from the last selected download. */
		if (selectedDownload != null)
			selectedDownload.deleteObserver(DownloadManager.this);
		/* If not in the middle of clearing a download,
		 set the selected download and register to
		 receive notifications from it. */
		if (!clearing && table.getSelectedRow() != -1) {
			selectedDownload = tableModel.getDownload(table.getSelectedRow());
			selectedDownload.addObserver(DownloadManager.this);
			updateButtons();
		}
	}

	/**
	 * 
	 * Redo the current selected download.
	 * 
	 */
	private void actionRedo() {
		if (selectedDownload != null) {
			selectedDownload.redo();
		}
		updateButtons();
	}

	/**
	 * Mettre à jour le nombre total de download
	 * Met à jour même si getTotalDownload &lt; Done
	 */
	private void updateTextDownload() {
		String tot = (getTotalDownload() - getDownloadDone() < 0) ? "0"
				: NumberFormat.getNumberInstance().format(getTotalDownload() - getDownloadDone());
		if (totalDownloadLabel != null)
			totalDownloadLabel.setText(tailleDownload + tot + " kb");
	}

	/**
	 * On met à jour les deux versions
	 * @param local
	 * @param distant
	 */
	protected void setVersions(String local, String distant) {
		versionActuelle.setText(versionActuelle.getText() + local);
		versionDisponible.setText(versionDisponible.getText() + distant);
	}

	/**
	 * 
	 * 
	 * Update the button states based on the currently selected download.
	 * Tout se trouve sous la barre d'outil du download manager
	 */
	protected void updateButtons() {
		updateTextDownload();
		boolean notDowloaded = !(isHasDoneDownload());
		boolean done = (isHasDoneDownload()) && (isHasDoneUnzip());
		boolean downloadedNotUnZipped = (isHasDoneDownload())
				&& (isHasDoneUnzip() == false);
		if (selectedDownload != null) {

			int status = selectedDownload.getStatus();
			switch (status) {
			case Download.INSTALLED:
				redoButton.setEnabled(false);
				break;
			default:
				redoButton.setEnabled(false);
				break;
			case Download.DOWNLOADING:
			case Download.CANCELLED:
			case Download.ERROR:
				redoButton.setEnabled(true);
				break;
			}
		}

		majAndRunMedo
				.setEnabled(!isDoDownload() && tableModel.downloadList.size() > 0 && (isReadyToDownload() || copyAndRun.whatToDo == 1));
		closeAndRunMedo.setEnabled(done
				|| (notDowloaded && (copyAndRun.whatToDo != 1 || tableModel.downloadList
						.size() == 0)));
		closeButton.setEnabled(done
				|| (notDowloaded && (downloadedNotUnZipped == false || tableModel.downloadList
						.size() == 0)));

	}

	/**
	 * 
	 * Update is called when a Download notifies its observers of any changes.
	 * 
	 * @param o
	 * @param arg
	 */
	public void update(Observable o, Object arg) {
		updateButtons();
		if (selectedDownload != null)
			selectedDownload.equals(o);
	}

	/**
	 * Centers the given frame on the screen.
	 * 
	 * @param frm
	 *            la fenêtre à centrer.
	 */
	protected static void center(JFrame frm) {
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Point center = env.getCenterPoint();
		Rectangle maxBounds = env.getMaximumWindowBounds();
		int w = Math.max(maxBounds.width / 2, Math.min(frm.getWidth(),
				maxBounds.width));
		int h = Math.max(maxBounds.height / 2, Math.min(frm.getHeight(),
				maxBounds.height));
		frm.setBounds(center.x - w / 2, center.y - h / 2, w, h);
		if (w == maxBounds.width && h == maxBounds.height) {
			frm.setExtendedState(JFrame.MAXIMIZED_BOTH);
		}
		frm.validate();
	}

	/**
	 * @return downloadDone
	 */
	public final long getDownloadDone() {
		return downloadDone;
	}

	/**
	 * @param downloadDone
	 */
	public final void setDownloadDone(long downloadDone) {
		this.downloadDone = downloadDone;
	}

	public final boolean isHasDoneDownload() {
		return hasDoneDownload;
	}

	public final boolean isHasDoneUnzip() {
		return hasDoneUnzip;
	}

	public final Timer getTime() {
		return time;
	}

	public final long getTotalDownload() {
		return totalDownload;
	}

	public final void setTotalDownload(long totalDownload) {
		this.totalDownload = totalDownload;
	}

	public final TimerTask getTask() {
		return task;
	}

	public final boolean isDoDownload() {
		return doDownload;
	}

	public final void setDoDownload(boolean doDownload) {
		this.doDownload = doDownload;
	}

	public final boolean isReadyToDownload() {
		return isReadyToDownload;
	}

	public final void setReadyToDownload(boolean isReadyToDownload) {
		this.isReadyToDownload = isReadyToDownload;
	}

}
