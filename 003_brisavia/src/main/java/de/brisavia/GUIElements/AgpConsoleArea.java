/*
 * A read-only console text area that sorts incoming lines into control lines (starting with
 * "timer", "error" or "title") and plain text, which it appends to the document. Control lines
 * change the border titles, the output flag or an elapsed-time display. The area sits in its own
 * scroll pane with two nested titled borders: the inner one holds the title, and the outer one
 * shows the elapsed time right-aligned. A running line count triggers trimming of old lines, and a
 * java.util.Timer refreshes the elapsed time every second.
 */
package de.brisavia.GUIElements;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * The console text area, shown in a scroll pane with a titled border.
 */
public class AgpConsoleArea extends AgpJTextArea {
	private static final long serialVersionUID = 1L;
	/**
	 * Lines that arrived with a "$$$" prefix, stored without it until addLastlines replays them.
	 */
	private List<String> lastLines = new Vector<String>();
	private JScrollPane consoleAreaScrollPane;
	private int maxConsoleAreaLines; // max. number of lines the console area should hold
	/**
	 * Estimated lines added since the last clear or trim; clean resets it from getLineCount.
	 */
	private int nLine;
	private TitledBorder consoleAreaBorder;
	private TitledBorder consoleAreaBorderLeft;
	private boolean useGradient;
	
	/**
	 * The Nimbus check runs after the assignment, so under Nimbus the gradient stays off whatever
	 * is passed.
	 */
	public void setUseGradient(boolean b) {
		this.useGradient = b;
		if (UIManager.getLookAndFeel().getName().equals("Nimbus")) // no gradient within Nimbus.
			this.useGradient = false;
	}
	/**
	 * Sets the Title of the border.
	 * @param text the new title
	 */
	public void setTitle(String text) {
		consoleAreaBorder
				.setTitle(text);
	}
	public void setFont(java.awt.Font font) {
		if (font == null)
			return;
		if (consoleAreaBorderLeft != null)
			consoleAreaBorderLeft.setTitleFont(font);
		if (consoleAreaBorder != null)
			consoleAreaBorder.setTitleFont(font);
		int size = font.getSize();
		int style = font.getStyle();
		Font myFont = new Font("Monospaced", style, size); // force monospaced.
		super.setFont(myFont);
	}

	
	public AgpConsoleArea() {
		super(0, 150);
		nLine = 0;
		maxConsoleAreaLines = 2000;
		useGradient = false;
		setEditable(false); // do not allow any change.
		consoleAreaScrollPane = new JScrollPane(this);
		setLineWrap(false);
		// set the Border
		consoleAreaBorder = new AgpGrayTitledBorder("");

		Font myFont = new Font("Monospaced", Font.PLAIN, 11);
		super.setFont(myFont);
		consoleAreaBorderLeft = new TitledBorder(consoleAreaBorder, "", TitledBorder.RIGHT, TitledBorder.TOP, myFont);
		consoleAreaScrollPane.setBorder(consoleAreaBorderLeft);
		
		// and the size.
		consoleAreaScrollPane.setPreferredSize(new Dimension(600, 150));
	}

	public void clear() {
		selectAll();
		replaceSelection(null);
		consoleAreaBorder.setTitle("");
		nLine = 0;
	}

	public JScrollPane getConsoleAreaScrollPane() {
		return consoleAreaScrollPane;
	}

	private boolean output = true;

