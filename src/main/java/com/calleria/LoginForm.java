/*
 * Shows a small Swing login window whose button sends the typed username and password to
 * Launcher.loginHost and reads a JSON reply. When the reply's "status" is true, the window hides
 * and the returned token and username are stored on the main window's detailLogin; otherwise an
 * error dialog appears. After each attempt the main window's saveInfos is called.
 */
package com.calleria;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URLEncoder;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginForm extends JFrame {
	/**
	 * Assigned in the constructor, so it refers to the most recently built form.
	 */
	public static LoginForm instance = null;

	public JTextField username, password;
	
	public LoginForm() {
		instance = this;
		
		setTitle("Login to your BugotIn Account");
		setBounds(100, 100, 300, 200);
		setVisible(false);

		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		username = new JTextField(20);
		// Caps the height at 25 so the vertical BoxLayout stretches the field only in width.
		username.setMaximumSize(new Dimension(username.getMaximumSize().width, 25));
		password = new JPasswordField(20);
		password.setMaximumSize(new Dimension(password.getMaximumSize().width, 25));
		JButton login = new JButton("Login");
		login.setMaximumSize(new Dimension(100,25));
		
		contentPane.add(new JLabel("Username"));
		contentPane.add(username);
		contentPane.add(new JLabel("Password"));
		contentPane.add(password);
		contentPane.add(login);
		
		this.add(contentPane);
		
		login.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				LoginForm.this.LoginAccount();
			}
		});
	}
	
	public void update() {
	}
	
	// Wraps a string in an object whose toString() returns it
	private Object makeObj(final String item) {
		
		  return new Object( ) { public String toString( ) { return item; } };
		  
		}
	
		private void LoginAccount() {
			try {
				// Both values are URL-encoded as UTF-8 so spaces or characters like & cannot break
				// the query string.
				JSONObject jsonfile = Window.readJsonFromUrl(Launcher.loginHost + "/api/login.php?us="+URLEncoder.encode(username.getText(), "UTF-8")+"&psw="+URLEncoder.encode(password.getText(), "UTF-8"));
				// getBoolean throws JSONException when "status" is missing or not a boolean, which
				// the catch below turns into an error dialog.
				if(jsonfile.getBoolean("status")) {
					this.setVisible(false);
					Launcher.getWindow().detailLogin.token = jsonfile.getString("token");
					Launcher.getWindow().detailLogin.username = jsonfile.getString("username");
				} else {
					JOptionPane.showMessageDialog(null, "Wrong username or password", "Login Error", JOptionPane.ERROR_MESSAGE);
				}
			} catch (JSONException | IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, e.getMessage(), "Login Error", JOptionPane.ERROR_MESSAGE);
			}
			// Sits outside the first try, so it runs after success, a rejected login and a caught
			// error alike; its own IOException is only printed.
			try {
				Launcher.getWindow().saveInfos();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
}
