package de.brisavia.ggig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A workstep parsed from an ini entry <code>workstep&lt;N&gt;=name=...;tasks=task1,task2</code>:
 * a named group of tasks, shown together in the GUI.
 */
public class ParsedWorkstep {

	private String name = null;
	private final List<String> tasks = new ArrayList<String>();

	public ParsedWorkstep(String rWorkstep) {
		for (String tok : rWorkstep.split(";")) {
			int index = tok.indexOf("=");
			if (index == -1)
				continue;
			String key = tok.substring(0, index).trim().toLowerCase();
			String value = tok.substring(index + 1);
			if (key.equals("name"))
				name = value.trim();
			else if (key.equals("tasks") || key.equals("task")) {
				for (String t : value.split(","))
					if (!t.trim().isEmpty())
						tasks.add(t.trim());
			}
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the names of the tasks, as written
	 */
	public Collection<String> getTasks() {
		return tasks;
	}

	/**
	 * A task belongs to the workstep when its name matches one of the tasks, ignoring case and
	 * blanks.
	 */
	public boolean containsTask(String taskName) {
		if (taskName == null)
			return false;
		String n = taskName.replace(" ", "").toLowerCase();
		for (String t : tasks)
			if (t.replace(" ", "").toLowerCase().equals(n))
				return true;
		return false;
	}
}
