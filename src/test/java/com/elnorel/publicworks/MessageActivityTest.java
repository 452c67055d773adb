package com.elnorel.publicworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.services.MyGcmListenerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A push message: its notification and toast, and the MessageActivity its notification opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageActivityTest {

	private HttpServer icons;
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.MAGENTA);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		icon.compress(Bitmap.CompressFormat.PNG, 100, png);
		icons = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		icons.createContext("/icon.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		icons.start();
	}

	@After
	public void tearDown() {
		icons.stop(0);
	}

	/** The message arrives; returns the activity that its notification opens. */
	private MessageActivity receive(int instruction, String icon) throws Exception {
		Bundle data = new Bundle();
		data.putString("json", "{\"id\": 7, \"from\": \"Dirección\", \"text\": \"Revise el avance de la obra\", \"instruction\": "
				+ instruction + ", \"url\": \"http://localhost/obras\", \"iconUrl\": \"http://127.0.0.1:"
				+ icons.getAddress().getPort() + icon + " \"}");
		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("gcm", data);
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		for (long end = System.currentTimeMillis() + 5000; manager.getActiveNotifications().length == 0
				&& System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		Notification notification = shadowOf(manager).getNotification(7);
		View shown = notification.contentView.apply(context, new FrameLayout(context));
		assertEquals("Dirección", ((TextView) shown.findViewById(androidx.loader.R.id.title)).getText().toString());
		assertEquals("Revise el avance de la obra", ((TextView) shown.findViewById(androidx.loader.R.id.text)).getText().toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		assertEquals("Dirección", ((TextView) message.findViewById(R.id.from)).getText().toString());
		assertEquals("Revise el avance de la obra", ((TextView) message.findViewById(R.id.message)).getText().toString());
		return message;
	}

	@Test
	public void webReferenceShowsIconAndOpensItsUrl() throws Exception {
		MessageActivity message = receive(4, "/icon.png");
		assertEquals(context.getString(R.string.received_new_web_reference), ShadowToast.getTextOfLatestToast());
		Bitmap shown = ((BitmapDrawable) ((ImageView) message.findViewById(R.id.image)).getDrawable()).getBitmap();
		assertEquals(Color.MAGENTA, shown.getPixel(8, 8));
		assertEquals(context.getString(R.string.visit_web), ((TextView) message.findViewById(R.id.secondaryButtonText)).getText().toString());

		message.findViewById(R.id.btnVisitWeb).performClick();
		Intent web = shadowOf(message).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://localhost/obras"), web.getData());
		assertTrue(message.isFinishing());
	}

	@Test
	public void plainMessageWithoutIconHasOnlyClose() throws Exception {
		MessageActivity message = receive(1, "/missing.png");
		assertEquals("Nuevo mensaje de Dirección", ShadowToast.getTextOfLatestToast());
		assertTrue(((ImageView) message.findViewById(R.id.image)).getDrawable() != null);
		assertEquals(View.GONE, message.findViewById(R.id.btnVisitWeb).getVisibility());
		message.findViewById(R.id.btnClose).performClick();
		assertTrue(message.isFinishing());
	}
}
