package android.support.v4.a.c;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * Notification builder over Notification.Builder. From level 26 the notification is posted on a
 * low importance "status" channel, created here on first use.
 */
public class d
{
    private static final String CHANNEL = "status";
    
    private final Notification.Builder a;
    
    public d(final Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Status", NotificationManager.IMPORTANCE_LOW));
            this.a = new Notification.Builder(context, CHANNEL);
        }
        else {
            this.a = new Notification.Builder(context);
        }
    }
    
    public Notification a() {
        return (Build.VERSION.SDK_INT >= 16) ? this.a.build() : this.a.getNotification();
    }
    
    public d a(final int icon) {
        this.a.setSmallIcon(icon);
        return this;
    }
    
    public d a(final Bitmap icon) {
        this.a.setLargeIcon(icon);
        return this;
    }
    
    public d a(final CharSequence title) {
        this.a.setContentTitle(title);
        return this;
    }
    
    /**
     * An ongoing notification cannot be swiped away; the app cancels it itself.
     */
    public d a(final boolean ongoing) {
        this.a.setOngoing(ongoing);
        return this;
    }
    
    public d a(final PendingIntent intent) {
        this.a.setContentIntent(intent);
        return this;
    }
    
    public d b(final CharSequence text) {
        this.a.setContentText(text);
        return this;
    }
    
    public d c(final CharSequence ticker) {
        this.a.setTicker(ticker);
        return this;
    }
}
