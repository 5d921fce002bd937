/*
 * Turns a stream of text lines into console output in a read-only monospaced area wrapped in its
 * own scroll pane. newLineOnConsole reads a leading keyword on each line: "timer" starts an
 * elapsed-time clock shown in the outer border title, "error" and "title" lines report errors, set
 * the inner title or toggle output, and other lines are appended while output is on. Lines are
 * counted in nLine, and once the count passes maxConsoleAreaLines the older half of the text is
 * removed. Abort messages, deferred "$$$" lines and error pairs are kept for callers to collect
 * later.
 */
package de.brisavia.GUIElements;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class AgpConsoleArea extends AgpJTextArea {

  private static final long serialVersionUID = 1L;

  /**
   * Lines that arrived with a "$$$" prefix, stored without it until addLastlines replays them.
   */
  private Vector <String> lastLines = new Vector<String> ();

  /**
   * Each entry joins a "*** Error" line with the output line that followed it; getErrorLines
   * drains it.
   */
  private Vector <String> errorLines = new Vector<String> ();

  private JScrollPane consoleAreaScrollPane;

  private int maxConsoleAreaLines = 2000 ;

  /**
   * Approximate count of displayed lines, raised on each append (by three for an error) and reset
   * to the real line count by clean; it only decides when trimming runs.
   */
  private int nLine = 0;

  /**
   * The inner border shows the title text; the outer left border wraps it and shows the elapsed
   * time.
   */
  private TitledBorder consoleAreaBorder;

  private TitledBorder consoleAreaBorderLeft;
  private boolean useGradient = false;;
  
  public void setUseGradient(boolean b){
    useGradient = b;
    // Under Nimbus the gradient is always off, whatever is requested.
    if (UIManager.getLookAndFeel().getName().equals("Nimbus")){
      useGradient = false;
    } 
  }
    
  private String lastAbortMessage = "";
  
  /**
   * Returns the message once: the field is cleared, so a second call gives an empty string until
   * another abort line arrives.
   */
  public String getLastAbortMessage(){
    String cur = lastAbortMessage;
    lastAbortMessage="";
    return cur;
  }
 
  public void setTitle(String text){
    consoleAreaBorder.setTitle(text);
  }
  
  @Override
  public void setFont(Font font){
    // The borders may still be null when this runs from the superclass constructor, before this
    // class's fields are set. The text keeps the requested style and size but always uses the
    // Monospaced family so that columns line up.
    if (font == null ){
      return ;
    }
    if (consoleAreaBorderLeft != null){
      consoleAreaBorderLeft.setTitleFont(font);  
    }
    if (consoleAreaBorder != null){
      consoleAreaBorder.setTitleFont(font);
    }
    int size = font.getSize();
    int style = font.getStyle();
    Font myFont = new Font ("Monospaced", style, size);
    super.setFont(myFont);
  }
  
  
  public AgpConsoleArea () {
    super(0,150);
    this.setEditable(false);
    consoleAreaScrollPane = new JScrollPane(this);
    this.setLineWrap( false );
    consoleAreaBorder = new AgpGrayTitledBorder ("");
    Font myFont = new Font ("Monospaced", Font.PLAIN, 11);
    super.setFont(myFont);
    consoleAreaBorderLeft = new TitledBorder ( consoleAreaBorder,
                                              "", 
                                              TitledBorder.LEFT,
                                              TitledBorder.TOP,
                                              myFont);
    consoleAreaScrollPane.setBorder(consoleAreaBorderLeft);
    consoleAreaScrollPane.setPreferredSize(new Dimension(600, 150));
  }


  /**
   * Deletes all text and the inner title; the elapsed time in the outer title and any running
   * timer are left as they are.
   */
  public void clear () {
    this.selectAll();
    this.replaceSelection(null);
    consoleAreaBorder.setTitle("");
    nLine = 0;
  }

  public JScrollPane getConsoleAreaScrollPane() {
    return consoleAreaScrollPane;
  }

  private boolean output = true;
  
/**              alles weg bis zur haelfte*/
  public void clean (){
    try {
      nLine = getLineCount() ;
      int lineToDelete = Math.min( nLine , Math.round( ( maxConsoleAreaLines -1 ) / 2 ) ) -1 ;
      int end = this.getLineEndOffset(lineToDelete);
      if (end>0){
        this.replaceRange( null, 0, end);
      }
      System.gc();
      nLine = getLineCount();
      this.repaint();
    } catch ( Exception exc ) {
      exc.printStackTrace();
    }
  }
  
  boolean update = true;
  /**
   * @param       newLines neue Zeilen
   */
    
    public void newLinesOnConsole ( List <String> newLines ) {
      // Per-line trimming and caret moves are suspended for the batch and done once at the end.
      update = false;
      for ( String curLine: newLines){
        newLineOnConsole(curLine);
        curLine = null;
      }
      update = true;
      if ( nLine > maxConsoleAreaLines ) {
        clean();
      }
      this.setCaretPosition( this.getDocument().getLength() );
    }

  
  
  
  private boolean hasTimer = false;
  private long start ;
  private long last = 0;
  private Timer timer;
  private TimerTask task;

  /**
   * Rewrites the elapsed-time title at most once per second unless always is set, and reports
   * whether it did. For a clock started 125 seconds ago, diff is 125, minutes 2 and seconds 5,
   * giving "(2 min 5 sec)"; at 45 seconds only "(45 sec)" is shown.
   */
  private boolean updateTime(boolean always) {
    long current = Calendar.getInstance().getTime().getTime();
    if ( (current - last > 1000) || always){
      long diff = ( Calendar.getInstance().getTime().getTime() - start ) / 1000;
      int minutes = (int) diff / 60;
      int seconds = (int) (diff -  minutes * 60 );
      String title ;
      if (minutes > 0){
        title = "(" + minutes + " min " + seconds + " sec)";
      }
      else {
        title = "(" + seconds + " sec)";
      }
      consoleAreaBorderLeft.setTitle(title);
      consoleAreaScrollPane.repaint();
      last = current;
      return true;
    }
    return false;
  }
  
  private boolean catchError = false;

  private String lastError = "";

  /**
   * While a clock runs, each successful update replaces the previous Timer with a new one that
   * fires at once and then every second, so the title keeps ticking between console lines; the
   * task cancels its own timer once hasTimer turns false. Without a clock any leftover timer is
   * cancelled.
   */
  private void showTime() {

    if (hasTimer){
      if (updateTime(false) ){
        if (timer != null){
          timer.cancel();  
        }
        if (task != null){
          task.cancel();  
        }
        timer = new Timer ();
        task = new TimerTask (){
          @Override
          public void run(){
            if (hasTimer){
              updateTime(false);            
            }
            else {
              timer.cancel();
            }
          }
        };
        try {
          timer.scheduleAtFixedRate( task, 0, 1000);
        } catch (Exception e){
          // nothing to do
        }
      }
    }
    else {
      if (task != null){
        task.cancel();  
      }
      if (timer != null){
        timer.cancel();          
      }
    }
  }
  
  
  /**
   * newLine must not be null. Keywords are matched on the trimmed line, so leading blanks are
   * allowed there, while the "$$$", "html" and "*** " checks below look at the untrimmed line.
   */
  public void newLineOnConsole ( String newLine ) {
    showTime();
    if ( newLine.trim().startsWith("timer")){
      hasTimer = true ;
      start = Calendar.getInstance().getTime().getTime();
    }
    else if ( newLine.trim().startsWith("error")){
      // Drops "error" and one following separator, if any. It counts as three lines toward the
      // trim limit.
      int at = newLine.indexOf("error") + 5;
      String error = newLine.substring(Math.min(at + 1, newLine.length()));
      System.err.println(error);
      append("\n Error: " + error + "\n");
      nLine += 3;
      consoleAreaScrollPane.repaint();
    }
    else if ( newLine.trim().startsWith("title")){
      // The checks run in this order, so a title line containing both "console" and "Suppress
      // output" is treated as console text. Console text is appended even while output is off.
      if (newLine.contains("Allow output")){
        output = true ;
      }
      else if (newLine.contains("console")){
        int index = newLine.indexOf("console");
        append(newLine.substring(index + "console".length()));
        nLine++;
      }
      else if (newLine.contains("Suppress output")){
        output = false ;
      }
      else {
          // Everything after the five letters of "title" becomes the inner border title, e.g.
          // "title Loading" gives " Loading", and it is echoed to standard output.
          String title = newLine.trim().substring(5);
          consoleAreaBorder.setTitle(title);
          if (hasTimer){ 
            updateTime(true);
          }
          else {
            consoleAreaScrollPane.repaint();
          }
          System.out.println (title);
          title = null;
      }
      
    }
    else if (output){
      // "$$$" lines are deferred and "html" lines are not shown, but both still count toward nLine
      // and are checked for abort and error markers.
      if (newLine.startsWith("$$$")){
        lastLines.add(newLine.substring(3));
      }
      else {
        if (!newLine.startsWith("html")){
          // append adds no line break, so each line must carry its own.
          append(newLine);
        }
      }
      if (newLine.contains("Execution halted: abort")) {
        lastAbortMessage = newLine;
      }
      else if (newLine.startsWith("*** Abort")){
        lastAbortMessage = newLine;
      }
      else if (newLine.startsWith("*** Error")){
        lastError = newLine;
        catchError = true;
      }
      else if (catchError){
        errorLines.add( lastError + " " + newLine );
        catchError = false;
      }
      nLine++;
    }
    newLine = null;
    if (update) {
      // Trimming and scrolling to the end are skipped while newLinesOnConsole runs a batch.
      if ( nLine > maxConsoleAreaLines ) {
        clean();
      }
      this.setCaretPosition( this.getDocument().getLength() );
    }
  }

  /**
   * @param output the output to set
   */
  public void setOutput(boolean output) {
    this.output = output;
  }
  
  
  /**
   * Replays deferred lines through newLineOnConsole, now without their prefix, so they pass the
   * same output and marker checks and are dropped if output is off.
   */
  public void addLastlines ( ) {
    for ( int iLine = 0 ; iLine < lastLines.size(); iLine++ ) {
      newLineOnConsole ( lastLines.get(iLine) );
    }
    lastLines.clear();
  }
  
  
  /**
   * Joins the collected pairs with "<br/>" between them, e.g. "A" and "B" give "A<br/>B", then
   * empties the list so each pair is returned once.
   */
  public String getErrorLines ( ) {
    if (errorLines.size() == 0){
      return "";
    }
    String toReturn = "";
    for (int i=0; i<errorLines.size(); i++){
      toReturn = toReturn + errorLines.get(i);
      toReturn = toReturn + "<br/>";
    }
    if (!toReturn.isEmpty()){
      toReturn = toReturn.substring(0,toReturn.length()-"<br/>".length());
    }
    errorLines.clear();
    return toReturn;
    
  }
  
  
  @Override
  protected void paintComponent (  Graphics graphics ) {
    if (! useGradient ){
      super.paintComponent(graphics);
      return ;
    }
    // With the gradient on, a non-opaque area paints nothing at all, not even its text.
    if (! this.isOpaque () ) {
      return;
    }
    Graphics2D g2d = (Graphics2D) graphics;
    // The gradient runs from two steps brighter than the background at the top left to one step
    // darker at the bottom right.
    GradientPaint gp = new GradientPaint ( 0.0f,
                                           0.0f,
                                           this.getBackground().brighter().brighter(),
                                           this.getWidth(),
                                           this.getHeight(),
                                           this.getBackground().darker() );
    g2d.setPaint ( gp );
    g2d.fillRect ( 0, 0, this.getWidth(), this.getHeight());
    gp = null;
    // Turning opacity off during the superclass paint lets it draw the text without filling over
    // the gradient; opacity is restored afterwards.
    setOpaque(false);
    super.paintComponent ( graphics );
    setOpaque(true);
  }

  /**
   * Stops the clock; the outer title keeps the last elapsed time shown.
   */
  public void stopTimer() {
    hasTimer = false;
    if (task != null){
      task.cancel();  
    }
    if (timer != null){
      timer.cancel();          
    }
  }

  /**
   * Resetting last lets the next updateTime run at once instead of waiting out the one-second
   * throttle.
   */
  public void setStartDate(long start) {
    this.start = start;
    this.last = 0;
  }

}
