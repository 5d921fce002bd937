package de.brisavia.vectorGraphics;

import de.brisavia.graphics.AgpJFreeChart;
import de.brisavia.map.AgpMapClasses;
import de.brisavia.map.AgpMapPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.graphics2d.svg.SVGGraphics2D;

/**
 * Export of a chart, a map or another view panel to a file. A file chooser offers the formats;
 * the one chosen (or the file's extension) decides how the file is written: PNG, JPEG, BMP and GIF
 * as images through ImageIO; SVG as vector graphics through JFreeSVG's SVGGraphics2D. The last
 * folder is kept in the user properties under "graphicsExportDir".
 */
public class AgpGraphicsExportDialog {

	/** Key of the last export folder in the user properties. */
	public static final String LAST_DIR_KEY = "graphicsExportDir";

	private Properties userProperties = null;

	/**
	 * Something that draws itself into a Graphics2D of the given size.
	 */
	public interface Drawer {
		void draw(Graphics2D g2, int w, int h);
	}

	/**
	 * @param props the user's settings (the ini file); may be null
	 */
	public void setUserProperties(Properties props) {
		this.userProperties = props;
	}

	/**
	 * Exports the chart shown in the chart panel at the panel's size.
	 */
	public void export(ChartPanel chartPanel, AgpJFreeChart agpJFreeChart) {
		final JFreeChart chart = chartPanel.getChart();
		if (chart == null) {
			return;
		}
		int w = chartPanel.getWidth() > 0 ? chartPanel.getWidth() : chartPanel.getPreferredSize().width;
		int h = chartPanel.getHeight() > 0 ? chartPanel.getHeight() : chartPanel.getPreferredSize().height;
		export(chartPanel, "chart", Math.max(w, 100), Math.max(h, 100), new Drawer() {
			public void draw(Graphics2D g2, int w, int h) {
				chart.draw(g2, new Rectangle2D.Double(0, 0, w, h));
			}
		});
	}

	/**
	 * Exports the map panel at its size times the map's resolution multiplier (iResMul). The map
	 * panel has switched itself to printing before this call, so it draws straight into the given
	 * graphics.
	 */
	public void export(final AgpMapPanel mapPanel, AgpMapClasses agpMapClasses) {
		int mul = 1;
		if (agpMapClasses != null) {
			mul = Math.max(1, agpMapClasses.getInt("iResMul"));
		}
		export(mapPanel, "map", Math.max(1, mapPanel.getWidth()) * mul,
				Math.max(1, mapPanel.getHeight()) * mul, new Drawer() {
					public void draw(Graphics2D g2, int w, int h) {
						Rectangle r = mapPanel.getBounds();
						g2.translate(-r.x, -r.y);
						mapPanel.paint(g2);
					}
				});
	}

	/**
	 * Exports any panel (e.g. the network chart) at its size.
	 */
	public void export(final JComponent panel, String defaultName) {
		export(panel, defaultName, Math.max(1, panel.getWidth()), Math.max(1, panel.getHeight()),
				new Drawer() {
					public void draw(Graphics2D g2, int w, int h) {
						panel.paint(g2);
					}
				});
	}

	/**
	 * Asks for the file and writes it.
	 */
	private void export(Component parent, String defaultName, int w, int h, Drawer drawer) {
		String dir = null;
		if (userProperties != null) {
			dir = userProperties.getProperty(LAST_DIR_KEY);
		}
		JFileChooser fc = new JFileChooser(dir);
		fc.setDialogTitle("Export graphics");
		fc.setAcceptAllFileFilterUsed(false);
		FileNameExtensionFilter png = new FileNameExtensionFilter("PNG image (*.png)", "png");
		fc.addChoosableFileFilter(png);
		fc.addChoosableFileFilter(new FileNameExtensionFilter("SVG vector graphics (*.svg)", "svg"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("JPEG image (*.jpg)", "jpg", "jpeg"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("BMP image (*.bmp)", "bmp"));
		fc.addChoosableFileFilter(new FileNameExtensionFilter("GIF image (*.gif)", "gif"));
		fc.setFileFilter(png);
		fc.setSelectedFile(new File(fc.getCurrentDirectory(), defaultName + ".png"));
		if (fc.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File f = fc.getSelectedFile();
		String format = getFormat(f);
		if (format == null) {
			format = ((FileNameExtensionFilter) fc.getFileFilter()).getExtensions()[0];
			f = new File(f.getPath() + "." + format);
		}
		if (f.exists() && JOptionPane.showConfirmDialog(parent, "Overwrite " + f.getName() + " ?",
				"Export graphics", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			write(f, format, w, h, drawer);
			if (userProperties != null && f.getParent() != null) {
				userProperties.setProperty(LAST_DIR_KEY, f.getParent());
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(parent, "Export to " + f + " failed: " + e.getMessage(),
					"Export graphics", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @return the format from the file's extension (png, svg, jpg, bmp, gif), or null
	 */
	public static String getFormat(File f) {
		String name = f.getName().toLowerCase();
		int i = name.lastIndexOf('.');
		if (i < 0) {
			return null;
		}
		String ext = name.substring(i + 1);
		if (ext.equals("jpeg")) {
			ext = "jpg";
		}
		if (ext.equals("png") || ext.equals("jpg") || ext.equals("bmp") || ext.equals("gif")
				|| ext.equals("svg")) {
			return ext;
		}
		return null;
	}

	/**
	 * Writes what the drawer draws into the file, on a white background of w x h pixels.
	 *
	 * @param format png, jpg, bmp, gif or svg
	 */
	public static void write(File f, String format, int w, int h, Drawer drawer)
			throws IOException {
		if (format.equals("svg")) {
			writeSvg(f, w, h, drawer);
			return;
		}
		// JPEG and BMP have no alpha channel
		int type = (format.equals("png") || format.equals("gif")) ? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB;
		BufferedImage bi = new BufferedImage(w, h, type);
		Graphics2D g2 = bi.createGraphics();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, w, h);
		drawer.draw(g2, w, h);
		g2.dispose();
		if (!ImageIO.write(bi, format.equals("jpg") ? "jpeg" : format, f)) {
			throw new IOException("no writer for " + format);
		}
	}

	private static void writeSvg(File f, int w, int h, Drawer drawer) throws IOException {
		SVGGraphics2D g2 = new SVGGraphics2D(w, h);
		g2.setColor(Color.white);
		g2.fillRect(0, 0, w, h);
		drawer.draw(g2, w, h);
		Files.write(f.toPath(), g2.getSVGDocument().getBytes(StandardCharsets.UTF_8));
	}
}