	public void clean() {
		try {
			nLine = getLineCount(); // remove about half of the maximum number of lines
			// With the limit 2000, (2000 - 1) / 2 is integer division giving 999. At 2500 lines,
			// lineToDelete is 998, so the first 999 lines up to that line's end offset are
			// removed.
			int lineToDelete = Math.min(nLine, (int) Math.round((maxConsoleAreaLines - 1) / 2)) - 1; 
			int end = getLineEndOffset(lineToDelete);
			if (end > 0)
				replaceRange(null, 0, end);
			System.gc();
			nLine = getLineCount();
			repaint();
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	boolean update=true;
	public void newLinesOnConsole(List<String> newLines) {
		// Per-line trimming and caret moves are held off through update while the batch is
		// appended, then done once below.
		update = false;
		for (String curLine: newLines){
			this.newLineOnConsole(curLine);
			curLine = null;
		}
		update = true;
		if (nLine > maxConsoleAreaLines)
			clean();
		this.setCaretPosition(this.getDocument().getLength());
	}
	
	private volatile boolean hasTimer = false;
	/**
	 * last is when the time title was last refreshed; 0 forces the next refresh.
	 */
	private volatile long start, last = 0;
	private Timer timer;
	private TimerTask task; 
	
	
	/**
	 * Refreshes at most once per second unless always is set. For example, 125 seconds since start
	 * gives "(2 min 5 sec)" and 42 seconds gives "(42 sec)". The method is synchronized because
	 * both the timer thread and the console callers reach it.
	 */
	private synchronized boolean updateTime(boolean always){
		long current = Calendar.getInstance().getTime().getTime();
		if ((current - last) > 1000 || always) {
			long diff = (Calendar.getInstance().getTime().getTime() - start) / 1000;
			int minutes = ((int) diff) / 60;
			int seconds = (int) ((diff) - 60 * minutes);

			String title;

			if (minutes > 0)
				title = "(" + minutes + " min " + seconds + " sec)";
			else
				title = "(" + seconds + " sec)";
			consoleAreaBorderLeft.setTitle(title);
			consoleAreaScrollPane.repaint();
			last = current;
			return true;
		}
		return false;
	}
	/**
	 * Each refresh that passes the one-second check cancels the old timer and task before starting
	 * a new one-second timer, so one timer is kept running. When hasTimer is off, both are
	 * cancelled.
	 */
	private void showTime(){
		if (hasTimer) {
			if (updateTime(false)){
				if (timer != null) timer.cancel();
				if (task != null) task.cancel();
				timer = new Timer();
				task = new TimerTask(){
					@Override
					public void run() {
						if (hasTimer)
							updateTime(false);
						else
							timer.cancel();
					}
				};
				try {
					timer.scheduleAtFixedRate(task, 0, 1000);
				} catch (Exception e) {
					// ignored
				}
			}
			return;
		}// if hasTimer
		if (task != null) task.cancel();
		if (timer != null) timer.cancel();
	}
	public void newLineOnConsole(String newLine) {
		// showTime runs before this line is read, so a "timer" line only marks the start, and the
		// display begins with the next line. Keywords are tested on the trimmed line.
		showTime();
		if (newLine.trim().startsWith("timer")) {
			hasTimer = true;
			start = Calendar.getInstance().getTime().getTime();
		}
		else if (newLine.trim().startsWith("error")) {
			// Drops "error" and one following separator, if any.
			int at = newLine.indexOf("error") + 5;
			newLine = newLine.substring(Math.min(at + 1, newLine.length()));
			// show the error!
			System.err
					.println(newLine);
			this.append("\n Error: " + newLine + "\n");
			nLine = nLine + 3;
			consoleAreaScrollPane.repaint();
		} 
		else if (newLine.trim().startsWith("title")) {
			// A line with several markers follows the first match: "Allow output", then "console",
			// then "Suppress output".
			if (newLine.contains("Allow output"))
			output = true;
			else if (newLine.contains("console")) {
				int index = newLine.indexOf("console");
				this.append(newLine.substring(index+"console".length()));
				nLine++;
			} else {
				if (newLine.contains("Suppress output")){
					output = false;
				}
				else {
					// The five letters of "title" are cut from the trimmed line, so "title Build"
					// sets " Build".
					String title = newLine.trim().substring(5);
					consoleAreaBorder.setTitle(title);
					if (hasTimer)
						updateTime(true);
					else
						consoleAreaScrollPane.repaint();
					System.err.println(title);
					title = null;
				}
			}
		} 
		else if (output) {
			// Plain text is shown only while output is on; held "$$$" lines still count toward
			// nLine.
			if (newLine.startsWith("$$$"))
				lastLines.add(newLine.substring(3));
			else {
				this.append(newLine);
			}
			nLine++;
		}
		newLine = null;
		if (update){
			if (nLine > maxConsoleAreaLines)
				clean();
			this.setCaretPosition(this.getDocument().getLength());
		}
	}

	public void setOutput(boolean output) {
		this.output = output;
	}

	/**
	 * Held lines pass through newLineOnConsole again, with the same keyword checks and output flag
	 * as fresh lines.
	 */
	public void addLastlines() {
		for (int iLine = 0; iLine < lastLines.size(); iLine++) {
			this.newLineOnConsole((String) lastLines.get(iLine));
		}
		lastLines.clear();
	}

	protected void paintComponent(java.awt.Graphics grphcs) {
		if (!useGradient) {
			super.paintComponent(grphcs);
			return;
		}
		if (!this.isOpaque())
			return;
		Graphics2D g2d = (Graphics2D) grphcs;
		GradientPaint gp = new GradientPaint(0,0, getBackground().brighter().brighter(), this.getWidth(), this.getHeight(), getBackground().darker());
		g2d.setPaint(gp);
		g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
		gp = null;
		// Opacity is off only for the superclass paint so it draws text over the gradient instead
		// of refilling the background.
		this.setOpaque(false);
		super.paintComponent(grphcs);
		this.setOpaque(true);
	}
	public void stopTimer() {
		hasTimer= false;
		if (task != null)
			task.cancel();
		if (timer != null) 
			timer.cancel();
	}
	public void setStartDate(long start){
		this.start = start;
		// Resetting last lets the next refresh happen at once against the new start.
		last = 0;
	}
}
