package de.brisavia.scen;

import de.brisavia.builddoc.Taglet;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the nodes of the scenario tree and of the include file tree. A code snippet shows its
 * name, its header taglets as tooltip, and edited snippets in red italics with a "*". A plain
 * file node (a path, as in the include tree) shows the file name, the full path as tooltip.
 */
public class AgpCodeSnippetTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		setToolTipText(null);
		setFont(tree.getFont());
		Object userObject = (value instanceof DefaultMutableTreeNode) ? ((DefaultMutableTreeNode) value).getUserObject() : value;
		if (userObject instanceof AgpCodeSnippet) {
			AgpCodeSnippet snippet = (AgpCodeSnippet) userObject;
			StringBuilder tip = new StringBuilder("<html><b>" + escape(snippet.getMyFile().getFile().getName()) + "</b>");
			for (Taglet t : snippet.getMyFile().getHeaderDoclet()) {
				tip.append("<br>" + escape(t.getTag()) + " : " + escape(t.getContent()));
			}
			tip.append("</html>");
			setToolTipText(tip.toString());
			if (snippet.edited) {
				setText(snippet.toString() + " *");
				if (!sel) {
					setForeground(Color.red);
				}
				if (tree.getFont() != null) {
					setFont(tree.getFont().deriveFont(Font.ITALIC));
				}
			}
		}
		else if (userObject instanceof String) {
			String s = (String) userObject;
			// "IF EXIST path" and "GDX path" nodes keep their prefix
			String prefix = "";
			if (s.startsWith("IF EXIST ")) {
				prefix = "IF EXIST ";
			}
			else if (s.startsWith("GDX ")) {
				prefix = "GDX ";
			}
			String path = s.substring(prefix.length());
			if (path.contains(File.separator) || path.contains("/") || path.contains("\\")) {
				String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
				setText(prefix + name);
				setToolTipText(s);
			}
		}
		return this;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
