package de.brisavia.snvkit;

import de.brisavia.ggig.GUI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * SVN information about the local working copies of the model, data and result folders
 * (written into the include file by IncludeFileGenerator) and the client manager that
 * SvnUpdate updates them with. Works with SVNKit on http(s)://, svn:// and file:// URLs.
 */
public class AgpSvnClient {

	static {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	/**
	 * A client manager; with user and password where both are given, else with the credentials
	 * that the local Subversion configuration holds.
	 */
	static SVNClientManager newClientManager(String user, String password) {
		ISVNAuthenticationManager authManager;
		if (user != null && !user.isEmpty() && password != null) {
			authManager = SVNWCUtil.createDefaultAuthenticationManager(user, password.toCharArray());
		} else {
			authManager = SVNWCUtil.createDefaultAuthenticationManager();
		}
		return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), authManager);
	}

	/**
	 * @return the info of a working copy (folder or file), or null if path isn't under version
	 * control
	 */
	static SVNInfo getInfo(File path) {
		SVNClientManager clientManager = newClientManager(null, null);
		try {
			return clientManager.getWCClient().doInfo(path, SVNRevision.WORKING);
		} catch (SVNException e) {
			return null;
		} finally {
			clientManager.dispose();
		}
	}

	/**
	 * @return the revision of the working copy at path, or "not under version control"
	 */
	public static String getSVNRev(File path) {
		SVNInfo info = getInfo(path);
		if (info == null) {
			return "not under version control";
		}
		return String.valueOf(info.getRevision().getNumber());
	}

	/**
	 * @return the repository URL of the working copy at path, or "not under version control"
	 */
	public static String getSVNURL(File path) {
		SVNInfo info = getInfo(path);
		if (info == null || info.getURL() == null) {
			return "not under version control";
		}
		return info.getURL().toString();
	}

	/**
	 * Lists the files of the working copy at path that differ from the revision they were
	 * checked out in: modified, added, deleted, replaced, missing or in conflict (unversioned
	 * and ignored files are left out).
	 * @param gui shows the progress, may be null
	 * @param path working copy folder
	 * @param revision revision compared with (SVNRevision.BASE: the checked out one)
	 * @return the changed files; empty if path isn't under version control
	 */
	public static List<File> listModifiedFiles(final GUI gui, File path, SVNRevision revision) {
		final List<File> modified = new ArrayList<File>();
		SVNClientManager clientManager = newClientManager(null, null);
		try {
			// remote is false: the local text and property state against BASE, no repository access
			clientManager.getStatusClient().doStatus(path, revision, SVNDepth.INFINITY, false, false,
					false, false, new ISVNStatusHandler() {
						private int n = 0;

						public void handleStatus(SVNStatus status) {
							if (isChanged(status.getNodeStatus()) || isChanged(status.getContentsStatus())
									|| isChanged(status.getPropertiesStatus())) {
								if (!modified.contains(status.getFile())) {
									modified.add(status.getFile());
								}
							}
							if (gui != null && ++n % 200 == 0) {
								gui.notify("SVN status: " + n + " files checked, " + modified.size() + " changed");
							}
						}
					}, null);
		} catch (SVNException e) {
			if (e.getErrorMessage().getErrorCode() != SVNErrorCode.WC_NOT_WORKING_COPY) {
				System.err.println("SVN status of " + path + ": " + e.getMessage());
			}
		} finally {
			clientManager.dispose();
		}
		return modified;
	}

	private static boolean isChanged(SVNStatusType type) {
		return type == SVNStatusType.STATUS_MODIFIED || type == SVNStatusType.STATUS_ADDED
				|| type == SVNStatusType.STATUS_DELETED || type == SVNStatusType.STATUS_REPLACED
				|| type == SVNStatusType.STATUS_MISSING || type == SVNStatusType.STATUS_CONFLICTED;
	}
}
