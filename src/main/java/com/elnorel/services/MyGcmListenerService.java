/*
 * Receives a GCM push, fills a Message from the push's "json" extra, downloads the message's icon
 * in the background, and then posts a custom notification that opens MessageActivity and shows a
 * toast. Control passes from onMessageReceived to sendNotification, then to the downloader's
 * callback, and finally to send. The notification is therefore built only after the download
 * listener fires with the bitmap.
 */
package com.elnorel.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmListenerService;
import com.elnorel.ObrasPublicas.R;
import com.elnorel.publicworks.MessageActivity;
import com.elnorel.utils.ImageDownloader;
import com.elnorel.utils.Notification;
import com.elnorel.utils.Preferences;
import com.elnorel.utils.Tools;

import org.json.JSONException;

/**
 * This class is an intermediary between Google Cloud Mssaging Services (GCM) and GCM message notifications
 * it builds the notification and the receive's feedback
 *
 */
public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Message message = new Message( 0 );
        try {
            // If parsing throws, the stack trace is printed and the partly filled message is still
            // handed on to sendNotification.
            message.setJSON( data.getString( "json" ) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendNotification(message);
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     */
    private void sendNotification(final Message message) {
        ImageDownloader mDownloader = new ImageDownloader(message.getIconUrl().trim(), this, new ImageDownloader.ImageLoaderListener() {
            @Override
            public void onImageDownloaded(Bitmap bmp) {
                send(message, bmp);
            }
        });
        mDownloader.execute();
    }

    /**
     * sends the notification to the user
     */
    private void send(Message message, Bitmap bmp) {
        Tools tools = new Tools( this );
        Preferences preferences = new Preferences( this );
        int messageId = message.getId();

        // The message id serves as the notification id and, in getPendingIntent, as the request
        // code. The two false arguments select the plain layout without a progress bar and keep
        // sound, lights and vibration on.
        Notification notification = new Notification( this, tools, preferences, getPendingIntent( tools, message, bmp ), message.getFrom(), message.getText(), bmp, false, messageId, false );
        notification.send();
        sendToast( tools, message );
    }

    private PendingIntent getPendingIntent(Tools tools, Message message, Bitmap bmp) {
        // The request code keeps pending intents for different message ids apart, since differing
        // extras alone do not make PendingIntents distinct. FLAG_ONE_SHOT lets each one be fired
        // only once.
        int request = message.getId();

        Intent intent = new Intent( this, MessageActivity.class );

        Bundle b = new Bundle();
        b.putSerializable( "message", message );
        // The bitmap travels as the string that Tools.getBitmapString returns for this id and
        // bitmap, not as a Bitmap extra.
        b.putString( "image", tools.getBitmapString( request, bmp ) );

        intent.putExtras( b );
        intent.addFlags( Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

        return PendingIntent.getActivity( this, request, intent, PendingIntent.FLAG_ONE_SHOT );
    }

    private void sendToast(Tools tools, Message message) {
        String text;
        // Instructions 1 to 4 pick a resource text. For 1, every literal "from" in that text is
        // replaced by the sender, so "New message from" with sender "Admin" becomes "New message
        // Admin". Any other value falls back to the fixed default text.
        switch (message.getInstruction()) {
            case 1:
                text = getResources().getString( R.string.received_new_message ).replace( "from", message.getFrom() );
                break;
            case 2:
                text = getResources().getString( R.string.received_new_news );
                break;
            case 3:
                text = getResources().getString( R.string.received_new_public_works );
                break;
            case 4:
                text = getResources().getString( R.string.received_new_web_reference );
                break;
            default:
                text = "Hi??";
        }
        tools.toastJabi( this, text, Toast.LENGTH_LONG, Gravity.BOTTOM, 3 );
    }
}
