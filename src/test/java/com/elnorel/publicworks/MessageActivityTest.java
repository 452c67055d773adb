/*
 * Feeds push messages to the GCM listener service and follows them to the screen. receive() writes
 * a magenta icon into the cache folder and hands the service a bundle whose "json" entry holds the
 * message. It then reads notification 7 and its rendered layout, and builds MessageActivity from
 * the notification's intent. The two tests vary the instruction and whether the icon file exists,
 * then check the toast, the image and the buttons.
 */
package com.elnorel.publicworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** A push message: its notification and toast, and the MessageActivity its notification opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The message arrives (its icon a file URL); returns the activity that its notification opens. */
	private MessageActivity receive(int instruction, String icon) throws Exception {
		// A solid 16 by 16 magenta bitmap, so any pixel of the loaded image can be compared.
		Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.MAGENTA);
		try (FileOutputStream png = new FileOutputStream(new File(context.getCacheDir(), "icon.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		Bundle data = new Bundle();
		// Only the icon name varies; a name not written above makes the icon URL point to a
		// missing file.
		data.putString("json", "{\"id\": 7, \"from\": \"Dirección\", \"text\": \"Revise el avance de la obra\", \"instruction\": "
				+ instruction + ", \"url\": \"http://localhost/obras\", \"iconUrl\": \""
				+ new File(context.getCacheDir(), icon).toURI() + " \"}");
		// The icon is fetched by an AsyncTask, which now runs inline during onMessageReceived.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the icon's download
		Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("gcm", data);
		// Runs what the service posted to the main thread, so the notification and toast exist
		// before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up by 7, the "id" in the message.
		Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7);
		// Applying the notification's remote layout yields the views holding the title and text.
		View shown = notification.contentView.apply(context, new FrameLayout(context));
		assertEquals("Dirección", ((TextView) shown.findViewById(R.id.title)).getText().toString());
		assertEquals("Revise el avance de la obra", ((TextView) shown.findViewById(R.id.text)).getText().toString());
		// The intent held by the notification's pending intent, the one a tap would start.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		MessageActivity message = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		assertEquals("Dirección", ((TextView) message.findViewById(R.id.from)).getText().toString());
		assertEquals("Revise el avance de la obra", ((TextView) message.findViewById(R.id.message)).getText().toString());
		Rect text = new Rect(), image = new Rect();
		message.findViewById(R.id.message).getGlobalVisibleRect(text);
		message.findViewById(R.id.image).getGlobalVisibleRect(image);
		// Both rects are in window coordinates, so this fails whenever the text overlaps the
		// image.
		assertFalse(text + " " + image, Rect.intersects(text, image)); // the text lies clear of the image
		return message;
	}

	@Test
	public void webReferenceShowsIconAndOpensItsUrl() throws Exception {
		// Instruction 4 with the icon file that receive() wrote.
		MessageActivity message = receive(4, "icon.png");
		assertEquals(context.getString(R.string.received_new_web_reference), ShadowToast.getTextOfLatestToast());
		Bitmap shown = ((BitmapDrawable) ((ImageView) message.findViewById(R.id.image)).getDrawable()).getBitmap();
		// A magenta centre shows the displayed bitmap is the icon written by receive().
		assertEquals(Color.MAGENTA, shown.getPixel(8, 8));
		assertEquals(context.getString(R.string.visit_web), ((TextView) message.findViewById(R.id.secondaryButtonText)).getText().toString());

		// Visiting the web starts an ACTION_VIEW for the message's url and finishes the screen.
		message.findViewById(R.id.btnVisitWeb).performClick();
		Intent web = shadowOf(message).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://localhost/obras"), web.getData());
		assertTrue(message.isFinishing());
	}

	@Test
	public void plainMessageWithoutIconHasOnlyClose() throws Exception {
		// Instruction 1 and a file that was never written, so the icon cannot be loaded.
		MessageActivity message = receive(1, "missing.png");
		assertEquals("Nuevo mensaje de Dirección", ShadowToast.getTextOfLatestToast());
		// A drawable is still set even though the icon could not be loaded.
		assertTrue(((ImageView) message.findViewById(R.id.image)).getDrawable() != null);
		assertEquals(View.GONE, message.findViewById(R.id.btnVisitWeb).getVisibility());

		// A tap enlarges the image into the middle of the card.
		message.findViewById(R.id.fullImage).performClick();
		// Lets the enlargement's timed steps run for one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View card = message.findViewById(R.id.main), frame = message.findViewById(R.id.fullImage);
		// Card and frame are compared by their left, top, right and bottom. The frame must be
		// wider than half the card, lie inside it, and share its centre within one pixel.
		Rect inCard = new Rect(card.getLeft(), card.getTop(), card.getRight(), card.getBottom());
		Rect enlarged = new Rect(frame.getLeft(), frame.getTop(), frame.getRight(), frame.getBottom());
		assertTrue(inCard + " " + enlarged, enlarged.width() > inCard.width() / 2 && inCard.contains(enlarged)
				&& Math.abs(inCard.centerX() - enlarged.centerX()) <= 1 && Math.abs(inCard.centerY() - enlarged.centerY()) <= 1);
		message.findViewById(R.id.btnClose).performClick();
		assertTrue(message.isFinishing());
	}
}
