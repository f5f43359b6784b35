package zennevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.IOException;

import org.apache.a.b.a_2;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotificationsService extends JobIntentService {
    private static int jobId=102;
    private int messageCount,notificationCount;
    private SharedPreferences prefs;
    static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, NotificationsService.class, jobId, intent);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        checkNotifications(intent);
    }


    private void checkNotifications(Intent intent) {
        String useragent;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultUa = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
        useragent = prefs.getString("userAgent",defaultUa);
        if(MainActivity.themeColor==null) {
        if (prefs.getBoolean("noti_enable", false)) {
            fetchBadgeCounts();
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                createNotificationChannels();
                if (!prefs.getBoolean("noti_msg_disable", false) && messageCount > 0) {
                    fetchMessageNotifications();
                }
            if (!prefs.getBoolean("noti_gnoti_disable", false) && notificationCount > 0) {
                fetchGeneralNotifications();
            }
        }
    }
}
    private void createNotificationChannels()
    {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            NotificationChannel notChannel =
                    new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH);
            notChannel.enableVibration(true);
            notChannel.enableLights(true);
            notChannel.setShowBadge(true);
            notChannel.setDescription("Messages");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notChannel);
             notChannel =
                    new NotificationChannel("notifications", "General Notifications", NotificationManager.IMPORTANCE_HIGH);
            notChannel.setDescription("General Notifications");
            notChannel.enableVibration(true);
            notChannel.enableLights(true);
            notChannel.setShowBadge(true);
             notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notChannel);
        }
    }

    private void showNotification(String title, String message, String link, int resId){
        int NOTIFICATION_ID = (int)System.currentTimeMillis();
        Intent intent = new Intent(this,
                GenericWebViewActivity.class)
                .putExtra("url", link).putExtra("isfromnotification","1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis()).setContentTitle(title)
                .setPriority(Notification.PRIORITY_MAX).setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_name).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setStyle(new Notification.BigTextStyle().bigText(message)).setContentIntent(pendingIntent);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            if (resId == 1)
            {builder.setChannelId("messages");}
            else {builder.setChannelId("notifications");}
        }
        else
        {
                if (resId == 1)
                    builder.setSound(Uri.parse(prefs.getString("sound_mnotification", "content://settings/system/notification_sound")));
                else
                    builder.setSound(Uri.parse(prefs.getString("sound_gnotification", "content://settings/system/notification_sound")));
        }

        NotificationManager notificationManager =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }

    }
    private void fetchMessageNotifications(){
        Document message;
        Log.d("notific","start2");
        try {

            Document notificationPage = Jsoup.b("https://m.facebook.com/messages")
                    .b("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                    .a("https://m.facebook.com",
                            CookieManager.getInstance().getCookie("https://m.facebook.com")).a();
            Log.d("notific","start3");
            // Strip the comment markers so the markup inside them is parsed too
             message = Jsoup.a(notificationPage.c().replace("<!--","").replace("-->",""));
            Log.d("notific","start4");
            message.b("div.aclb").e().G();

            for (int i = 0; i < messageCount; i++)
            {Log.d("notific","start5");
                Element temp = message.b("div.aclb").e();
                String title = temp.d("header").e().d("h3").e().u();
                temp.d("header").e().d("h3").e().G();
                String landingUrl = "https://m.facebook.com"+temp.d("a").e().f("href");
                showNotification(title, title,landingUrl,1);
                message.b("div.aclb").d();
            }
        }
        catch(IOException e){
            e.printStackTrace();

        }

        catch(NullPointerException e){
            e.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();

        }

    }
    private void fetchGeneralNotifications(){
        Document message;
        try {
            Document notificationPage = Jsoup.b("https://m.facebook.com/notifications.php")
                    .b("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                    .a("https://m.facebook.com",
                            CookieManager.getInstance().getCookie("https://m.facebook.com")).a();
             message = notificationPage;
            for(int i=0;i<notificationCount;i++){
                Element unreadDiv =  message.b("div#root").e().b("div.aclb").e().b("div.c").e();
                if(unreadDiv==null){ unreadDiv =  message.b("div#root").e().b("div.aclb").e().b("div._4g34").e();}
                if(unreadDiv!=null){
                    String title = unreadDiv.u();
                    if(unreadDiv.b("span.mfss.fcg")!=null)
                    {
                        title = title.replace(unreadDiv.b("span.mfss.fcg").b(),"");
                        String landingUrl = "https://m.facebook.com"+message.b("div#root").e().b("div.aclb").e().d("a").e().f("href");
                        showNotification("Fella", title,landingUrl,2);
                        message.b("div#root").e().b("div.aclb").e().G();
                    }
                }
            }
        }
        catch(IOException e){
        }

        catch(NullPointerException e){

        } catch (Exception e) {
            }

    }
    private void fetchBadgeCounts()
    {
        try {
            Document notificationPage = Jsoup.b("https://m.facebook.com/")
                    .b("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                    .a("https://m.facebook.com",
                            CookieManager.getInstance().getCookie("https://m.facebook.com")).a();
            String html = a_2.a(notificationPage.c());
            if(html.indexOf("id=\"notifications_jewel\"")>0)
            {
                // Cut out the jewel markup and close its tags so it parses on its own
                html=html.substring(html.indexOf("id=\"notifications_jewel\""));
                html=html.substring(0,html.indexOf("id=\"notifications_flyout\"" ) );
                html = "<div " + org.apache.a.a.c.a(html, "</div>")+ " > </div>"+ "</div>";
                Document message = Jsoup.c(html);
                Elements notificationText =message.b("div#notifications_jewel").e().b("div._59tf");

                if(notificationText==null)
                {message.b("div#notifications_jewel").e().b("div._2ftq");}
                if(notificationText!=null) {
                    notificationCount =Integer.parseInt(notificationText.b());
                }
            }
            
            html = a_2.a(notificationPage.c());
            if(html.indexOf("id=\"messages_jewel\"")>0)
            {
                html=html.substring(html.indexOf("id=\"messages_jewel\""));
                html=html.substring(0,html.indexOf("id=\"messages_flyout\"" ) );
                html = "<div " + org.apache.a.a.c.a(html, "</div>")+ " > </div>"+ "</div>";
                Document message = Jsoup.c(html);
                Elements notificationText =message.b("div#messages_jewel").e().b("div._59tf");

                if(notificationText==null)
                {message.b("div#messages_jewel").e().b("div._2ftq");}
                if(notificationText!=null) {
                    messageCount =Integer.parseInt(notificationText.b());
                }
            }
        }

        catch(IOException e){
        }

        catch(NullPointerException e){

        } catch (Exception e) {
        }

    }

}
