/*
 * A dialog for choosing a font family, size and style. Each combo-box change builds a new font and
 * applies it at once to the owning frame, the dialog's components, and either the given GUI or the
 * look-and-feel default font. Size and style are stored as indexes into the parallel value and
 * label arrays, not as point sizes. show builds the controls each time it is called, and the ok
 * button repaints the frame and disposes the dialog.
 */
package de.brisavia.GUIElements;

import de.brisavia.ggig.GUI;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class AgpFontDLG extends JDialog {
	private static final long serialVersionUID = 2699379905631770292L;
	protected JFrame frame;
	protected GUI gui;
	
	public String fontFamily = "Courier New";
	protected int fontStyle = Font.PLAIN;
	/**
	 * Index into fontSizes, not a point size: 7 selects 11 points.
	 */
	protected int fontSize = 7;
	protected int[] fontSizes = { 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 18, 24, 36};
	protected String[] fontSizesS = { "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "16", "18", "24", "36"};
	/**
	 * Font.PLAIN, BOLD and ITALIC are 0, 1 and 2, so each style index equals its Font constant.
	 */
	protected int[] fontStyles = { Font.PLAIN,Font.BOLD,Font.ITALIC};
	protected String[] fontStylesS = { "plain", "bold", "italic"};
	
	public void okPressed() {
		frame.repaint();
	}
	public AgpFontDLG(JFrame Parent) {
		super();
		frame = Parent;
	}
	public AgpFontDLG(JFrame Parent,GUI gui) {
		super();
		frame = Parent;
		this.gui = gui;
	}

	/**
	 * Walks the component tree depth first so nested panels and their children all receive the
	 * font.
	 */
	private void setCompFont(Component c, java.awt.Font f) {
		c.setFont(f);
		if (c instanceof Container)
			for (int i = 0; i < ((Container) c).getComponentCount(); i++)
				setCompFont(((Container) c).getComponent(i), f);
		else
			return;
	}

	/**
	 * With a GUI, the font goes to its setCompFonts. Otherwise it is stored as the look-and-feel
	 * "defaultFont" and the current look and feel is installed again.
	 */
	private void setFont() {
		Font f = new java.awt.Font(fontFamily, fontStyles[fontStyle],
				fontSizes[fontSize]);
		frame.setFont(f);
		for (int i = 0; i < getContentPane().getComponentCount(); i++)
			setCompFont(getContentPane().getComponent(i), f);
		if (gui != null)
			gui.setCompFonts(f, true);
		else {
		UIManager.getLookAndFeelDefaults().put("defaultFont", f);
        try {
			UIManager.setLookAndFeel(UIManager.getLookAndFeel());
		} catch (UnsupportedLookAndFeelException e) {
			e.printStackTrace();
		}
		}
	}

	public void setFontFamily(String family) {
		fontFamily = family;
	}
	/**
	 * Keeps the last index whose size does not exceed the argument, which is the nearest size at
	 * or below it because the table ascends. For example, 15 gives index 10 (14 points), and a
	 * size below 4 leaves the index unchanged.
	 */
	public void setFontSize(int size) {
		for (int i = 0; i < fontSizes.length; i++) {
			if (fontSizes[i] <= size)
				fontSize = i;
		}
	}
	public int getFontSize() {
		return fontSize;
	}
	public int getFontStyle() {
		return fontStyle;
	}
	/**
	 * Takes an index into fontStyles, matching what getFontStyle returns.
	 */
	public void setFontStyle(int style) {
		fontStyle = style;
	}
	public void show(java.awt.Container owner) {
		Container cPane = getContentPane();
		JPanel buttonPanel = new JPanel(new java.awt.FlowLayout());
		final GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fontNames = ge.getAvailableFontFamilyNames();
		final JComboBox compoBFontFamily = new JComboBox(fontNames);
		compoBFontFamily.setSelectedItem(fontFamily);
		compoBFontFamily.setToolTipText("Font family");
		// A family choice takes effect immediately through setFont; the ok button only repaints
		// and closes.
		compoBFontFamily.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String family = (String) ((JComboBox) e.getSource())
						.getSelectedItem();
				fontFamily = family;
				setFont();
			}
		});
		buttonPanel.add(compoBFontFamily);
		
		JCheckBox fontCheck = new JCheckBox("Only monospaced");
		fontCheck.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean onlyMonoFont = ((JCheckBox)e.getSource()).isSelected();
				// The current family is remembered so it can be selected again after the list is
				// rebuilt.
				String curFont = (String) compoBFontFamily.getSelectedItem();
				compoBFontFamily.removeAllItems();
				if (onlyMonoFont){
					for(String font:getMonoSpacedFonts())
						compoBFontFamily.addItem(font);
				} 
				else {
					for(String font:ge.getAvailableFontFamilyNames())
						compoBFontFamily.addItem(font);
				}
				compoBFontFamily.setSelectedItem(curFont);
			}
		});
		buttonPanel.add(fontCheck);
		JComboBox compoB = new JComboBox(fontSizesS);
		compoB.setSelectedIndex(fontSize);
		compoB.setToolTipText("Font size in points");
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The index is stored directly because the labels in fontSizesS line up with
				// fontSizes.
				fontSize = ((JComboBox) e.getSource()).getSelectedIndex();
				setFont();
			}
		});
		buttonPanel.add(compoB);
		compoB = new JComboBox(fontStylesS);
		compoB.setSelectedIndex(fontStyle);
		compoB.setToolTipText("Font style");
		compoB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fontStyle = ((JComboBox) e.getSource()).getSelectedIndex();
				setFont();
			}
		});
		buttonPanel.add(compoB);
		cPane.add(buttonPanel,BorderLayout.CENTER);
		buttonPanel = new JPanel(new java.awt.FlowLayout());
		JButton okB = new JButton("ok");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed();
				dispose();
			}
		});
		buttonPanel.add(okB);

		cPane.add(buttonPanel,BorderLayout.SOUTH);
		setLocationRelativeTo(owner);
		setLocation(new java.awt.Point(100, 100));
		pack();
		setVisible(true);
	}

	double wOri = 0.0, hOri = 0.0;
	double wOld = 0.0, hOld = 0.0;
	/**
	 * A font counts as monospaced when "i" and "m" measure the same width in a default render
	 * context. Each family is added once, although getAllFonts lists each face separately.
	 */
	public static List<String> getMonoSpacedFonts() {
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		List<String> monoFonts = new ArrayList<String>();
		FontRenderContext frc = new FontRenderContext(null, RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT, RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT);
		for (Font font:fonts) {
			Rectangle2D iBounds = font.getStringBounds("i",frc);
			Rectangle2D mBounds = font.getStringBounds("m", frc);
			if (iBounds.getWidth() == mBounds.getWidth()) {
				if (!monoFonts.contains(font.getFamily()))
					monoFonts.add(font.getFamily());
				iBounds = mBounds = null;				
			}
		}
		return monoFonts;
	}
}
