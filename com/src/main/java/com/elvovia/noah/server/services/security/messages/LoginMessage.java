package com.elvovia.noah.server.services.security.messages;

import com.elvovia.noah.Noah;
import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.server.messages.NoahMessage;
import com.elvovia.noah.server.services.security.AbstractNoahLoginContext;
import com.elvovia.noah.server.services.security.UserProfile;

import java.util.Arrays;

public final class LoginMessage extends NoahMessage {
	private static final long serialVersionUID = -687994828188098532L;
	private String userName;
	private char[] userPassword;

	/**
	 * Constructs the login message for the given user
	 * 
	 * @param userName
	 * @param userPassword
	 */
	public LoginMessage(String userName, char[] userPassword) {
		this.userName = userName;
		this.userPassword = userPassword;
	}

	/**
	 * Logs in the user and returns the user profile.
	 * 
	 * @param node
	 *            node
	 * @return user profile
	 * @throws Exception
	 */
	public UserProfile login(ApplicationNode node) throws Exception {
		AbstractNoahLoginContext lc = Noah.createLoginContext(node, userName, userPassword);

		lc.login();

		// Runs only after login succeeds. The array is the caller's own, so the caller's copy is
		// blanked too, and this message can log in only once.
		Arrays.fill(userPassword, ' ');
		userPassword = null;

		return lc.getUser();
	}

	@Override
	public String toString() {
		// Shows only the user name and leaves the password out.
		return "msg.login(" + userName + ")";
	}
}
