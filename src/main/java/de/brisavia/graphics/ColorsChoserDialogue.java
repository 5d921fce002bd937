package de.brisavia.graphics;

import de.brisavia.tableView.AgpDataView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jfree.chart.ChartColor;

/**
 * Dialog to set the series colours of a chart by hand: one colour button per series colour of
 * the chart's palette (a click opens a colour chooser), "Reset" goes back to JFreeChart's default
 * palette. "ok" hands the palette to the chart and redraws the view.
 */
public class ColorsChoserDialogue extends JDialog {

	private static final long serialVersionUID = 1L;

	/** Number of colours offered; series beyond it repeat the palette. */
	private static final int NCOLORS = 16;

	private AgpJFreeChart myAgpJFreeChart;
	private AgpDataView myAgpDataView;
	private Paint[] paints;
	private JButton[] buttons;

	/**
	 * The dialog is modal; it is built on show.
	 */
	public ColorsChoserDialogue(Frame frame, AgpJFreeChart chart, AgpDataView view) {
		super(frame, "Chart colors", true);
		this.myAgpJFreeChart = chart;
		this.myAgpDataView = view;
	}

	/**
	 * The palette shown: the chart's colours, the first NCOLORS of them (repeated when the chart
	 * has fewer).
	 */
	private void iniPaints(Paint[] source) {
		paints = new Paint[NCOLORS];
		for (int i = 0; i < NCOLORS; i++) {
			paints[i] = source[i % source.length];
		}
	}

	private void showPaints() {
		for (int i = 0; i < buttons.length; i++) {
			Color c = (paints[i] instanceof Color) ? (Color) paints[i] : Color.gray;
			buttons[i].setBackground(c);
			buttons[i].setOpaque(true);
		}
	}

	/**
	 * Builds and shows the dialog relative to owner.
	 */
	public void show(Component owner) {
		getContentPane().removeAll();
		iniPaints(myAgpJFreeChart.getPaints());
		JPanel colors = new JPanel(new GridLayout(2, NCOLORS / 2, 4, 4));
		colors.setBorder(BorderFactory.createTitledBorder("Series colors"));
		buttons = new JButton[NCOLORS];
		for (int i = 0; i < NCOLORS; i++) {
			final int iColor = i;
			buttons[i] = new JButton(Integer.toString(i + 1));
			buttons[i].setFont(getFont());
			buttons[i].setBorder(BorderFactory.createLineBorder(Color.darkGray));
			buttons[i].setToolTipText("Color of series " + (i + 1));
			buttons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Color old = (paints[iColor] instanceof Color) ? (Color) paints[iColor] : Color.gray;
					Color c = JColorChooser.showDialog(ColorsChoserDialogue.this,
							"Color of series " + (iColor + 1), old);
					if (c != null) {
						paints[iColor] = c;
						showPaints();
					}
				}
			});
			colors.add(buttons[i]);
		}
		showPaints();

		JPanel buttonPanel = new JPanel(new FlowLayout());
		JButton okB = new JButton("ok");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed();
				dispose();
			}
		});
		buttonPanel.add(okB);
		JButton resetB = new JButton("Reset");
		resetB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				iniPaints(ChartColor.createDefaultPaintArray());
				showPaints();
			}
		});
		buttonPanel.add(resetB);
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPanel.add(cancelB);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(colors, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);
		getContentPane().add(content);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}

	/**
	 * Hands the chosen palette to the chart and rebuilds the view's chart with it.
	 */
	public void okPressed() {
		myAgpJFreeChart.setPaints(paints.clone());
		if (myAgpDataView != null) {
			myAgpDataView.setDrawmode(myAgpDataView.getDrawmode());
		}
	}
}
