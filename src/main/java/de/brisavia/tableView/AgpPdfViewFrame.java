package de.brisavia.tableView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * The built-in PDF viewer: help (F1), the Help and Project menus where the desktop can't open a
 * PDF, and XML table items that carry a link to a PDF ("jars//guide.pdf#Bookmark", shown when
 * the mouse rests on a row, column or box entry with such a link). It shows one page of the
 * document, rendered by Apache PDFBox, with previous/next; a link with a bookmark opens at the
 * page of the outline entry of that title (any letter case), else at the first page.
 */
public class AgpPdfViewFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * The one documentation window, created on the first link shown
	 */
	private static AgpPdfViewFrame instance = null;

	private String link = "";
	private File file = null;
	private PDDocument document = null;
	private int page = 0;
	private JLabel pageLabel = new JLabel("", SwingConstants.CENTER);
	private JButton previous = new JButton("Previous");
	private JButton next = new JButton("Next");

	private AgpPdfViewFrame() {
		super("Documentation");
		setAutoRequestFocus(false);
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		JScrollPane scrollPane = new JScrollPane(pageLabel);
		scrollPane.setPreferredSize(new Dimension(850, 700));
		getContentPane().add(scrollPane, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout());
		previous.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPage(page - 1);
			}
		});
		buttons.add(previous);
		next.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showPage(page + 1);
			}
		});
		buttons.add(next);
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
		try {
			if (document != null) {
				document.close();
			}
			document = Loader.loadPDF(file);
			showPage(Math.max(0, bookmarkPage(document.getDocumentCatalog().getDocumentOutline(), getBookmark(link))));
		} catch (IOException e) {
			document = null;
			pageLabel.setIcon(null);
			pageLabel.setText("Cannot read '" + file.getPath() + "': " + e.getMessage());
		}
	}

	/**
	 * @return the index of the page of the first outline entry below node titled bookmark, -1 if
	 *         none
	 */
	private int bookmarkPage(PDOutlineNode node, String bookmark) throws IOException {
		if (node == null || bookmark.isEmpty()) {
			return -1;
		}
		for (PDOutlineItem item : node.children()) {
			if (bookmark.equalsIgnoreCase(item.getTitle()) && item.findDestinationPage(document) != null) {
				return document.getPages().indexOf(item.findDestinationPage(document));
			}
			int p = bookmarkPage(item, bookmark);
			if (p >= 0) {
				return p;
			}
		}
		return -1;
	}

	/**
	 * Shows a page of the current document (counted from 0) and its number in the title
	 */
	private void showPage(int p) {
		if (document == null || p < 0 || p >= document.getNumberOfPages()) {
			return;
		}
		page = p;
		try {
			pageLabel.setIcon(new ImageIcon(new PDFRenderer(document).renderImageWithDPI(p, 96)));
			pageLabel.setText(null);
		} catch (IOException e) {
			pageLabel.setIcon(null);
			pageLabel.setText("Cannot show page " + (p + 1) + ": " + e.getMessage());
		}
		previous.setEnabled(p > 0);
		next.setEnabled(p < document.getNumberOfPages() - 1);
		setTitle("Documentation: " + file.getPath() + ", page " + (p + 1) + " of " + document.getNumberOfPages());
	}
}
