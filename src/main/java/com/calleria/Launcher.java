package com.calleria;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Starts the launcher: the main window, the login form, the version list, then Window.update
 * about every 100 ms.
 */
public class Launcher {

	public static Window window;

	// The file host and the account service, each set by a system property
	public static String filesHost = System.getProperty("launcher.files", "https://launcher-files.example");
	public static String loginHost = System.getProperty("launcher.login", "https://login-service.example");

	public static Window getWindow() {
		return window;
	}

	public static void main(String[] args) {
		window = new Window();
		window.setVisible(true);
		new LoginForm().setVisible(true);
		window.start();
		// A Swing Timer fires on the event thread, so update runs there every 100 ms after start
		// returns.
		new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window.update();
			}
		}).start();
	}
}
