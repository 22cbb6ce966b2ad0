/*
 * Shows one image at the canvas origin in a canvas fixed at the size given on construction, which
 * both size queries report.
 */
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * A canvas that draws a fixed-size icon.
 */
final class SpyIcon extends Canvas implements ImageObserver {
	private transient Image icon;
	private transient int	width;
	private transient int	height;

	SpyIcon(Image icon, int width, int height) {
		super();
		this.icon = icon;
		this.width = width;
		this.height = height;
		resize(width, height);
	}

	public void paint(Graphics g) {
		if (icon != null)
			g.drawImage(icon, 0, 0, this);
	}

	/**
	 * Once the whole image has loaded, repaint and return false to stop further updates; until
	 * then keep listening.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		if ((flags & ALLBITS) != 0) {
			repaint();
			return false;
		}
		return true;
	}

	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
}
