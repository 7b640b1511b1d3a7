package com.inet.lib.swing.progress;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * This class shows an animated spinner. The number of milliseconds between
 * animation frames can be passed to the constructor.
 * 
 */
@SuppressWarnings("serial")
class SpinnerPanel extends JPanel implements ActionListener {

	private final static int DEFAULT_BAR_COUNT = 12;
	/** Ratio between the width and the height of the bars */
	private final static double BAR_WIDTH_TO_HEIGHT = 2.5;
	/**
	 * Size of the spinner in relation to the width of the container (0 to 1)
	 */
	private final static double BAR_LENGTH_RATIO = 0.25;
	private final static double ENDING_TO_BODY_RATIO = 0.5;
	private final static int FPS = 15;
	/** The default delay in milliseconds between calls */
	private final static int DEFAULT_DELAY = 1000 / FPS;

	/**
	 * Buffer, bars and colors are built on first paint from the size at that moment. Later resizes
	 * do not rebuild them.
	 */
	private BufferedImage buffer;
	private Area[] bars;
	private Timer timer;
	private int barCount;
	private Color[] colors;
	private int frameIndex = 0;

	/**
	 * Creates the spinner.
	 */
	public SpinnerPanel() {
		this(DEFAULT_BAR_COUNT);
	}

	/**
	 * Creates the spinner with the specified number of bars.
	 * 
	 * @param count
	 *            number of bars
	 */
	public SpinnerPanel(int count) {
		this(count, DEFAULT_DELAY);
	}

	/**
	 * Creates the spinner with the specified number of bars.
	 * 
	 * @param count
	 *            number of bars
	 * @param delay
	 *            the number of milliseconds between calls to actionPerformed
	 */
	public SpinnerPanel(int count, int delay) {
		barCount = count;
		// Repaints every delay milliseconds from construction until stopAnimation.
		timer = new Timer(delay, this);
		timer.start();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (buffer == null) {
			createBuffer();
		}
		if (bars == null) {
			bars = createBars(barCount);
		}
		if (colors == null) {
			colors = createColors();
		}
		// The buffer is never cleared. Every bar is refilled on each frame, so only the colors
		// change.
		Graphics2D g2d = (Graphics2D) buffer.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);

		g2d.setColor(Color.BLACK);

		// draw the bars
		for (int i = 0; i < bars.length; i++) {
			// colors holds the shades twice, so i + frameIndex stays in range. With 12 bars, i =
			// 11 and frameIndex = 11 give index 22 of 24.
			g2d.setColor(colors[i + frameIndex]);
			g2d.fill(bars[i]);
		}

		g.drawImage(buffer, 0, 0, this);

		// Advances once per paint, so any extra repaint also advances the animation.
		if (frameIndex == bars.length - 1) {
			frameIndex = 0;
		}
		else {
			frameIndex++;
		}
	}

	private Color[] createColors() {
		Color[] colors = new Color[bars.length * 2];
		for (int i = 0; i < bars.length; i++) {
			// Integer division: i = 0 gives 96, i = 1 gives 160, i = 11 gives 214. Later bars get
			// lighter toward 224.
			int shade = 224 - 128 / (i + 1);
			colors[i] = new Color(shade, shade, shade);
			colors[bars.length + i] = colors[i];
		}
		return colors;
	}

	private void createBuffer() {
		// The panel must have a nonzero size on first paint, because BufferedImage rejects a zero
		// width or height.
		buffer = new BufferedImage(getWidth(), getHeight(),
				BufferedImage.TYPE_4BYTE_ABGR);
	}

	private Area[] createBars(int count) {
		Area[] bars = new Area[count];
		final Point2D.Double center = new Point2D.Double(getWidth() / 2,
				getHeight() / 2);
		final double fixedAngle = (2.0 * Math.PI);
		// For the 42-pixel width set in ProgressPanel, spinnerSize is 10.5 and baseBarSize is
		// 2.625.
		final double spinnerSize = getWidth() * BAR_LENGTH_RATIO;
		final double baseBarSize = spinnerSize / 4d;
		// create a normalized bar and save it
		for (double i = 0; i < count; i++) {
			Area area = createBarArea();
			AffineTransform toCenter = AffineTransform.getTranslateInstance(
					center.getX(), center.getY());
			// baseBarSize / BAR_LENGTH_RATIO equals spinnerSize, so each bar starts spinnerSize to
			// the right of the center and baseBarSize above it.
			AffineTransform toBorder = AffineTransform.getTranslateInstance(
					baseBarSize / BAR_LENGTH_RATIO, -baseBarSize );
			// A negative angle turns each following bar counter-clockwise on screen, by one
			// count-th of a full turn.
			final double angle = -i * (fixedAngle / count);
			AffineTransform toWheel = AffineTransform.getRotateInstance(angle,
					center.getX(), center.getY());
			AffineTransform toFront = new AffineTransform();
			toFront.concatenate(toCenter);
			toFront.concatenate(toBorder);
			// The bar is moved into place first and then rotated about the center. Swapping the
			// order would rotate it about the origin.
			area.transform(toFront);
			area.transform(toWheel);
			bars[(int) i] = area;
		}

		return bars;
	}

	private Area createBarArea() {
		final double spinnerSize = getWidth() * BAR_LENGTH_RATIO;
		final double baseBarSize = spinnerSize / 4;
		// spinnerSize is always 4 * baseBarSize, so columnHeight is 2 and capHeight is 0.8 at any
		// width.
		final double columnHeight = (spinnerSize - 2 * baseBarSize)
				/ baseBarSize;
		final double capHeight = columnHeight / BAR_WIDTH_TO_HEIGHT;
		// For width 42 the column is 5.25 by 2.1 and starts at x 1.05. The caps are 2.1 across at
		// x 0 and x 6.3, so the bar spans 8.4.
		Rectangle2D.Double column = new Rectangle2D.Double(baseBarSize
				* capHeight / 2d, 0d, baseBarSize * columnHeight,
				baseBarSize * capHeight);

		Ellipse2D.Double cap1 = new Ellipse2D.Double(0d, 0d, baseBarSize * capHeight, baseBarSize * capHeight);
		Ellipse2D.Double cap2 = new Ellipse2D.Double(
				baseBarSize * columnHeight + baseBarSize * capHeight / 2d, 0d,
				baseBarSize * capHeight, baseBarSize * capHeight);

		Area area = new Area(column);
		area.add(new Area(cap1));
		area.add(new Area(cap2));

		return area;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		repaint();
	}

	/**
	 * The timer is started only in the constructor, so the animation does not resume after this
	 * call.
	 */
	void stopAnimation() {
		timer.stop();
	}

}
