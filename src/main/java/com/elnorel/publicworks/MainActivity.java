package com.elnorel.publicworks;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.pojos.User;
import com.elnorel.utils.Tools;
import com.elnorel.webservices.Login;

/**
 * The login screen: a username, a password and a button that starts Login with them.
 */
public class MainActivity extends Activity {

	private final String TAG = "MainActivity";

	/**
	 * True while a login runs. Login and the download tasks clear it when they end, so a second
	 * tap meanwhile starts nothing.
	 */
	public static boolean isLogin = false;

	private Tools tools;
	private EditText username;
	private EditText password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tools = new Tools(this);
		tools.Log("V", TAG, "onCreate", "Created");
		setContentView(R.layout.activity_main);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
	}

	/**
	 * Called when pressing the login button.
	 *
	 * @param v The login button.
	 */
	public void login(View v) {
		if (!isLogin) {
			isLogin = true;
			User user = new User(0L, 0L, username.getText().toString(), password.getText().toString(),
					"", "", "", 0L, 0L);
			new Login(this, tools, user).execute();
		}
	}
}
