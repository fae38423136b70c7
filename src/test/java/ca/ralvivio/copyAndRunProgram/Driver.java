/*
 * Drives the program from outside its window: CopyAndRun.main runs on its own thread while the
 * main thread reads commands from stdin. Each command is retried every 200 ms on the Swing event
 * thread until act finds the control it needs in the showing download manager. Only then is "done
 * COMMAND" printed, which is what the test side waits for before it goes on. Commands are
 * therefore handled strictly one at a time, in the order they arrive.
 */
package ca.ralvivio.copyAndRunProgram;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Test driver, run in the child JVM: starts CopyAndRun, then works its download manager
 * as a person would, one command a line on stdin, waiting for the control each one needs:
 * "wait LABEL" (an enabled button), "click LABEL", "select STATUS" (a table row), "link".
 */
public class Driver {
  public static void main(final String[] args) throws Exception {
    new Thread() {
      public void run() {
        CopyAndRun.main(args);
      }
    }.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null;) {
      final String command = line;
      // A one-element array lets the anonymous Runnable, run on the event thread, hand its answer
      // back to this loop.
      final boolean[] done = { false };
      while (!done[0]) {
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            DownloadManager manager = DownloadManager.getInstance();
            // While the manager does not exist yet or is not on screen, done stays false and the
            // command is tried again.
            done[0] = manager != null && manager.isShowing() && act(manager.getContentPane(), command);
          }
        });
      }
      System.out.println("done " + command);
    }
  }

  private static boolean act(Container parent, String command) {
    // The argument is whatever follows the first space; for "link", which has no space, indexOf
    // gives -1 and what becomes the whole command.
    String what = command.substring(command.indexOf(' ') + 1);
    for (Component c : parent.getComponents()) {
      // Both "wait" and "click" match an enabled button with that exact text, but only "click"
      // presses it, so "wait" just blocks until the button becomes usable.
      if (c instanceof JButton && c.isEnabled() && ((JButton) c).getText().equals(what)) {
        if (command.startsWith("click")) {
          ((JButton) c).doClick();
        }
        return true;
      }
      if (c instanceof JLabel && command.equals("link") && ((JLabel) c).getText().contains("href")) {
        // A synthetic single click at (2, 2) inside the label, the first label whose text holds a
        // link.
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
        return true;
      }
      if (c instanceof JTable && command.startsWith("select")) {
        JTable table = (JTable) c;
        for (int row = 0; row < table.getRowCount(); row++) {
          // Rows are matched on column 3, compared with the text after "select".
          if (what.equals(table.getValueAt(row, 3))) {
            table.setRowSelectionInterval(row, row);
            return true;
          }
        }
      }
      // The search is depth first in component order, so the first matching control found ends it.
      if (c instanceof Container && act((Container) c, command)) {
        return true;
      }
    }
    return false;
  }
}
