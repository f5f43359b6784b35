/*
 * Robolectric tests of the notification check against a local fake server with two unread
 * conversations and three notifications. The server's address replaces
 * NotificationsService.baseUrl before each test and is restored after. The tests follow the boot
 * broadcast to the repeating alarm and on to the queued service. They also run the service's work
 * directly and inspect what it posts: one notification per item, each opening its page in
 * GenericWebViewActivity. Either kind can be switched off, and nothing is posted when
 * notifications are off or the server cannot be reached.
 */
package zennevia.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import facebook.FacebookServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    private FacebookServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a test, so a theme colour left by an earlier MainActivity launch
        // is cleared.
        MainActivity.themeColor = null;
        server = new FacebookServer();
        server.setUnread(2, 3);
        server.addConversation("Alice", "/messages/read/?tid=1");
        server.addConversation("Bob", "/messages/read/?tid=2");
        server.addNotification("Carol liked your photo.", "/photo.php?fbid=3");
        server.addNotification("Dan commented on your post.", "/story.php?id=4");
        server.addNotification("Eve sent you a friend request.", "/friends/center/requests/");
        // baseUrl is static; tearDown puts back the mobile site's address so later tests are not
        // pointed at a stopped server.
        NotificationsService.baseUrl = server.url();
        // The session cookie the logged-in web views leave behind
        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=1");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noti_enable", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
        NotificationsService.baseUrl = "https://m.facebook.com";
    }

    @Test
    public void bootSchedulesTheAlarmAndTheAlarmEnqueuesTheService() throws Exception {
        // The interval preference is minutes held as a string: "30" becomes 30 × 60 × 1000 =
        // 1,800,000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("noti_timing", "30").commit();
        // An implicit boot broadcast, as the system sends; idling runs the receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

        // Sends the alarm's PendingIntent as the alarm would when due; the result must be a start
        // of NotificationsService.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationsService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void runPostsEachConversationAndNotificationOpeningItsLink() {
        List<Notification> posted = runService();
        // Two conversations plus three notifications.
        assertEquals(5, posted.size());
        List<String> seen = new ArrayList<>();
        for (Notification notification : posted) {
            Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(GenericWebViewActivity.class.getName(), opens.getComponent().getClassName());
            assertEquals("1", opens.getStringExtra("isfromnotification"));
            // One line per notification: channel, title, trimmed text and URL. Messages carry the
            // sender as both title and text, and notifications carry the title Fella. Every link
            // is made absolute on the real mobile site, not on the fake server's address.
            seen.add(notification.getChannelId() + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim() + " | "
                    + opens.getStringExtra("url"));
        }
        // Sorted, so the order of posting is not part of the check.
        Collections.sort(seen);
        assertEquals(List.of(
                "messages | Alice | Alice | https://m.facebook.com/messages/read/?tid=1",
                "messages | Bob | Bob | https://m.facebook.com/messages/read/?tid=2",
                "notifications | Fella | Carol liked your photo. | https://m.facebook.com/photo.php?fbid=3",
                "notifications | Fella | Dan commented on your post. | https://m.facebook.com/story.php?id=4",
                "notifications | Fella | Eve sent you a friend request. | https://m.facebook.com/friends/center/requests/"),
                seen);
    }

    @Test
    public void eachKindCanBeTurnedOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noti_msg_disable", true).commit();
        assertEquals(List.of("notifications", "notifications", "notifications"), channels(runService()));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noti_msg_disable", false)
                .putBoolean("noti_gnoti_disable", true).commit();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // The shadow keeps every notification posted in the test, so cancelAll clears the first
        // run's before the second.
        notificationManager.cancelAll();
        assertEquals(List.of("messages", "messages"), channels(runService()));
    }

    @Test
    public void noUnreadNotificationsStillPostsTheMessages() {
        server.setUnread(2, 0);
        assertEquals(List.of("messages", "messages"), channels(runService()));
    }

    @Test
    public void withNotificationsOffNothingIsFetched() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("noti_enable", false).commit();
        assertTrue(runService().isEmpty());
        // The channels are made right after the counts are fetched: none means the service never got that far
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notificationManager).getNotificationChannels().isEmpty());
    }

    @Test
    public void unreachableServerPostsNothing() throws Exception {
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the service's requests are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            NotificationsService.baseUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }
        assertTrue(runService().isEmpty());
    }

    // Runs the service on the intent the alarm's broadcast would enqueue, and returns what it posted
    private List<Notification> runService() {
        Intent intent = new Intent(BootCompletedReceiver.ACTION_CHECK);
        // onHandleWork is called directly on the test thread after create(), so the work finishes
        // before the notifications are read.
        Robolectric.buildService(NotificationsService.class, intent).create().get().onHandleWork(intent);
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        return shadowOf(notificationManager).getAllNotifications();
    }

    private static List<String> channels(List<Notification> notifications) {
        List<String> channels = new ArrayList<>();
        for (Notification notification : notifications) {
            channels.add(notification.getChannelId());
        }
        return channels;
    }
}
