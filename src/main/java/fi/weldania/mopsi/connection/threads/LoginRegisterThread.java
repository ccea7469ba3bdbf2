package fi.weldania.mopsi.connection.threads;

import fi.weldania.mopsi.connection.MopsiInternetUtility;
import fi.weldania.mopsi.controllers.Controller;
import fi.weldania.mopsi.data.UserInfo;
import fi.weldania.mopsi.resources.Constants;
import fi.weldania.mopsi.settings.SettingsStore;
import fi.weldania.mopsi.ui.MopsiForm;
import fi.weldania.mopsi.ui.ScreenFactory;
import fi.weldania.mopsi.util.Debugger;

public class LoginRegisterThread extends AbstractMopsiThread
{
	protected String username;
	protected String password;
	protected boolean isLogin = true;
	protected boolean isRemember = false;

	public LoginRegisterThread(boolean islogin, String username, String password, boolean remember)
	{
		this.username = username;
		this.password = password;
		this.isLogin = islogin;
		this.isRemember = remember;
		setPriority(HIGHER_PRIORITY);
		setRunningTimes(3);
	}

	@Override
	public boolean execute()
	{
		boolean value = true;

		ScreenFactory screenFactory = ScreenFactory.getInstance();
		SettingsStore settings = SettingsStore.getInstance();

		long userID = 0;
		// Whether this login was sent from the wait screen: the login's own follow-up tasks, or any
		// other task, may end and leave that screen before the answer is handled below.
		boolean waiting = screenFactory.isWaiting();
		if (isLogin)
		{
			// One server call serves both cases; only the action string differs.
			userID = MopsiInternetUtility.loginRegisterUser(username, password, "user_login");
		}
		else
		{
			userID = MopsiInternetUtility.loginRegisterUser(username, password, "user_register");
		}

		// Credentials are stored before the result is checked, so they stay saved even after a
		// failed attempt; only invalid credentials clear the password.
		settings.getSettingsUser().setUsername(username);
		settings.getSettingsUser().setPassword(password);
		settings.getSettingsUser().setRememberUser(isRemember);
		
		// The result is handled only for a login sent from the wait screen or with remember on;
		// otherwise the method returns true whatever the userID.
		if(waiting||settings.getSettingsUser().isRememberUser())
		{
			// A positive userID means success, -2 means no connection, and any other value is
			// treated as a rejected username or password.
			if (userID > 0)
			{
				Debugger.log("In Login Register Thread:userID=" + userID);
				MopsiForm.setTickerString("Logged in: " + username);
				UserInfo userInfo=Controller.getInstance().getDataController().getUserInfo();
				userInfo.setUsername(username);
				userInfo.getUserPositionInfo().setCurrent(true);
				userInfo.getUserPositionInfo().setLoginTime(System.currentTimeMillis());
				userInfo.getUserImage(128, 128);
				
				// The screen is switched back only when a wait screen is actually showing.
				if(screenFactory.isWaiting())
					screenFactory.switchToPreviousDisplayable();
			}
			else if (userID == Constants.CONNECTION_FAIL)
			{
				if (isLogin)
				{
					setTitleString("Connection error");
					setErrorString("Could not login. Connection not available.");
				}
				else
				{
					setTitleString("Connection error");
					setErrorString("Could not Register. Connection not available.");
				}
				value = false;
			}
			else // invalid username and password
			{
				if (isLogin)
				{
					setTitleString("Login Error");
					setErrorString("Invalid username or password.");
				}
				else
				{
					setTitleString("Register Error");
					setErrorString("The username is not valid or has already been registered.");
				}

				settings.getSettingsUser().setPassword("");
				value = false;
			}
		}
		return value;
	}
}
