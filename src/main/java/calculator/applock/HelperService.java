/*
 * Starts as a foreground service with a notification under MyAppLockService.NOTIFICATION_ID, then
 * removes that notification with stopForeground(true) and stops itself, all within one
 * onStartCommand call. The static start method is the entry point.
 */
package calculator.applock;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import hider.calculator.photovault.CalculatorActivity;
import hider.calculator.photovault.R;

public class HelperService extends Service {
    public static void start(Context context) {
        context.startService(new Intent(context, HelperService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // start App when click on notification bar
        Intent notificationIntent = new Intent(this, CalculatorActivity.class);
        // Request code 0 and no flags; tapping the notification opens CalculatorActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        String contentTitle = getString(R.string.app_name);
        String contentBody = getString(R.string.app_name);
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(this);

        notifyBuilder.setSmallIcon(R.drawable.ic_transparent);
        notifyBuilder.setContentTitle(contentTitle);
        notifyBuilder.setContentText(contentBody);
        notifyBuilder.setWhen(System.currentTimeMillis());
        notifyBuilder.setContentIntent(pendingIntent);
        notifyBuilder.setAutoCancel(true);
        Notification notification = notifyBuilder.build();
        // Uses the same notification ID as MyAppLockService.
        startForeground(MyAppLockService.NOTIFICATION_ID, notification);
        stopForeground(true);
        stopSelf();
        // START_NOT_STICKY means the system does not recreate the service after killing it, which
        // fits a service that has already stopped itself.
        return START_NOT_STICKY;
    }


}
