package de.brisavia.tableView;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The documentation window of the data views. XML table items may carry a link to a PDF
 * ("jars//guide.pdf#Bookmark"); when the mouse rests on a row, column or box entry with such a
 * link, the window shows the document and bookmark and offers to open it. The PDF itself is opened
 * with the desktop's PDF application (java.awt.Desktop, or xdg-open where Desktop is not supported),
 * only on request, since the link changes with every tooltip.
 */
public class AgpPdfViewFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * The one documentation window, created on the first link shown
	 */
	private static AgpPdfViewFrame instance = null;

	private String link = "";
	private File file = null;
	private JLabel fileLabel = new JLabel();
	private JLabel bookmarkLabel = new JLabel();

	private AgpPdfViewFrame() {
		super("Documentation");
		setAutoRequestFocus(false);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		JPanel labels = new JPanel(new GridLayout(2, 1));
		labels.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		labels.add(fileLabel);
		labels.add(bookmarkLabel);
		getContentPane().add(labels, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout());
		JButton open = new JButton("Open document");
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openDocument();
			}
		});
		buttons.add(open);
		JButton close = new JButton("Close");
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * @param link
	 *            "file.pdf" or "file.pdf#bookmark"; "//" in the path counts as one separator
	 * @return the file of the link
	 */
	static File getFile(String link) {
		String path = link;
		int hash = path.indexOf('#');
		if (hash != -1) {
			path = path.substring(0, hash);
		}
		path = path.trim().replace("//", "/").replace('\\', '/');
		return new File(path);
	}

	/**
	 * @return the bookmark of a link, "" if none
	 */
	static String getBookmark(String link) {
		int hash = link.indexOf('#');
		return hash == -1 ? "" : link.substring(hash + 1).trim();
	}

	/**
	 * Shows a link in the documentation window. Empty links and links to missing files are
	 * ignored.
	 * 
	 * @param link
	 *            the pdf link
	 */
	public static void showPdf(String link) {
		if (link == null || link.trim().isEmpty()) {
			return;
		}
		File file = getFile(link);
		if (!file.isFile()) {
			return;
		}
		if (instance == null) {
			instance = new AgpPdfViewFrame();
		}
		if (link.equals(instance.link) && instance.isVisible()) {
			return;
		}
		instance.setLink(link, file);
		if (!instance.isVisible()) {
			instance.pack();
			instance.setVisible(true);
		}
	}

	/**
	 * Shows the pdf link of the current element of a data dimension, if it has one
	 * 
	 * @param adc
	 *            the cube, positioned on the element
	 * @param dataDim
	 *            the data dimension
	 */
	public static void initialize(AgpDataCube adc, int dataDim) {
		if (adc == null || dataDim < 0 || dataDim >= adc.getNDim()) {
			return;
		}
		if (adc.getHasPdfs(dataDim)) {
			showPdf(adc.getPdf(adc.getDataIndex()[dataDim]));
		}
	}

	private void setLink(String link, File file) {
		this.link = link;
		this.file = file;
		fileLabel.setText("Document: " + file.getPath());
		String bookmark = getBookmark(link);
		bookmarkLabel.setText(bookmark.isEmpty() ? " " : "Section: " + bookmark);
		pack();
	}

	/**
	 * Opens the current document with the desktop's PDF application
	 */
	private void openDocument() {
		if (file == null) {
			return;
		}
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
			} else {
				new ProcessBuilder("xdg-open", file.getAbsolutePath()).start();
			}
		} catch (IOException | UnsupportedOperationException e) {
			JOptionPane.showMessageDialog(this, "Cannot open '" + file.getPath() + "': " + e.getMessage());
		}
	}
}
