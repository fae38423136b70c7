/*
 * Stand-in for the SwingFX library's PerformanceInfiniteProgressPanel, which no registry serves.
 * Only what CopyAndRun calls: a glass pane that, while visible, paints a turning busy figure.
 */
package net.java.swingfx.waitwithstyle;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

public class PerformanceInfiniteProgressPanel extends JComponent {
  private static final long serialVersionUID = 1L;
  private static final int BARS = 12;

  private final boolean veil;
  private int step = 0;
  private final Timer timer = new Timer(80, new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      step = (step + 1) % BARS;
      repaint();
    }
  });

  /**
   * @param veil true to dim the window under the figure
   */
  public PerformanceInfiniteProgressPanel(boolean veil) {
    this.veil = veil;
  }

  @Override
  public void setVisible(boolean visible) {
    super.setVisible(visible);
    if (visible) {
      timer.start();
    } else {
      timer.stop();
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (veil) {
      g2.setColor(new Color(255, 255, 255, 160));
      g2.fillRect(0, 0, getWidth(), getHeight());
    }
    int radius = Math.min(getWidth(), getHeight()) / 8;
    g2.translate(getWidth() / 2, getHeight() / 2);
    for (int i = 0; i < BARS; i++) {
      int alpha = 40 + 215 * ((i - step + BARS) % BARS) / (BARS - 1);
      g2.setColor(new Color(60, 60, 60, alpha));
      g2.fillRoundRect(radius / 2, -radius / 10, radius / 2, radius / 5, radius / 5, radius / 5);
      g2.rotate(2 * Math.PI / BARS);
    }
    g2.dispose();
  }
}
