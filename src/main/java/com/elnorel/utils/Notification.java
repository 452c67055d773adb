/*
 * Wraps the older android.app.Notification API to post a custom RemoteViews notification, using
 * either a plain message layout or a progress layout with a close button. Callers construct an
 * instance, call send, and may then call publishProgress and close. The manager and context are
 * static, so the values from the most recently constructed instance are shared by all instances.
 * The static downloading flag is set by send and cleared by close for
 * ID_NOTIFICATION_PUBLIC_WORKS, and it gates the progress repaints.
 */
package com.elnorel.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.publicworks.CloseNotificationActivity;
import com.elnorel.publicworks.PublicWorksActivity;

import java.util.Random;

public class Notification {
    /**
     * Fixed notification ids. Id 1 also drives the downloading flag and the PublicWorksActivity
     * refresh.
     */
    public static final int ID_NOTIFICATION_NEWS = 0;
    public static final int ID_NOTIFICATION_PUBLIC_WORKS = 1;

    private android.app.Notification mNotification;
    /**
     * Because these two fields are static, each new instance overwrites the manager and context
     * used by every other instance and by updateFragments.
     */
    private static NotificationManager mNotificationManager;
    private static Context mContext;
    private String mTitle;
    private String mMessage;
    private Bitmap 	mIco;
    private boolean hasProgress;
    private int mIdNotification;
    private boolean isSilent;
    /**
     * True between send and close of the public-works notification; publishProgress re-posts only
     * while it holds.
     */
    public static boolean downloading;
    private PendingIntent pIntent;

    public Notification(Context context, Tools tools, Preferences preferences,
                        PendingIntent pIntent, String title, String message, Bitmap ico,
                        boolean hasProgress, int idNotification, boolean isSilent ) {

        mContext 			= context;
        mTitle 			= title;
        mMessage 			= message;
        mIco 				= ico;
        this.hasProgress 	= hasProgress;
        mIdNotification 	= idNotification;
        this.isSilent 		= isSilent;
        this.pIntent 		= pIntent;

        int icon = R.drawable.ic_launcher;
        long when = System.currentTimeMillis();

        // Built with the launcher icon, the title as ticker text and the current time; send fills
        // in the content view later.
        mNotification = new android.app.Notification( icon, title, when );
        mNotificationManager = (NotificationManager) mContext.getSystemService( Context.NOTIFICATION_SERVICE );
    }

    @SuppressWarnings("deprecation")
    public void send() {

        int layout = R.layout.custom_notification;
        if( hasProgress )
            layout = R.layout.custom_notification_progress;

        RemoteViews contentView = new RemoteViews( mContext.getPackageName(), layout );

        // A null icon falls back to a drawable head rather than leaving the image view empty.
        if( mIco != null )
            contentView.setImageViewBitmap( R.id.image, mIco );
        else {
            int resourceHead = R.drawable.jabi_head_siop_waz;

            // Picks one of the two heads at random
            Random rand = new Random();
            int n = rand.nextInt( 2 );
            if( n == 1 )
                resourceHead = R.drawable.jade_head_siop_waz;

            contentView.setImageViewResource( R.id.image, resourceHead );

        }

        contentView.setTextViewText( R.id.title, mTitle );
        if( hasProgress ) {

            // Progress layouts start at "0 %" and get a close button whose activity receives the
            // notification id under "mIdNotification". Using that id as the request code keeps
            // close intents for different notifications apart.
            contentView.setTextViewText( R.id.progress, "0 %" );
            // Prepares the close Intent
            Intent resultIntent = new Intent( mContext, CloseNotificationActivity.class );
            Bundle extras = new Bundle();
            extras.putInt( "mIdNotification", mIdNotification );
            resultIntent.putExtras( extras );
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent resultPendingIntent = PendingIntent.getActivity( mContext, mIdNotification, resultIntent, 0);
            contentView.setOnClickPendingIntent( R.id.closeNotification, resultPendingIntent);
        }
        else
            contentView.setTextViewText( R.id.text, mMessage );

        // The bar is reset to 0 of 100 in both layouts.
        contentView.setProgressBar( R.id.progressBar, 100, 0, false );

        if( pIntent != null )
            mNotification.contentIntent = pIntent;

        // Add the View to the notification
        mNotification.contentView 	= contentView;
        // Progress notifications cannot be swiped away and stay until close cancels them; plain
        // ones disappear when tapped.
        if( hasProgress )
            mNotification.flags 	|= android.app.Notification.FLAG_NO_CLEAR;
        else
            mNotification.flags 	|= android.app.Notification.FLAG_AUTO_CANCEL;


        // Silent mode clears every default; otherwise lights, vibration and sound are OR-ed into
        // whatever defaults are already set.
        if( isSilent )
            mNotification.defaults = 0;
        else{
            mNotification.defaults 	|= android.app.Notification.DEFAULT_LIGHTS;
            mNotification.defaults 	|= android.app.Notification.DEFAULT_VIBRATE;
            mNotification.defaults 	|= android.app.Notification.DEFAULT_SOUND;
        }

        mNotificationManager.notify( mIdNotification, mNotification );
        if( mIdNotification == Notification.ID_NOTIFICATION_PUBLIC_WORKS ) {
            downloading = true;
            updateFragments();
        }
    }

    public void publishProgress(int idNotification, int percentage) {
        if( mNotificationManager != null && hasProgress ) {
            // contentView is assigned only in send, so this call needs send to have run first. The
            // percentage is shown against a maximum of 100, so 42 gives a bar at 42 and the label
            // "42 %".
            mNotification.contentView.setProgressBar( R.id.progressBar, 100, percentage, false );
            mNotification.contentView.setTextViewText( R.id.progress, percentage + " %" );

            // Only the public-works id is re-posted, and only while downloading is true, so an
            // update arriving after close does not bring the notification back. For other ids the
            // views change but are not re-notified.
            if( idNotification == Notification.ID_NOTIFICATION_PUBLIC_WORKS ) {
                if( downloading )
                    mNotificationManager.notify( idNotification, mNotification );
            }

        }
    }

    public void close( int idNotification ) {
        if( mNotificationManager != null ) {
            mNotificationManager.cancel( idNotification );
            // Whether to clear downloading depends on this instance's own id, not on the argument
            // that was cancelled.
            if( mIdNotification == Notification.ID_NOTIFICATION_PUBLIC_WORKS ) {
                downloading = false;
                updateFragments();
            }
        }
    }

    public static void updateFragments() {
        // Refreshes only when the activity's static adapter exists, passing the shared static
        // context and the activity's global user id.
        if( PublicWorksActivity.adapter != null )
            PublicWorksActivity.updateAdapterNotification( mContext, PublicWorksActivity.globalUserId );
    }
}
