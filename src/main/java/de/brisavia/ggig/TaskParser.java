/*
 * Reads task and workstep definitions from an ini file and indexes them by name. The constructor
 * parses each property whose key starts with "task" or "workstep" and whose value contains
 * "name=". It keeps the parsed objects in name-sorted maps, plus name lists ordered by the number
 * in their ini key. Lookups read these structures, while addTask and removeTask update both them
 * and the ini file.
 */
package de.brisavia.ggig;

import de.brisavia.utils.AgpCapriIniFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

public class TaskParser {

	/**
	 * Keyed by task name; a later definition with the same name replaces the earlier one, while
	 * the list keeps both names.
	 */
	private TreeMap<String, ParsedTask> myTasks = new TreeMap<String, ParsedTask>();
	private TreeMap<String, ParsedWorkstep> myWorksteps;

	/**
	 * Holds "key:name" entries during construction, then only names, in key order.
	 */
	private ArrayList<String> myTaskList = new ArrayList<String>();
	private ArrayList<String> myWorkstepList;

	private AgpCapriIniFile iniFile;

	public void  setIniFile(AgpCapriIniFile iniFile1) {
		iniFile=iniFile1;
	}
	public TaskParser(AgpCapriIniFile iniFile) {
		this.myWorksteps = new TreeMap<String, ParsedWorkstep>();
		this.myWorkstepList = new ArrayList<String>();
		this.iniFile = iniFile;

		for (final String key : iniFile.stringPropertyNames()) {

			String s = iniFile.getProperty(key);

			s = iniFile.replaceInternalValues(s);
			if (key.startsWith("task") && s.contains("name=")) {
				ParsedTask pt = new ParsedTask(s);
				if (pt.getName() != null) {
					myTasks.put(pt.getName(), pt);
					myTaskList.add(key + ":" + pt.getName());
				}
			}
			if (key.startsWith("workstep") && s.contains("name=")) {
				ParsedWorkstep pw = new ParsedWorkstep(s);
				if (pw.getName() != null){
					myWorksteps.put(pw.getName(), pw);
					myWorkstepList.add(key + ":" + pw.getName());
				}
			}
		}

		// sort them according to key
		Collections.sort(myTaskList, TaskParser::compareByKey);
		for (int i = 0; i < myTaskList.size(); i++) {
			String s = myTaskList.get(i);
			// Replaces each entry in place with its name after the colon, keeping the sorted
			// order.
			myTaskList.remove(s);
			s = s.substring(s.indexOf(":") + 1);
			myTaskList.add(i, s);
		}

		if (myWorkstepList != null) {
			// sort them according to key
			Collections.sort(myWorkstepList, TaskParser::compareByKey);
			for (int i = 0; i < myWorkstepList.size(); i++) {
				String s = myWorkstepList.get(i);
				myWorkstepList.remove(s);
				s = s.substring(s.indexOf(":") + 1);
				myWorkstepList.add(i, s);
			}
		}
	
	}

	/**
	 * Compares numerically only when both keys share the same letter prefix and end in digits.
	 * Leading zeros are ignored and a shorter number sorts first, so "task9:a" comes before
	 * "task10:b". Ties and all other keys fall back to comparing the whole string.
	 */
	private static int compareByKey(String a, String b) {
		String ka = a.substring(0, a.indexOf(":"));
		String kb = b.substring(0, b.indexOf(":"));
		String na = ka.replaceAll("^\\D+", "");
		String nb = kb.replaceAll("^\\D+", "");
		if (na.matches("\\d+") && nb.matches("\\d+")
				&& ka.substring(0, ka.length() - na.length()).equals(kb.substring(0, kb.length() - nb.length()))) {
			String za = na.replaceFirst("^0+(?=\\d)", "");
			String zb = nb.replaceFirst("^0+(?=\\d)", "");
			int c = za.length() != zb.length() ? Integer.compare(za.length(), zb.length()) : za.compareTo(zb);
			if (c != 0) {
				return c;
			}
		}
		return a.compareTo(b);
	}

	/**
	 * Removes every ini task entry carrying this name, whatever its key number; the remaining keys
	 * are not renumbered.
	 */
	protected void removeTask(String name) {

		for (String curKey : iniFile.stringPropertyNames()) {
			// Removes the ini entry whose task name matches, whatever its key number.
			String s = iniFile.replaceInternalValues(iniFile.getProperty(curKey));
			if (curKey.startsWith("task") && s.contains("name=") && name.equals(new ParsedTask(s).getName())) {
				iniFile.remove(curKey);
			}
		}
		myTasks.remove(name);
		myTaskList.remove(name);
	}

	protected void addTask(ParsedTask newTask) {

		myTasks.put(newTask.getName(), newTask);
		myTaskList.add(newTask.getName());

		// Rewrites task1 to taskN in name order from the map, so adding "b" to "a" gives
		// task1=name=a and task2=name=b. Ini keys outside that range are left as they are.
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

	protected Vector<String> getMyTasks() {
		return new Vector<String>(myTasks.keySet());
	}

	public ParsedTask getTask(String name) {
		return myTasks.get(name);
	}

	/**
	 * Returns the first workstep in key order that contains the task, or null if none does.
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
	 * Keeps the key order of myTaskList and filters it by the workstep's task names.
	 */
	public Iterator<String> getTaskNames(ParsedWorkstep workstep) {
		if (workstep != null) {
			ArrayList<String> curTaskList = new ArrayList<>();
			for (String curTask : myTaskList)
				if (workstep.getTasks().contains(curTask))
					curTaskList.add(curTask);
			return curTaskList.iterator();
		}
		return myTaskList.iterator();
	}

	/**
	 * Returns null rather than an empty iterator when no workstep was parsed, so callers must
	 * check.
	 */
	public Iterator<String> getWorkstepNames() {
		if (myWorkstepList.size() > 0) {
			return myWorkstepList.iterator();
		} else {
			return null;
		}
	}

}
