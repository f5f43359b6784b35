// Stand-in for m.facebook.com: the three pages NotificationsService reads (/, /messages and
// /notifications.php), served on 127.0.0.1 from the unread counts, conversations and notifications it is given.
package facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class FacebookServer {
    private final HttpServer server;
    private int unreadMessages, unreadNotifications;
    private final StringBuilder conversations = new StringBuilder();
    private final StringBuilder notifications = new StringBuilder();

    public FacebookServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setUnread(int messages, int notifications) {
        unreadMessages = messages;
        unreadNotifications = notifications;
    }

    public void addConversation(String name, String link) {
        conversations.append("<div class=\"aclb\"><header><h3>").append(name).append("</h3></header><a href=\"")
                .append(link).append("\">Open</a></div>");
    }

    public void addNotification(String text, String link) {
        // The time label is always the fixed text Just now, unlike the real site, which shows each
        // notification's own age.
        notifications.append("<div class=\"aclb\"><a href=\"").append(link).append("\"><div class=\"c\">").append(text)
                .append(" <span class=\"mfss fcg\">Just now</span></div></a></div>");
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The request method, query and cookies are ignored, so every request is answered as if logged
     * in, whereas the real site needs a session before it shows these pages.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.equals("/")) {
            body = jewel("notifications", unreadNotifications) + jewel("messages", unreadMessages);
        } else if (path.equals("/messages")) {
            // The first box is the new message link; the conversations come in a comment, as the site sends them
            body = "<div class=\"aclb\"><a href=\"/messages/new\">New message</a></div><!--" + conversations + "-->";
        } else if (path.equals("/notifications.php")) {
            body = notifications.toString();
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] page = ("<html><body><div id=\"root\">" + body + "</div></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    // With nothing unread the jewel has no badge
    private static String jewel(String name, int count) {
        return "<div id=\"" + name + "_jewel\"><a href=\"/" + name + "\">"
                + (count > 0 ? "<div class=\"_59tf\">" + count + "</div>" : "")
                + "</a></div><div id=\"" + name + "_flyout\"></div>";
    }
}
