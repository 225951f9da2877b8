/*
 * Main launcher frame. It holds a version combo, a username field, Play/Install and Reload
 * buttons, a status line and a news pane. Options are loaded from the gzip file launcher.info
 * before the widgets are built. The Settings frame reads those loaded values when it is first
 * opened. Play saves the options, then either launches an installed version's jar in a new process
 * or downloads the version on a worker thread. The started flag is shared by the worker threads
 * and update(). update() locks the controls while the flag is set, and every download helper stops
 * once a failure has cleared it.
 */
package com.calleria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Window extends JFrame {

	private JPanel contentPane;
	private JComboBox versions;
	private JTextField username;
	private JButton play;
	private JLabel status;
	private JButton rel;

	/**
	 * Shown in the frame title only. The Play handler declares its own local version, which
	 * shadows this field.
	 */
	public String version = "1.1";

	// SAVE
	public boolean usedefaultjre = true;
	/**
	 * Along with usedefaultjre, jrelocation and resourcepack, this is written to launcher.info by
	 * saveInfos and read back in the same order by loadInfos.
	 */
	public boolean snapshotActive = false;
	public String jrelocation = "java";
	public String resourcepack = "default";

	public DetailLogin detailLogin = new DetailLogin();

	/**
	 * True while a download runs, or until the texture copy of a launch finishes. downloadFile and
	 * downloadJar clear it on error so the remaining steps are skipped.
	 */
	public boolean started = false;

	/**
	 * Create the frame.
	 */
	public Window() {
		File usernameFile = new File("username.txt");
		setTitle("Bugot Indev Launcher v" + version);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 800, 500);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		versions = new JComboBox();
		versions.setSize(200, 40);
		versions.setMinimumSize(new Dimension(200, 40));
		// Placeholder entry. getVersions removes it when it refills the combo.
		versions.addItem(makeObj("(none)"));
		try {
			// Loaded before any widget reads the options. A missing file keeps the defaults above.
			// A corrupt file is only printed, and may leave some fields already overwritten.
			loadInfos();
		} catch (IOException e) {
			e.printStackTrace();
		}
		JPanel down = new JPanel();
		down.setLayout(new BorderLayout(0, 0));
		// DOWN LEFT
		JPanel left_down = new JPanel();
		left_down.setLayout(new FlowLayout(FlowLayout.LEFT));
		JLabel vLabel = new JLabel("Versions:");
		left_down.add(vLabel);
		left_down.add(versions);
		play = new JButton();
		play.setText("Play");
		play.setSize(100, 40);
		rel = new JButton();
		rel.setText("Reload");
		rel.setSize(100, 40);
		left_down.add(rel);

		// First time run
		File textures = new File("texturespacks/default");
		// mkdirs creates texturespacks/ as well. The download helpers need this folder, and it
		// gives Settings at least the "default" pack.
		if (!textures.exists()) {
			textures.mkdirs();
		}

		rel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// refresh versions
				VersionManager.getVersions(versions);
			}
		});
		// APPLY
		down.add(BorderLayout.BEFORE_LINE_BEGINS, left_down);
		// DOWN CENTER
		down.add(BorderLayout.CENTER, play);
		// DOWN RIGHT
		JPanel right_down = new JPanel();
		right_down.setLayout(new FlowLayout(FlowLayout.LEFT));
		
		JLabel usLabel = new JLabel("Username:");

		right_down.add(usLabel);
		username = new JTextField(12);
		JButton settings = new JButton();
		settings.setText("Settings");
		settings.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The Settings frame is created on first use only. Later clicks just show the
				// existing frame again.
				if (Settings.instance == null) {
					new Settings();
				}
				if (Settings.instance != null) {
					Settings.instance.setVisible(true);
				}
			}
		});
		

		right_down.add(username);
		// APPLY
		down.add(BorderLayout.AFTER_LINE_ENDS, right_down);
		right_down.add(settings);
		status = new JLabel("");
		add(BorderLayout.BEFORE_FIRST_LINE, status);
		add(BorderLayout.PAGE_END, down);
		play.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					saveInfos();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				String version = versions.getSelectedItem().toString();
				final File versionJar = new File(
						"versions/" + version + "/" + version + ".jar");
				final File versionDir = new File("versions/" + version + "/");
				// installed: launch it, otherwise download it
				if (versionJar.exists()) {
					// Checked only on launch. Installing a version does not need a username.
					if (username.getText().length() < 4) {
						setStatus("ERROR: Username length is < of 4!");
						return;
					}
					File usernameFile = new File("username.txt");
					try {
						// The username is saved only when a launch actually starts, after the
						// length check.
						if (!usernameFile.exists())
							usernameFile.createNewFile();
						saveUsername(usernameFile);
					} catch (IOException ex) {
						ex.printStackTrace();
					}

					started = true;
					new Thread() {
						public void run() {
							try {
								// Runs off the Swing event thread, so the file copy and the wait
								// on the game's output do not freeze the window.
								setStatus("Copying textures into version folder");
								
								File texturePack = new File("texturespacks/" + resourcepack);
								// Copies everything in the chosen pack folder into the version
								// folder. That same folder is passed as java.library.path below.
								FileUtils.copyDirectory(texturePack, versionDir);
								// The flag is cleared before the game starts. update() therefore
								// unlocks the controls while the game is still running.
								started = false;

								// Here version is the local selected name from above, not the
								// launcher's own version field.
								setStatus("Starting Minecraft Indev(Bugot ver." + version + " )");
								Process proc = null;
								// With the default JRE, "java" is resolved through the system
								// path. Otherwise jrelocation is made absolute against the working
								// directory, so the default value "java" would become "<working
								// dir>/java".
								if (usedefaultjre) {
									proc = new ProcessBuilder(new String[] { "java", "-jar",
											"-Djava.library.path=" + versionDir.getAbsolutePath(), versionJar.getAbsolutePath(),
											"none", username.getText() }).redirectErrorStream(true).start();
								} else {
									File file = new File(jrelocation);
									proc = new ProcessBuilder(new String[] { file.getAbsolutePath(), "-jar",
											"-Djava.library.path=" + versionDir.getAbsolutePath(), versionJar.getAbsolutePath(),
											"none", username.getText() }).redirectErrorStream(true).start();
								}
								
								InputStream in = proc.getInputStream();
								InputStream err = proc.getErrorStream();
								InputStreamReader isr_log = new InputStreamReader(in);
								InputStreamReader isr_err = new InputStreamReader(err);
								BufferedReader br_log = new BufferedReader(isr_log);
								BufferedReader br_err = new BufferedReader(isr_err);
								String line = null;
								// redirectErrorStream(true) merges stderr into stdout. The loop
								// therefore echoes the combined output until the process closes
								// it, and the error reader then just reports end of stream.
								while ((line = br_log.readLine()) != null || (line = br_err.readLine()) != null) {
									System.out.println(line);
								}

							} catch (IOException e) {
								e.printStackTrace();
								started = false;
							}
						}
					}.start();
				} else {
					// No username is needed here. The download runs on its own thread because
					// downloadVersion blocks on every file.
					new Thread() {
						public void run() {
							downloadVersion(versions.getSelectedItem().toString());
						}
					}.start();
				}
			}
		});
		if (usernameFile.exists()) {
			try {
				// Prefills the field with the whole file content, exactly as saveUsername wrote
				// it.
				username.setText(Files.readString(usernameFile.toPath()));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// news page
		JTextPane web = new JTextPane();
		web.setEditable(false);
		JScrollPane editorScrollPane = new JScrollPane(web);
		editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		try {
			// Loads the HTML news page from the files host. On failure the error is printed and
			// the pane stays empty.
			web.setPage(new URL(Launcher.filesHost + "/indev-news.html"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		add(BorderLayout.CENTER, editorScrollPane);

	}

	/**
	 * getVersions reaches this frame through Launcher.window and Launcher.getWindow(). Call this
	 * only once those refer to this frame.
	 */
	public void start() {
		VersionManager.getVersions(versions);
	}

	/**
	 * Installs a version in three stages: native libraries, default textures, then the jar. After
	 * each stage the method checks started, since a failed download clears it. The jar is fetched
	 * last, and update() and the Play handler treat an existing jar as an installed version. As a
	 * result, a failure in an earlier stage never leaves a version marked as installed.
	 */
	public void downloadVersion(String version) {
		started = true;
		File versionDir = new File("versions/" + version + "/");
		if (!versionDir.exists()) {
			// mkdir creates only the last level. This relies on versions/ already existing, which
			// getVersions ensures.
			versionDir.mkdir();
		}

		// DOWNLOAD LWJGL PLEASE
		downloadlwjgl(version);
		if (!started)
			return;
		downloadtextures(version);
		if (!started)
			return;
		setStatus("Downloading " + version + ".jar");
		downloadJar(version, new File("versions/" + version + "/" + version + ".jar"));
		if (!started)
			return;

		setStatus(version + " installed. Press the button Play for play");
		started = false;
	}

	private void downloadlwjgl(String version) {
		setStatus("Downloading lwjgl...");
		// Each file comes from <filesHost>/clientfiles/<name> and is saved in the version folder.
		// After the first failure, the remaining calls return at once.
		downloadFile("lwjgl.dll", new File("versions/" + version + "/lwjgl.dll"));
		downloadFile("lwjgl64.dll", new File("versions/" + version + "/lwjgl64.dll"));
		downloadFile("jinput-dx8.dll", new File("versions/" + version + "/jinput-dx8.dll"));
		downloadFile("jinput-dx8_64.dll", new File("versions/" + version + "/jinput-dx8_64.dll"));
		downloadFile("jinput-raw.dll", new File("versions/" + version + "/jinput-raw.dll"));
		downloadFile("OpenAL32.dll", new File("versions/" + version + "/OpenAL32.dll"));
		downloadFile("OpenAL64.dll", new File("versions/" + version + "/OpenAL64.dll"));

	}

	/**
	 * Always writes into the shared texturespacks/default pack, whatever the version. Subfolders
	 * are created just before their files because Files.copy does not create missing parent
	 * folders.
	 */
	private void downloadtextures(String version) {
		setStatus("Downloading textures...");
		downloadFile("terrain.png", new File("texturespacks/default/terrain.png"));
		downloadFile("water.png", new File("texturespacks/default/water.png"));
		downloadFile("shadow.png", new File("texturespacks/default/shadow.png"));
		downloadFile("rock.png", new File("texturespacks/default/rock.png"));
		downloadFile("rain.png", new File("texturespacks/default/rain.png"));
		downloadFile("particles.png", new File("texturespacks/default/particles.png"));
		downloadFile("grass.png", new File("texturespacks/default/grass.png"));
		downloadFile("dirt.png", new File("texturespacks/default/dirt.png"));
		downloadFile("default.png", new File("texturespacks/default/default.png"));
		downloadFile("default.gif", new File("texturespacks/default/default.gif"));
		downloadFile("clouds.png", new File("texturespacks/default/clouds.png"));
		downloadFile("char.png", new File("texturespacks/default/char.png"));
		downloadFile("2char.png", new File("texturespacks/default/2char.png"));

		new File("texturespacks/default/terrain/").mkdir();
		downloadFile("terrain/moon.png", new File("texturespacks/default/terrain/moon.png"));
		downloadFile("terrain/sun.png", new File("texturespacks/default/terrain/sun.png"));

		new File("texturespacks/default/mob/").mkdir();
		downloadFile("mob/creeper.png", new File("texturespacks/default/mob/creeper.png"));
		downloadFile("mob/pig.png", new File("texturespacks/default/mob/pig.png"));
		downloadFile("mob/sheep.png", new File("texturespacks/default/mob/sheep.png"));
		downloadFile("mob/sheep_fur.png", new File("texturespacks/default/mob/sheep_fur.png"));
		downloadFile("mob/skeleton.png", new File("texturespacks/default/mob/skeleton.png"));
		downloadFile("mob/spider.png", new File("texturespacks/default/mob/spider.png"));
		downloadFile("mob/spider_eyes.png", new File("texturespacks/default/mob/spider_eyes.png"));
		downloadFile("mob/zombie.png", new File("texturespacks/default/mob/zombie.png"));

		new File("texturespacks/default/misc/").mkdir();
		downloadFile("misc/gear.png", new File("texturespacks/default/misc/gear.png"));
		downloadFile("misc/gearmiddle.png", new File("texturespacks/default/misc/gearmiddle.png"));

		new File("texturespacks/default/item/").mkdir();
		downloadFile("item/arrows.png", new File("texturespacks/default/item/arrows.png"));
		downloadFile("item/sign.png", new File("texturespacks/default/item/sign.png"));

		new File("texturespacks/default/gui/").mkdir();
		downloadFile("gui/background.png", new File("texturespacks/default/gui/background.png"));
		downloadFile("gui/container.png", new File("texturespacks/default/gui/container.png"));
		downloadFile("gui/crafting.png", new File("texturespacks/default/gui/crafting.png"));
		downloadFile("gui/enchant.png", new File("texturespacks/default/gui/enchant.png"));
		downloadFile("gui/expbar.png", new File("texturespacks/default/gui/expbar.png"));
		downloadFile("gui/furnace.png", new File("texturespacks/default/gui/furnace.png"));
		downloadFile("gui/gui.png", new File("texturespacks/default/gui/gui.png"));
		downloadFile("gui/icons.png", new File("texturespacks/default/gui/icons.png"));
		downloadFile("gui/inventory.png", new File("texturespacks/default/gui/inventory.png"));
		downloadFile("gui/items.png", new File("texturespacks/default/gui/items.png"));
		downloadFile("gui/logo.png", new File("texturespacks/default/gui/logo.png"));
		downloadFile("gui/trap.png", new File("texturespacks/default/gui/trap.png"));

		new File("texturespacks/default/art/").mkdir();
		downloadFile("art/kz.png", new File("texturespacks/default/art/kz.png"));

		new File("texturespacks/default/armor/").mkdir();
		downloadFile("armor/chain_1.png", new File("texturespacks/default/armor/chain_1.png"));
		downloadFile("armor/chain_2.png", new File("texturespacks/default/armor/chain_2.png"));
		downloadFile("armor/cloth_1.png", new File("texturespacks/default/armor/cloth_1.png"));
		downloadFile("armor/cloth_2.png", new File("texturespacks/default/armor/cloth_2.png"));
		downloadFile("armor/diamond_1.png", new File("texturespacks/default/armor/diamond_1.png"));
		downloadFile("armor/diamond_2.png", new File("texturespacks/default/armor/diamond_2.png"));
		downloadFile("armor/gold_1.png", new File("texturespacks/default/armor/gold_1.png"));
		downloadFile("armor/gold_2.png", new File("texturespacks/default/armor/gold_2.png"));
		downloadFile("armor/iron_1.png", new File("texturespacks/default/armor/iron_1.png"));
		downloadFile("armor/iron_2.png", new File("texturespacks/default/armor/iron_2.png"));

	}

	/**
	 * Fetches <filesHost>/clientfiles/<name>, replacing any existing file. On any error it clears
	 * started, shows the message, and deletes the partly written file. It does nothing if started
	 * is already false, so one failure also skips all later downloads.
	 */
	private void downloadFile(String name, File file) {
		if (!started)
			return;
		try (InputStream in = (new URL(Launcher.filesHost + "/clientfiles/" + name)).openStream()) {
			setStatus("Downloading " + name);
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			started = false;
			setStatus("Error: " + e.getMessage());
			file.delete();
		}
	}

	/**
	 * Same as downloadFile except that the URL is <filesHost>/clients/<name>.jar.
	 */
	private void downloadJar(String name, File file) {
		if (!started)
			return;
		try (InputStream in = (new URL(Launcher.filesHost + "/clients/" + name + ".jar")).openStream()) {
			setStatus("Downloading " + name + ".jar");
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			started = false;
			setStatus("Error: " + e.getMessage());
			file.delete();
		}
	}

	/**
	 * Recomputes the enabled state and labels from started and the current selection. It also
	 * pushes the Settings widget values into the option fields, so those values reach saveInfos
	 * and the launch code only through calls to this method.
	 */
	public void update() {
		if (started) {
			play.setEnabled(false);
			username.setEnabled(false);
			versions.setEnabled(false);
			rel.setEnabled(false);
		} else {
			// When idle, Play is enabled only if a version is selected.
			if (versions.getSelectedItem() == null) {
				play.setEnabled(false);
			} else {
				play.setEnabled(true);
			}
			username.setEnabled(true);
			versions.setEnabled(true);
			rel.setEnabled(true);
		}

		if (versions.getSelectedItem() != null) {
			String version = versions.getSelectedItem().toString();
			final File versionJar = new File("versions/" + version + "/" + version + ".jar");
			// The button label follows the jar's presence on disk. For example, after
			// downloadVersion finishes, the next call switches "Install" to "Play".
			if (versionJar.exists()) {
				play.setText("Play");
			} else {
				play.setText("Install");
			}
		}

		// SETTINGS
		if (Settings.instance != null) {
			Settings.instance.update();
		}
	}

	private Object makeObj(final String item) {
		return new Object() {
			public String toString() {
				return item;
			}
		};
	}

	public void setStatus(String string) {
		status.setText(string);
	}

	private void saveUsername(File usernameFile) {
		try {
			// Write errors are ignored, so the saved name can silently stay out of date.
			Files.writeString(usernameFile.toPath(), username.getText());
		} catch (Exception e) {
		}
	}

	/**
	 * Reads the whole response as UTF-8 and parses it as one JSON object. The finally block closes
	 * the stream even when parsing throws.
	 */
	public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
		InputStream in = new URL(url).openStream();
		try {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
	}

	// SAVE INFOS
	public void saveInfos() throws IOException {
		File file = new File("launcher.info");
		if (!file.exists()) {
			file.createNewFile();
		}

		// File layout: gzip of two booleans (usedefaultjre, snapshotActive), then two writeUTF
		// strings (jrelocation, resourcepack). Each string gets a 2-byte length prefix, so "java"
		// takes 6 bytes before compression. loadInfos must read in exactly this order.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(outputStream);
		DataOutputStream data = new DataOutputStream(gzip);
		data.writeBoolean(usedefaultjre);
		data.writeBoolean(snapshotActive);
		data.writeUTF(jrelocation);
		data.writeUTF(resourcepack);
		data.flush();
		// Closing the streams finishes the gzip trailer. That has to happen before toByteArray,
		// otherwise the saved data would be incomplete and loadInfos would fail on it.
		data.close();
		gzip.close();
		byte[] payload = outputStream.toByteArray();
		outputStream.close();

		Files.write(Path.of(file.getAbsolutePath()), payload);
	}

	private void loadInfos() throws IOException {
		File file = new File("launcher.info");
		if (file.exists()) {
			ByteArrayInputStream inputStream = new ByteArrayInputStream(
					Files.readAllBytes(Path.of(file.getAbsolutePath())));
			GZIPInputStream gzip = new GZIPInputStream(inputStream);
			DataInputStream data = new DataInputStream(gzip);
			// The reads must match the write order in saveInfos. A truncated file throws before
			// all four fields are set.
			usedefaultjre = data.readBoolean();
			snapshotActive = data.readBoolean();
			jrelocation = data.readUTF();
			resourcepack = data.readUTF();
			data.close();
			gzip.close();
			inputStream.close();
		}
	}

}
