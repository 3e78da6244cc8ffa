// Stand-in for the game's score server (a game's server is not rebuilt here): it records each
// score it receives at /score?score=N and answers with its rank among all scores so far.
// Run: java stubs/ScoreServer.java [port]   (default 8765, on this machine only)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        List<Integer> scores = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/score", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String reply;
            int status = 200;
            try {
                int score = Integer.parseInt(query.substring(query.indexOf("score=") + 6).split("&")[0]);
                synchronized (scores) {
                    scores.add(score);
                    long higher = scores.stream().filter(s -> s > score).count();
                    reply = "第" + (higher + 1) + "名 / 共" + scores.size() + "人";
                }
            } catch (RuntimeException e) {
                status = 400;
                reply = "bad score";
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }
}
