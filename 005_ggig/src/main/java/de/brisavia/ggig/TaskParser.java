/*
 * Reads task and workstep definitions from an ini file and keeps them by name, along with lists of
 * their names ordered by the number in their ini keys. The constructor parses every key starting
 * with task or workstep into ParsedTask or ParsedWorkstep objects. The lookup methods answer by
 * name, and getWorkstepForTask and getTaskNames link tasks to the worksteps that contain them.
 * addTask and removeTask change both the in-memory structures and the ini entries.
 */
package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class TaskParser {

	/**
	 * Tasks by name; the TreeMap keeps names sorted, which sets the key numbering addTask writes.
	 */
	private TreeMap<String, ParsedTask> myTasks;
	private TreeMap<String, ParsedWorkstep> myWorksteps;
	/**
	 * Task names in ini key order, e.g. task1, task2, task10; tasks added later are appended at
	 * the end.
	 */
	private ArrayList<String> myTaskList;
	private ArrayList<String> myWorkstepList;
	private AgpCapriIniFile iniFile;

	public TaskParser(AgpCapriIniFile iniFile) {
		myTasks = new TreeMap<>();
		myTaskList = new ArrayList<>();
		myWorksteps = new TreeMap<>();
		myWorkstepList = new ArrayList<>();
		this.iniFile = iniFile;

		// Each value has replaceInternalValues applied before parsing; a workstep without a name
		// is dropped, while a task is stored under whatever name it parses to.
		for (String key : iniFile.stringPropertyNames()) {
			String s = iniFile.getProperty(key);
			s = iniFile.replaceInternalValues(s);
			if (key.startsWith("task")) {
				ParsedTask pt = new ParsedTask(s);
				myTasks.put(pt.getName(), pt);
				myTaskList.add(key + ":" + pt.getName());
			}
			if (key.startsWith("workstep")) {
				ParsedWorkstep pw = new ParsedWorkstep(s);
				if ((pw.getName() != null)) {
					myWorksteps.put(pw.getName(), pw);
					myWorkstepList.add(key + ":" + pw.getName());
				}
			}
		}
		// Sorting "key:name" orders entries by the number in the ini key, so "task2" sorts before "task10".
		// The loop then strips the key prefix in place.
		Comparator<String> byKeyNumber = new Comparator<String>() {
			public int compare(String a, String b) {
				int c = Integer.compare(taskKeyNumber(a), taskKeyNumber(b));
				return c != 0 ? c : a.compareTo(b);
			}
		};
		Collections.sort(myTaskList, byKeyNumber);
		// Removing and re-adding at the same index swaps each "key:name" entry for its bare name,
		// e.g. "task10:calib" becomes "calib", without changing the sorted order.
		for (int i = 0; i < myTaskList.size(); i++) {
			String s = myTaskList.get(i);
			myTaskList.remove(s);
			s = s.substring(s.indexOf(":") + 1);
			myTaskList.add(i, s);
		}
		if (myWorkstepList != null) {
			Collections.sort(myWorkstepList, byKeyNumber);
			for (int i = 0; i < myWorkstepList.size(); i++) {
				String s = myWorkstepList.get(i);
				myWorkstepList.remove(s);
				s = s.substring(s.indexOf(":") + 1);
				myWorkstepList.add(i, s);
			}
		}
	}
	
	/**
	 * Returns the digits after the key's leading non-digits, e.g. 12 for "task12:x"; a key with no
	 * number, or with trailing characters such as "task2a", gets Integer.MAX_VALUE and sorts last.
	 */
	private static int taskKeyNumber(String entry) {
		try {
			return Integer.parseInt(entry.substring(0, entry.indexOf(":")).replaceAll("^\\D+", ""));
		} catch (NumberFormatException e) {
			return Integer.MAX_VALUE;
		}
	}

	protected void removeTask(String name) {
		// Removes every task<n> key whose stored entry carries this task name.
		for (String curKey : iniFile.stringPropertyNames()) {
			if (curKey.startsWith("task")) {
				ParsedTask pt = new ParsedTask(iniFile.replaceInternalValues(iniFile.getProperty(curKey)));
				if (name.equals(pt.getName()))
					iniFile.remove(curKey);
			}
		}
		myTasks.remove(name);
		myTaskList.remove(name);
	}

	/**
	 * Rewrites the ini entries task1 to taskN in alphabetical name order, not insertion order,
	 * each as name=...;resDir=...;gamsFile=...;instances=... with empty parts left out, e.g. tasks
	 * beta and alpha give task1=name=alpha and task2=name=beta.
	 */
	protected void addTask(ParsedTask newTask) {
		myTasks.put(newTask.getName(), newTask);
		myTaskList.add(newTask.getName());
		int pos = 0;
		for (String curKey : myTasks.keySet()) {
			ParsedTask curTask = myTasks.get(curKey);
			String key = "task" + (++pos);
			String prop = "name=" + curTask.getName();
			if (!curTask.getResDir().isEmpty()) {
				prop += ";resDir=" + curTask.getResDir();
			}
			if (!curTask.getGamsFile().isEmpty()) {
				prop += ";gamsFile=" + curTask.getGamsFile();
			}
			if (!curTask.getInstancesString().isEmpty()) {
				prop += ";instances=" + curTask.getInstancesString();
			}

			iniFile.put(key, prop);
		}

	}

	/**
	 * A fresh copy of the task names, sorted alphabetically.
	 */
	protected Vector<String> getMyTasks() {
		return new Vector<String>(myTasks.keySet());
	}

	public ParsedTask getTask(String name) {
		return myTasks.get(name);
	}

	/**
	 * Returns the first workstep, in ini key order, that contains the task, or null when none does
	 * or no worksteps were read.
	 */
	public ParsedWorkstep getWorkstepForTask(String taskName) {
		Iterator<String> worksteps = getWorkstepNames();
		if (worksteps != null)
			while (worksteps.hasNext()) {
				String workstepName = worksteps.next();
				ParsedWorkstep pw = getWorkstep(workstepName);
				if (pw.containsTask(taskName))
					return pw;
			}
		return null;
	}

	public ParsedWorkstep getWorkstep(String name) {
		return myWorksteps.get(name);
	}
	
	/**
	 * Keeps the ini key order of myTaskList; a null workstep returns all task names.
	 */
	public Iterator<String> getTaskNames(ParsedWorkstep workstep) {
		if (workstep != null) {
			ArrayList<String> curTaskList = new ArrayList<>();
			for(String curTask : myTaskList) {
				if (workstep.getTasks().contains(curTask))
					curTaskList.add(curTask);
			}
			return curTaskList.iterator();
		}
		else
			return myTaskList.iterator();
	}

	/**
	 * Returns null rather than an empty iterator when no worksteps were read, so callers must
	 * check for it, as getWorkstepForTask does.
	 */
	public Iterator<String> getWorkstepNames() {
		if (myWorkstepList.size() > 0)
			return myWorkstepList.iterator();
		else
			return null;
	}

}
