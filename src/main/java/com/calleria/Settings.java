/*
 * Settings frame for four options that live on Launcher.window: whether to use the default JRE, a
 * custom Java path, whether snapshots are listed, and the texture pack name. The constructor
 * copies the current values into the widgets and stores itself in the static instance. Window uses
 * that instance to show the frame once and to call update() on it. update() goes the other way and
 * writes the widget state back into Launcher.window, so Launcher.window must exist before this
 * frame is built. The texture pack choices are the entry names found under texturespacks/.
 */
package com.calleria;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class Settings extends JFrame {

	/**
	 * Set by the constructor. Window creates the frame only while this is null and forwards its
	 * update() calls through it.
	 */
	public static Settings instance = null;

	public JCheckBox jredefault;
	public JCheckBox snapshot;
	public JTextField javaloc;
	public JComboBox resources;

	/**
	 * Create the frame.
	 */
	public Settings() {
		instance = this;
		setTitle("Launcher settings (experimental)");
		setBounds(100, 100, 300, 300);
		setVisible(false);
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new FlowLayout(FlowLayout.LEFT));
		jredefault = new JCheckBox("Use default jre");
		jredefault.setSelected(Launcher.window.usedefaultjre);
		snapshot = new JCheckBox("Get snapshot versions");
		snapshot.setSelected(Launcher.window.snapshotActive);
		javaloc = new JTextField(35);
		javaloc.setText(Launcher.window.jrelocation);

		contentPane.add(jredefault);
		contentPane.add(new JLabel("Java.exe path:"));
		contentPane.add(javaloc);
		contentPane.add(snapshot);
		// resource pack selection
		contentPane.add(new JLabel("Texture pack:"));
		resources = new JComboBox();
		resources.setSize(200, 40);
		resources.setMinimumSize(new Dimension(200, 40));

		contentPane.add(resources);
		add(contentPane);

		getTextures();
		// Selects the item whose text equals the saved pack name. If no entry matches, the
		// selection stays where getTextures left it.
		for (int i = 0; i < resources.getItemCount(); i++) {
			Object t = resources.getItemAt(i);
			if(t != null) {
				String info = resources.getItemAt(i).toString();
				if(Launcher.window.resourcepack.equals(info)) {
					resources.setSelectedItem(t);
				}
			}
		}
	}

	public void getTextures() {
		// Clearing before the refill keeps repeated calls from listing the same pack twice.
		resources.setSelectedItem(null);
		resources.removeAllItems();
		// refresh texture packs
		File packsFolder = new File("texturespacks/");
		if (!packsFolder.exists()) {
			packsFolder.mkdir();
		}
		List<String> packsFound = new ArrayList<String>();
		// If listing fails, the exception is swallowed and the combo keeps only the names gathered
		// so far, possibly none.
		try {
			if (packsFolder.exists()) {
				for (File pack : packsFolder.listFiles()) {
					packsFound.add(pack.getName());
				}
			}
		} catch (Exception e) {
		}
		for (String pack : packsFound) {
			resources.addItem(pack);
		}
	}

	private Object makeObj(final String item) {
		return new Object() {
			public String toString() {
				return item;
			}
		};
	}

	// PER LAUNCHER BEFORE RUN
	public void update() {
		if (jredefault != null && javaloc != null) {
			Launcher.window.usedefaultjre = jredefault.isSelected();
			Launcher.window.snapshotActive = snapshot.isSelected();
			Launcher.window.jrelocation = javaloc.getText();
			try {
				// With an empty combo the previous pack name is kept rather than overwritten.
				if (resources.getSelectedItem() != null) {
					Launcher.window.resourcepack = resources.getSelectedItem().toString();
				}
			} catch (Exception e) {
			}
			// The Java path field is greyed out while the default JRE is used, because the launch
			// then runs plain "java" and ignores this field.
			if (Launcher.window.usedefaultjre) {
				javaloc.setEnabled(false);
			} else {
				javaloc.setEnabled(true);
			}
		}
	}
}
