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

import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NotificationsService extends JobIntentService {
    private static int jobId=102;
    // m.facebook.com unless set: a run points it at a server of its own
    static String baseUrl = "https://m.facebook.com";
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

    private void showNotification(String title, String message, String link, int kind){
        int NOTIFICATION_ID = (int)System.currentTimeMillis();
        Intent intent = new Intent(this,
                GenericWebViewActivity.class)
                .putExtra("url", link).putExtra("isfromnotification","1");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis()).setContentTitle(title)
                .setPriority(Notification.PRIORITY_MAX).setContentText(message)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_name).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setStyle(new Notification.BigTextStyle().bigText(message)).setContentIntent(pendingIntent);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            if (kind == 1)
            {builder.setChannelId("messages");}
            else {builder.setChannelId("notifications");}
        }
        else
        {
                if (kind == 1)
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

            Document notificationPage = Jsoup.connect(baseUrl + "/messages")
                    .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                    .header("Cookie",
                            CookieManager.getInstance().getCookie("https://m.facebook.com")).get();
            Log.d("notific","start3");
            // Strip the comment markers so the markup inside them is parsed too
             message = Jsoup.parse(notificationPage.html().replace("<!--","").replace("-->",""));
            Log.d("notific","start4");
            message.select("div.aclb").first().remove();

            for (int i = 0; i < messageCount; i++)
            {Log.d("notific","start5");
                Element temp = message.select("div.aclb").first();
                String title = temp.getElementsByTag("header").first().getElementsByTag("h3").first().text();
                temp.getElementsByTag("header").first().getElementsByTag("h3").first().remove();
                String landingUrl = "https://m.facebook.com"+temp.getElementsByTag("a").first().attr("href");
                showNotification(title, title,landingUrl,1);
                message.select("div.aclb").first().remove();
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
        try {
            Document notificationPage = Jsoup.connect(baseUrl + "/notifications.php")
                    .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                    .header("Cookie",
                            CookieManager.getInstance().getCookie("https://m.facebook.com")).get();
            for(int i=0;i<notificationCount;i++){
                Element unreadDiv =  notificationPage.select("div#root").first().select("div.aclb").first().select("div.c").first();
                if(unreadDiv==null){ unreadDiv =  notificationPage.select("div#root").first().select("div.aclb").first().select("div._4g34").first();}
                if(unreadDiv!=null){
                    String title = unreadDiv.text();
                    if(unreadDiv.select("span.mfss.fcg")!=null)
                    {
                        title = title.replace(unreadDiv.select("span.mfss.fcg").text(),"");
                        String landingUrl = "https://m.facebook.com"+notificationPage.select("div#root").first().select("div.aclb").first().getElementsByTag("a").first().attr("href");
                        showNotification("Fella", title,landingUrl,2);
                        notificationPage.select("div#root").first().select("div.aclb").first().remove();
                    }
                }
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
    private void fetchBadgeCounts()
    {
        try {
            Document notificationPage = Jsoup.connect(baseUrl + "/")
                    .userAgent("Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36")
                    .header("Cookie",
                            CookieManager.getInstance().getCookie("https://m.facebook.com")).get();
            String html = StringEscapeUtils.unescapeHtml4(notificationPage.html());
            if(html.indexOf("id=\"notifications_jewel\"")>0)
            {
                // Cut out the jewel markup and close its tags so it parses on its own
                html=html.substring(html.indexOf("id=\"notifications_jewel\""));
                html=html.substring(0,html.indexOf("id=\"notifications_flyout\"" ) );
                html = "<div " + org.apache.commons.lang3.StringUtils.substringBeforeLast(html, "</div>")+ " > </div>"+ "</div>";
                Document message = Jsoup.parseBodyFragment(html);
                Elements notificationText =message.select("div#notifications_jewel").first().select("div._59tf");

                if(!notificationText.hasText())
                {notificationText = message.select("div#notifications_jewel").first().select("div._2ftq");}
                if(notificationText.hasText()) {
                    notificationCount =Integer.parseInt(notificationText.text());
                }
            }
            
            html = StringEscapeUtils.unescapeHtml4(notificationPage.html());
            if(html.indexOf("id=\"messages_jewel\"")>0)
            {
                html=html.substring(html.indexOf("id=\"messages_jewel\""));
                html=html.substring(0,html.indexOf("id=\"messages_flyout\"" ) );
                html = "<div " + org.apache.commons.lang3.StringUtils.substringBeforeLast(html, "</div>")+ " > </div>"+ "</div>";
                Document message = Jsoup.parseBodyFragment(html);
                Elements notificationText =message.select("div#messages_jewel").first().select("div._59tf");

                if(!notificationText.hasText())
                {notificationText = message.select("div#messages_jewel").first().select("div._2ftq");}
                if(notificationText.hasText()) {
                    messageCount =Integer.parseInt(notificationText.text());
                }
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

}
