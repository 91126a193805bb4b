// Stand-in for the payment server's trade query: a small HTTP server on loopback that answers
// funcode SK001 from its own table of orders, keyed "appId/mhtOrderNo" and holding tradeStatus.
// An order not in the table is unpaid (A002). It refuses a query without appId or mhtOrderNo, or
// with another funcode. Run it by itself: java -cp target/classes payserver.PayServer 8080
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {

    private final HttpServer server;
    private final Map<String, String> orders;

    /** Listens on the loopback port (0 picks a free one) and answers from the given table. */
    public PayServer(int port, Map<String, String> orders) throws IOException {
        this.orders = orders;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/query", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = answer(readForm(exchange.getRequestBody())).getBytes("UTF-8");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
    }

    /** The address that PayCache's query URL takes. */
    public String getQueryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/query";
    }

    public void stop() {
        server.stop(0);
    }

    private String answer(Map<String, String> query) throws IOException {
        String appId = query.get("appId");
        String orderNo = query.get("mhtOrderNo");
        if (!"SK001".equals(query.get("funcode"))) {
            return "errorCode=Q002&errorMsg=" + URLEncoder.encode("不支持的funcode", "UTF-8");
        }
        if (appId == null || appId.isEmpty() || orderNo == null || orderNo.isEmpty()) {
            return "errorCode=Q001&errorMsg=" + URLEncoder.encode("缺少appId或mhtOrderNo", "UTF-8");
        }
        String tradeStatus = orders.get(appId + "/" + orderNo);
        return "funcode=SK001&appId=" + URLEncoder.encode(appId, "UTF-8")
                + "&mhtOrderNo=" + URLEncoder.encode(orderNo, "UTF-8")
                + "&tradeStatus=" + (tradeStatus == null ? "A002" : tradeStatus);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(in.readAllBytes(), "UTF-8").split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                form.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        PayServer payServer = new PayServer(Integer.parseInt(args[0]), new ConcurrentHashMap<String, String>());
        System.out.println("trade query at " + payServer.getQueryUrl());
    }
}
