/*
 * Fills a version combo box. It first reads versions.txt from Launcher.filesHost, one name per
 * line. On any failure it also adds the folder names under versions/. Names containing "w" are
 * skipped unless snapshots are enabled. Each name is wrapped so the combo shows it and callers can
 * get it back through toString().
 */
package com.calleria;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

public class VersionManager {
	
	public static void getVersions(JComboBox versions) {
		versions.removeAllItems();
		// refresh versions
		File vfolder = new File("versions/");
		if (!vfolder.exists()) {
			vfolder.mkdir();
		}
		List<String> versionsFounds = new ArrayList<String>();
		try {
			// If the read fails partway, the lines already read stay in the list and the local
			// folder names are added after them.
			URL url = new URL(Launcher.filesHost + "/versions.txt");
			String str;
			System.out.println("Getting versions...");
			try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
				while ((str = br.readLine()) != null) {
					versionsFounds.add(str);
				}
			}
			Launcher.getWindow().setStatus(versionsFounds.size() + " versions founds");
		} catch (Exception e) {
			Launcher.getWindow().setStatus("Unable to get versions online, loaded installed versions");
			if (vfolder.exists()) {
				for (File v : vfolder.listFiles()) {
					versionsFounds.add(v.getName());
				}
			}
		}

		for (String v : versionsFounds) {
			// Example: "1.2w" is skipped while Launcher.window.snapshotActive is false and listed
			// once it is true.
			if (v.contains("w")) {
				if (!Launcher.window.snapshotActive) {
					continue;
				}
			}
			System.out.println(v + " as " + getInfo(v));
			versions.addItem(versionO(v));
		}

	}
	
	
	private static String getInfo(String v) {
		File versionJar = new File("versions/" + v + "/" + v + ".jar");
		if (versionJar.exists()) {
			return "installed";
		}
		return "not installed";
	}
	
	
	/**
	 * Window rebuilds file paths from toString() of the selected item, so this must return the
	 * bare name.
	 */
	public static Object versionO(final String item) {
		return new Object() {
			public String toString() {
				return item;
			}
		};
	}

}
