// Stand-in for the login server behind WXInstBridge.WX_LOGIN_URL, a sign-in service that can't be had here.
// Start: java stubs/WXLoginServer.java PORT APPKEY. It listens on 127.0.0.1; the app reaches it through the JVM's
// proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=PORT), so requests carry the absolute URL.
// ckey = MD5 hex of appid+wx_appid+code+cid+platform+APPKEY: 200 and a JSON login when it matches, else 403.
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class WXLoginServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            for (String param : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] pair = param.split("=", 2);
                q.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], "utf-8"));
            }
            String signed = q.get("appid") + q.get("wx_appid") + q.get("code") + q.get("cid") + q.get("platform") + args[1];
            String ckey = "";
            try {
                ckey = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signed.getBytes("utf-8"))));
            } catch (Exception e) {
            }
            boolean ok = ckey.equals(q.get("ckey"));
            byte[] body = ("{\"code\":0,\"wx_appid\":\"" + q.get("wx_appid") + "\",\"wx_code\":\"" + q.get("code") + "\"}").getBytes("utf-8");
            System.out.println(exchange.getRequestURI() + (ok ? " -> 200" : " -> 403"));
            exchange.sendResponseHeaders(ok ? 200 : 403, ok ? body.length : -1);
            if (ok) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("login stand-in on 127.0.0.1:" + args[0]);
    }
}
