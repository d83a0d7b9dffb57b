/*
 * Runs one login-then-send flow through the SDK's static API. onCreate starts the SDK, sets the
 * credentials and logs in. Only the login's success callback builds the chat view and sends the
 * text, so the view exists before the message goes out. Every outcome is appended to log, which
 * ExampleMain reads along with chatView.
 */
package example;

import am.imsdk.session.IMFacade;

import android.app.Activity;
import android.os.Bundle;

import imsdk.data.IMMyself;
import imsdk.views.IMChatView;

import java.util.ArrayList;
import java.util.List;

/**
 * An app using the SDK: it starts the SDK with its app key, logs in (the server registers the ID
 * on its first login), sends a text to itself and shows that conversation in an IMChatView.
 */
public class ExampleActivity extends Activity {
	static final String ME = "example-user";
	final List<String> log = new ArrayList<>();
	IMChatView chatView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IMFacade.init(this, "exampleApp", null);
		IMMyself.setCustomUserID(ME);
		IMMyself.setPassword("example-password");
		IMFacade.login(false, 10, new IMMyself.OnActionListener() {
			public void onSuccess() {
				log.add("login: success");
				chatView = new IMChatView(ExampleActivity.this, ME);
				setContentView(chatView);
				// The recipient is ME, the logged-in ID itself, so the message lands in the
				// conversation that chatView shows.
				IMMyself.sendText("Hello from the example", ME, 10, new IMMyself.OnActionListener() {
					public void onSuccess() {
						log.add("send: success");
					}

					public void onFailure(String error) {
						log.add("send: failure, " + error);
					}
				});
			}

			public void onFailure(String error) {
				log.add("login: failure, " + error);
			}
		});
	}
}
