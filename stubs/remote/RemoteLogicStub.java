package remote;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * 替身：另一个服务的 Logic 接口 POST /logic/{name}，只在 127.0.0.1 上监听给定端口，供 remoteRun 的测试和试用
 * <p>
 * 回答 R 结构，data 为收到的 Logic 名称、参数和 from-source 请求头；参数不是 JSON 对象时 code 为 500
 */
public class RemoteLogicStub {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/logic/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject result = new JSONObject();
            try {
                JSONObject data = new JSONObject()
                        .put("logicName", exchange.getRequestURI().getPath().substring("/logic/".length()))
                        .put("params", new JSONObject(body))
                        .put("source", exchange.getRequestHeaders().getFirst("from-source"));
                result.put("code", 200).put("msg", "操作成功").put("data", data);
            } catch (JSONException e) {
                result.put("code", 500).put("msg", "参数不是 JSON 对象：" + body);
            }
            byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }
}
