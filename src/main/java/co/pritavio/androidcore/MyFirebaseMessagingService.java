/*
 * Receives Firebase Cloud Messaging events for a logged-in user. A refreshed push token is saved
 * in preferences and, when an API session exists, sent to the user service. A data-only message is
 * parsed into a Message, stored, reported to analytics and announced by a local broadcast. If push
 * is enabled, it is then shown as a single inbox-style notification that lists the unread
 * messages. Every callback reads the preference helper fetched in onCreate, so that must run
 * first.
 */
package co.pritavio.androidcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.user.SendPushTokenRequest;
import co.pritavio.androidcore.view.HomeActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = MyFirebaseMessagingService.class.getCanonicalName();
    /**
     * Prefix of every channel id this service makes. createNotificationChannel deletes any
     * existing channel with this prefix that does not match the current settings.
     */
    public static final String CAMPAIGN_MESSAGE_CHANNEL_ID = "campaign_messages";
    public static final String CAMPAIGN_MESSAGE_CHANNEL_NAME = "Messages";
    /**
     * One fixed id, so each new notification replaces the previous one instead of stacking; the
     * inbox style lists earlier unread messages instead.
     */
    public static final int CAMPAIGN_MESSAGE_NOTIFICATION_ID = 1;
    public static final String EXTRA_REMOVED = "MyFirebaseMessagingService.MessageRemoved";
    /**
     * Sent with no extras through LocalBroadcastManager after a message is stored, so it reaches
     * only receivers inside this app.
     */
    public static final String ACTION_MESSAGES_UPDATED = HomeActivity.class.getCanonicalName() + ".ACTION_MESSAGES_UPDATED";
    private static final String CAMPAIGN_MESSAGE_GROUP_KEY = "campaign_message_key";
    private PreferenceHelper mPrefs;

    public void onCreate()
    {
        super.onCreate();

        mPrefs = PreferenceHelper.getInstance( this );
    }

    public void onNewToken( String token )
    {
        super.onNewToken( token );
        Log.d( TAG, "New FCM token: " + token );
        // Saved before the session check, so the token is kept even when it cannot be sent now.
        mPrefs.setFirebasePushToken( token );

        if ( mPrefs.getApiToken() != null )
        {
            // Exceptions thrown while building or enqueueing the request are caught below;
            // failures of the request itself arrive in onFail instead.
            try
            {
                // we have a session, so send the new token up right away
                SendPushTokenRequest request = new SendPushTokenRequest();
                request.tenant_id = mPrefs.getTenantId();
                request.user_id = mPrefs.getUser().id;
                request.token = token;
                Call<ResponseBody> call = Utils.getUserService( this ).registerGcmToken(
                mPrefs.getApiToken().getTokenForAuthorization(),
                request );

                call.enqueue( new AuthCallback( this )
                {
                    @Override
                    public void onSuccess( Call<ResponseBody> call, Response<ResponseBody> response )
                    {
                        Log.e( TAG , response.message() );
                    }

                    @Override
                    public void onFail( Call<ResponseBody> call, ErrorBody errorBody, Throwable t )
                    {
                        Log.e( TAG ,"unable to send FCM token: " + t.getMessage() );
                    }
                } );
            }
            catch ( Exception e )
            {
                // The token stays stored and goes up with the next login.
                Log.e( TAG, "unable to send FCM token: " + e.getMessage() );
            }
        }
    }


    public void onMessageReceived( RemoteMessage remoteMessage )
    {
        Log.d( TAG , "From: " + remoteMessage.getFrom() );

        // Without a stored user, every message is dropped. makeNotification also reads the user's
        // username, so it relies on this check.
        if ( mPrefs.getUser() == null ) return;

        // Check if message contains a notification payload.
        if ( remoteMessage.getNotification() != null )
        {
            // Only logged: a message carrying a notification part is never stored or shown here,
            // even if it also has data.
            Log.d( TAG , "FCM notification-type message Body: " + remoteMessage.getNotification().getBody() );
        }
        else
        // Check if message contains a data payload.
        if ( remoteMessage.getData().size() > 0 )
        {
            Log.d( TAG , "FCM data-type message payload: " + remoteMessage.getData() );
            // A null result means the payload had no usable id, and nothing is stored or
            // broadcast.
            Message message = parseMessageData( remoteMessage );
            if ( message == null )
                return;

            // Stored before the notification is built, because makeNotification reads the unread
            // list from preferences and sizes the notification by it.
            mPrefs.addMessage( message ); // add message to the convo list
            mPrefs.setAreNewMessages( true ); // mark that we now have a new message

            AnalyticsHelper.getInstance( this ).sendPushReceivedEvent( message );

            // notify messages have changed
            LocalBroadcastManager.getInstance( this ).sendBroadcast( new Intent( ACTION_MESSAGES_UPDATED ) );

            // only notify if device push is enabled in prefs
            if ( mPrefs.isPushEnabled() )
            {
                // Run before every notify so that settings changed since the last message take
                // effect. makeNotification posts to the same getChannelId value.
                createNotificationChannel();
                Notification notification = makeNotification( message );
                NotificationManagerCompat.from( this )
                    .notify( CAMPAIGN_MESSAGE_NOTIFICATION_ID, notification );
            }
        }
    }

    // Creating the notification channel is only required for android O and above
    private void createNotificationChannel()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) return;

        NotificationManager manager = ( NotificationManager ) getSystemService( Context.NOTIFICATION_SERVICE );

        // From API 26 the channel, not the notification, carries the sound and vibration, and a
        // channel keeps them once made: each choice in the settings gets its own channel, and the
        // channels of earlier choices are deleted.
        String channelId = getChannelId();
        // For example, with vibrate on and ringtone uri R the id is "campaign_messages_true_R".
        // Turning vibrate off makes the next id "campaign_messages_false_R", and this loop then
        // deletes the "_true_R" channel.
        for ( NotificationChannel old : manager.getNotificationChannels() )
        {
            if ( old.getId().startsWith( CAMPAIGN_MESSAGE_CHANNEL_ID ) && !old.getId().equals( channelId ) )
                manager.deleteNotificationChannel( old.getId() );
        }

        NotificationChannel channel = new NotificationChannel(
            channelId, // channel id (follows the settings)
            CAMPAIGN_MESSAGE_CHANNEL_NAME, // channel name (shown to the user)
            NotificationManager.IMPORTANCE_DEFAULT ); // importance

        channel.setLightColor( ColorHelper.getPrimaryColor( this ) );
        channel.enableVibration( mPrefs.isVibrateEnabled() );
        // These settings only apply when the id is new; for an existing id the system keeps the
        // channel's earlier sound and vibration.
        channel.setSound( mPrefs.getRingtoneUri(), Notification.AUDIO_ATTRIBUTES_DEFAULT );

        manager.createNotificationChannel( channel );
    }

    /**
     * The channel of the current vibrate and ringtone settings.
     */
    private String getChannelId()
    {
        // A null ringtone uri is concatenated as the text "null", giving for instance
        // "campaign_messages_false_null".
        return CAMPAIGN_MESSAGE_CHANNEL_ID + "_" + mPrefs.isVibrateEnabled() + "_" + mPrefs.getRingtoneUri();
    }

    private Message parseMessageData( RemoteMessage remoteMessage )
    {
        /*
            example payload:

            {
                id=asdkmdNAKL,
                campaign_id=SAMPLE_CAMPAIGN_ID,
                message_id=SAMPLE_MESSAGE_ID,
                title=Sample Message Title,
                body=Sample message contents,
                deep_link=test-app://message-deep-link,
                web_link=www.example.com,
                partner_logo_url=https://cdn.example/logo.png,
                partner_name=pushtest
            }
         */

        Message message = new Message();
        // A missing key leaves its field null; only id, title and body are checked afterwards.
        Map<String, String> data = remoteMessage.getData();
        message.id = data.get( "id" );
        message.campaign_id = data.get( "campaign_id" );
        message.message_id = data.get( "message_id" );
        message.title = data.get( "title" );
        message.message = data.get( "body" );
        message.deep_link = data.get( "deep_link" );
        message.web_link = data.get( "web_link" );
        message.partner_logo_url = data.get( "partner_logo_url" );
        message.partner_name = data.get( "partner_name" );
        // The default when the payload has no date or an unparsable one; a ParseException is only
        // logged.
        Date date = Calendar.getInstance().getTime();
        // The Z is quoted, so it is matched as a literal letter. The zone comes only from
        // setTimeZone below.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );
        // The Z means UTC, whatever the device's zone.
        sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

        // without a date in the payload, keep the current time
        String dateString = data.get( "date" );
        if ( dateString != null )
        {
            try
            {
                date = sdf.parse( dateString );
            }
            catch ( ParseException e )
            {
                Log.e( TAG, "unable to parse date:" + dateString );
            }
        }

        // Stored as epoch milliseconds.
        message.date = date.getTime();

        // The id is the only required field; a missing or empty id drops the whole message after
        // the other fields were read.
        if ( TextUtils.isEmpty( message.id ) )
            return null;

        // Empty defaults keep "null" out of the notification; a missing body shows as "..." rather
        // than "null...".
        if ( message.title == null )
            message.title = "";

        if ( message.message == null )
            message.message = "";

        return message;
    }

    private PendingIntent buildNotificationIntent( Message message )
    {
        Intent intent = HomeActivity.newIntent( this, message );
        // Request code 0 is fixed. If an earlier PendingIntent matches this intent,
        // FLAG_UPDATE_CURRENT replaces its extras with this message's, so a tap opens the newest
        // message.
        return PendingIntent.getActivity( this, 0,
        intent, PendingIntent.FLAG_UPDATE_CURRENT );
    }

    private Notification makeNotification( Message newMessage )
    {
        List<Message> messages = mPrefs.getUnreadMessages();

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.setSummaryText( mPrefs.getUser().username );
        for ( int i = 0; i < messages.size() && i < 5; i++ )
        {
            style.addLine( messages.get( i ).message );
        }

        if ( messages.size() > 5 )
        {
            int remaining = messages.size() - 5;
            style.addLine( getResources().getQuantityString(
                R.plurals.more_messages,
                remaining,
                remaining ) );
        }

        // Built on the same channel id that createNotificationChannel just made. On API 26 and
        // above the channel's sound and vibration take precedence over setSound and setVibrate
        // here.
        NotificationCompat.Builder builder = new NotificationCompat.Builder( this,
            getChannelId() )
            .setContentIntent( buildNotificationIntent( newMessage ) )
                .setWhen( System.currentTimeMillis() )
                .setAutoCancel( true )
                .setSound( mPrefs.getRingtoneUri() )
                .setSmallIcon( R.drawable.ic_notification )
                .setGroup( CAMPAIGN_MESSAGE_GROUP_KEY )
                .setGroupSummary( true )
                .setContentText( newMessage.message + "..." )
                .setStyle( style )
                .setColor( ColorHelper.getPrimaryColor( this ) );


        // Exactly one unread message uses that message's own title. Any other count, including 0
        // if the new message is not among the unread, uses the plural count as the title.
        if ( messages.size() == 1 )
        {
            style.setBigContentTitle( newMessage.title );
            builder.setContentTitle( newMessage.title );
        }
        else
        {
            style.setBigContentTitle( getString( R.string.notification_messages ) );

            builder.setContentTitle( getResources().getQuantityString(
                R.plurals.new_messages,
                messages.size(),
                messages.size() ) );
        }

        // Used on versions below API 26; from API 26 on, vibration comes from the channel.
        if ( mPrefs.isVibrateEnabled() )
            builder.setVibrate( new long[]{0, 1000} ); // no delay, then vibrate for a second

        return builder.build();
    }
}
