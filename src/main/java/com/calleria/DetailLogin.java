package com.calleria;

/**
 * What the account service answered at the last successful login.
 */
public class DetailLogin {

	/**
	 * Stays null after a failed login, as the login test checks.
	 */
	public String token;
	public String username;
}
