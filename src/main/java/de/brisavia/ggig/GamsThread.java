package de.brisavia.ggig;

import de.brisavia.GUIElements.AgpConsoleArea;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingWorker;

/**
 * Runs one command line as an external process on a SwingWorker thread and returns the Process;
 * output lines are published in batches to process() on the event dispatch thread.
 */
public class GamsThread extends SwingWorker<Process, String> {
	public GamsThread(String cmd, AgpConsoleArea area, BufferedWriter logFile) {
		started = false;
		this.agpConsoleArea = area;
		this.cmd = cmd;
		try {
			String logString = cmd + " will now be started";
			if (agpConsoleArea != null)
				agpConsoleArea.newLineOnConsole(cmd);
			if (logFile != null)
				logFile.write(logString + "\n");
			else
				System.out.println(logString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the command given as its argument list, so no argument is split on blanks.
	 */
	public GamsThread(String[] cmdArgs, AgpConsoleArea area, BufferedWriter logFile) {
		this(String.join(" ", cmdArgs), area, logFile);
		this.cmdArgs = cmdArgs;
	}

	public int getGamsRC() {
		return gamsRC;
	}

	private String cmd;
	private String[] cmdArgs;
	private AgpConsoleArea agpConsoleArea;
	private Process myGamsProcess = null;
	private int gamsRC = -1;
	/**
	 * Static and shared by every instance, and each constructor resets it to false.
	 */
	public static boolean started = false;
	private Date startDate;
	private Date endDate;
	private int id;
	private int sid;
	private boolean firstStop = true;

	private boolean stopped = false;
	private long start;

	/**
	 * This inner class handles the second stop of a GAMS run, a "hard stop".
	 */
	private class DestroyThread extends Thread {
		private final Object o = new Object();

		public void run() {
			// Once set, a doInBackground that has not begun yet returns null without starting the
			// process.
			stopped = true;
			if (button != null) {
				button.setBackground(Color.red);
			}

			try {
				if (secondsToSleep == 0) {
					System.err.println(myGamsProcess + " Destory thread for " + id + " " + sid + " " + cmd);
					killProcess();
				} else {
					synchronized (o) {
						// Nothing notifies this private monitor, so the wait acts as a sleep of
						// secondsToSleep seconds, e.g. 5 gives 5000 ms.
						o.wait(secondsToSleep * 1000);
						killProcess();
					}
				}
			} catch (Exception e1) {
				if (button != null) {
					button.setBackground(Color.gray);
					agpConsoleArea.newLineOnConsole("error:GAMS Process was killed by user");
				}
			}
		}

		/**
		 * Closing the streams after the forced destroy makes the blocked readLine in
		 * doInBackground end, so the worker can finish.
		 */
		private void killProcess() throws IOException {
			myGamsProcess.destroy();
			myGamsProcess.destroyForcibly();
			myGamsProcess.getErrorStream().close();
			myGamsProcess.getOutputStream().close();
			myGamsProcess.getInputStream().close();

			if (button != null) {
				button.setBackground(Color.gray);
				agpConsoleArea.newLineOnConsole("error:GAMS Process was killed by user");
			}
		}

		protected int secondsToSleep;
		protected JButton button;
	}

	/**
	 * This is the method to call when you want to stop a GAMS process.
	 * Depending on the number of calls, different methods are called to
	 * actually stop the underlying processes.
	 * 
	 * @param button
	 *            The button whose color will be changed
	 * @param secondsToSleep
	 *            The number of seconds to wait before the "hard" stop is
	 *            executed via killing the process with the Destroy()
	 */
	public void stopGams(JButton button, int secondsToSleep) {
		/*
		 * if this is a parallel run we have to make sure that the run has
		 * started before stopping the process
		 */
		if (latch != null)
			try {
				// Waits at most 60 minutes for the run to print its start marker, and an interrupt
				// is ignored. Clearing the latch stops later calls from waiting again, and the
				// reader loop no longer counts it down.
				latch.await(60, TimeUnit.MINUTES);
			} catch (InterruptedException e1) {
			}
		latch = null;
		/*
		 * Without a wait time the soft stop is skipped and the destroy thread
		 * is started at once
		 */
		if (secondsToSleep != 0) {
			// With a nonzero wait, every call first asks a started process to end. Only the first call
			// returns here with an orange button, and later calls go on to start a DestroyThread.
			System.err.println("Stop message received, forwarding it to GAMS .." + id + " " + sid + " " + cmd);

			System.gc();
			myGamsProcess.destroy();

			if (firstStop == true) {
				firstStop = false;
				if (button != null)
					button.setBackground(Color.orange);
				return;
			}
		}
		/*
		 * If we call stop a second time, we start a thread that kills the
		 * process
		 */
		DestroyThread destroyThread = new DestroyThread();
		destroyThread.secondsToSleep = secondsToSleep;
		destroyThread.button = button;
		destroyThread.start();
	}

	@Override
	public Process doInBackground() {
		try {
			// Set by a DestroyThread that ran before the worker began.
			if (stopped == true) {
				return null;
			}
			// A command given as one string is split right after ".EXE" in any case.
			// "C:\P F\gams.exe m.gms lo=3" gives "\"C:\P F\gams.exe\"", then "m.gms" and "lo=3".
			int index = this.cmd.toUpperCase().indexOf(".EXE");
			if (cmdArgs != null) {
				myGamsProcess = new ProcessBuilder(cmdArgs).redirectErrorStream(true).start();
			} else if (index != -1) {
				/*
				 * we have to split directly before the .exe extension
				 * 
				 * we add quotes at beginning and end (so whitespace in the
				 * path will work)
				 */
				String cmd1 = "\"" + this.cmd.substring(0, index + 4) + "\"";
				String arg = this.cmd.substring(index + 4).trim();
				String[] args = arg.split(" ");
				String[] cmdSplit = new String[1 + args.length];
				cmdSplit[0] = cmd1;
				for (int i = 0; i < args.length; i++)
					cmdSplit[i + 1] = args[i];
				ProcessBuilder pb = new ProcessBuilder(cmdSplit);
				pb.redirectErrorStream(true);
				myGamsProcess = pb.start();
			} else {
				// Split on whitespace as Runtime.exec does, so a path containing spaces here
				// becomes several tokens; standard error is merged as above.
				myGamsProcess = new ProcessBuilder(this.cmd.trim().split("\\s+")).redirectErrorStream(true).start();
			}
			// Epoch milliseconds, handed to the console in every process() call.
			start = Calendar.getInstance().getTime().getTime();
			String prefix = new String("");
			// Only parallel runs get an "id sid " prefix, so their interleaved lines can be told
			// apart.
			if (this.runsParallel)
				prefix = "" + id + " " + sid + " ";
			/*
			 * publish the GAMS description to the console so the 'printing'
			 * this message is executed in an orderly succession no matter what
			 * the processes return.
			 */
			publish(new String[] { "title" + prefix + cmd.substring(0, Math.min(40, cmd.length())) + "\n" });
			// Only the run with sid 1 asks the console for a timer.
			if (sid == 1) {
				publish(new String[] { "timer\n" });
			}

			/*
			 * Start a buffer to catch GAMS output
			 */
			boolean first = true;

			String line;
			BufferedReader input = new BufferedReader(new InputStreamReader(myGamsProcess.getInputStream()), 64000);
			try {
				while ((line = input.readLine()) != null) {

					if (this.runsParallel) {
						// Title lines keep "title" in front. "title abc" with id 3 and sid 1
						// becomes "title3 1  abc".
						if (!line.trim().startsWith("title"))
							line = prefix + line;
						else
							line = "title" + prefix + line.trim().substring(5);
					}
					// Output bypasses the console when there is none or its text flow is stopped.
					if (agpConsoleArea == null || agpConsoleArea.getStopTextFlow()) {
						System.out.println(line);
					} else {
						publish(new String[] { line + "\n" });
					}

					/*
					 * If we run several GAMS runs in parallel, signal the latch
					 * once this run has really started.
					 */
					if (first == true)
						if (latch != null && (line.contains("*** Status") || line.contains("Starting execution:"))) {
							latch.countDown();
							first = false;
						}
				}

				System.gc();
				input.close();
			} catch (Exception e) {
				/*
				 * We really don't care here, as we will land here if the
				 * process has been halted or destroyed
				 */
			}
			try {
				// The output can end shortly before the process does, so its end is waited for.
				gamsRC = myGamsProcess.waitFor();
			} catch (Exception e) {
				/*
				 * We really don't care here, as we will land here if the
				 * process has been halted or destroyed
				 */
			}
			endDate = Calendar.getInstance().getTime();
			// The output lines reach the console later, in process() on the event thread: the RC
			// line follows them there, and the run ends only once the console shows it.
			publish(new String[] { RC_LINE + gamsRC });
			rcShown.await();
			// Parallel runs leave the shared timer running.
			if (!runsParallel)
				agpConsoleArea.stopTimer();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// a run that ended, or failed to start, without its start marker must not keep its caller
		// waiting
		if (latch != null)
			latch.countDown();
		return myGamsProcess;
	}

	@Override
	protected void process(List<String> chunks) {
		agpConsoleArea.setStartDate(start);
		agpConsoleArea.newLinesOnConsole(chunks);
		if (chunks.get(chunks.size() - 1).startsWith(RC_LINE))
			rcShown.countDown();
		chunks = null;
	}

	public void setDate(Date newDate) {
		this.startDate = newDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSId() {
		return sid;
	}

	public void setSId(int sid) {
		this.sid = sid;
	}

	private static final String RC_LINE = "\nGAMS RC ";
	/** counted down when the console shows the RC line, after all output lines */
	private final CountDownLatch rcShown = new CountDownLatch(1);
	private CountDownLatch latch = null;
	private boolean runsParallel = false;

	public void setLatch(CountDownLatch latch) {
		this.latch = latch;
		if (latch != null) {
			// A latch marks the run as parallel, and null marks it single.
			runsParallel = true;
		} else {
			runsParallel = false;
		}
	}

	private String instance = null;

	public void setIntance(String newInstance) {
		instance = newInstance;
	}

	public String getInstance() {
		return instance;
	}
}
