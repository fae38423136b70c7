package ca.ralvivio.copyAndRunProgram;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JProgressBar;
import javax.swing.table.AbstractTableModel;

/**
 * 
 * This class manages the download table's data.
 * 
 */
class DownloadsTableModel
    extends AbstractTableModel
    implements Observer {
  private static final long serialVersionUID = 1L;

  // Traduction / Langues Français et Anglais (Par defaut).
  private static String langue = System.getProperty("user.language");

  private static String[] columnNames;
  // Ces colonnes/noms de colonnes reste dans cet ordre
  private static final Class[] columnClasses = { String.class, String.class,
      JProgressBar.class, String.class };

  // Download table's data.
  protected List<Download> downloadList = new ArrayList<Download>();
  
  static {
    if (langue.equals("fr"))
      columnNames = new String[] { "Fichier", "Taille (kb)", "Progression", "État" };
    else
      columnNames = new String[] { "File", "Size (kb)", "Progress", "Status" };
  }

  /**
   * Add a new download to the table.
   * 
   * @param download
   */
  public void addDownload(Download download) {
    // Register to be notified when the download changes.
    download.addObserver(this);
    downloadList.add(download);

    // Fire table row insertion notification to table.
    fireTableRowsInserted(getRowCount() - 1, getRowCount() - 1);
  }

  /**
   * Get a download for the specified row.
   * 
   * @param row
   * @return
   */
  public Download getDownload(int row) {
    return downloadList.get(row);
  }

  /**
   * 
   * Remove a download from the list.
   * 
   * @param row
   */
  public void clearDownload(int row) {
    downloadList.remove(row);

    // Fire table row deletion notification to table.
    fireTableRowsDeleted(row, row);
  }

  /**
   * 
   * Get table's column count.
   * 
   */
  public int getColumnCount() {
    return columnNames.length;
  }

  /**
   * 
   * Get a column's name.
   * 
   */
  @Override
  public String getColumnName(int col) {
    return columnNames[col];
  }

  /**
   * 
   * Get a column's class.
   * 
   */
  @Override
  public Class<?> getColumnClass(int col) {
    return columnClasses[col];
  }

  /**
   * 
   * Get table's row count.
   * 
   * @return
   */
  public int getRowCount() {
    return downloadList.size();
  }

  /**
   * 
   * Get value for a specified row and column combination.
   * 
   */
  public Object getValueAt(int row, int col) {
    Download download = downloadList.get(row);
    switch (col) {
    case 0: // File name
      return download.getFileName(download.url);
    case 1: // Size
      long size = download.getSize() / 1024;
      return (download.getSize() == -1) ? "" : Long.toString(size);
    case 2: // Progress
      return new Float(download.getProgress());
    case 3: // Status
      return Download.STATUSES[download.getStatus()];
    }
    return "";
  }

  /**
   * 
   * Update is called when a Download notifies its observers of any changes
   * 
   * @param o
   * @param arg
   */
  public void update(Observable o, Object arg) {
    int index = downloadList.indexOf(o);

    // Fire table row update notification to table.
    fireTableRowsUpdated(index, index);
  }
}
