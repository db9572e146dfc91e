package ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * The coloured band along the side of the main window.
 */
public class Decor extends JPanel {
	private static final Color TOP = new Color(0, 70, 140);
	private static final Color BOTTOM = new Color(120, 180, 230);

	public Decor() {
		// Only the 24-pixel width is fixed; the height comes from the layout.
		setPreferredSize(new Dimension(24, 0));
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The gradient spans the current height, so it is rebuilt on each paint.
		g2.setPaint(new GradientPaint(0, 0, TOP, 0, getHeight(), BOTTOM));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
}
