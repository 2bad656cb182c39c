import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the score board web servers that the game calls, which can't
 * be reached here. The JVM's http.proxyHost and http.proxyPort point the
 * game's HTTP at it, so requests arrive with the full URL and the path picks
 * the answer:
 * record.jsp?gameid=G&msisdn=N&score=S&name=A keeps each number's best score,
 * with its name, for each game; rank.jsp?gameid=G&msisdn=N answers the
 * number's place among the kept scores of that game (1 for the best), or
 * "System error." for a number that it holds no score for.
 * Start: java -cp target/classes ScoreBoardServer PORT
 */
public class ScoreBoardServer implements HttpHandler {

    /** Best score of each number, with the name sent with it, for each game id. */
    private final Map<String, Map<String, Entry>> boards = new HashMap<String, Map<String, Entry>>();

    private static class Entry {
        final int score;
        final String name;

        Entry(int score, String name) {
            this.score = score;
            this.name = name;
        }
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new ScoreBoardServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Score board stand-in on port " + server.getAddress().getPort());
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.endsWith("/record.jsp")) {
            answer = record(query);
        } else if (path.endsWith("/rank.jsp")) {
            answer = rank(query);
        } else {
            answer = null;
        }
        System.out.println("Score board: " + exchange.getRequestURI() + " -> " + answer);
        byte[] body = (answer == null ? "Not found." : answer).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String record(Map<String, String> query) {
        String game = query.get("gameid");
        String number = query.get("msisdn");
        String name = query.get("name");
        int score;
        try {
            score = Integer.parseInt(query.get("score"));
        } catch (NumberFormatException e) {
            return "System error.";
        }
        if (game == null || number == null || number.length() == 0 || name == null) {
            return "System error.";
        }
        Map<String, Entry> board = boards.get(game);
        if (board == null) {
            board = new HashMap<String, Entry>();
            boards.put(game, board);
        }
        Entry best = board.get(number);
        if (best == null || score > best.score) {
            board.put(number, new Entry(score, name));
        }
        return "OK";
    }

    private String rank(Map<String, String> query) {
        Map<String, Entry> board = boards.get(query.get("gameid"));
        Entry own = board == null ? null : board.get(query.get("msisdn"));
        if (own == null) {
            return "System error.";
        }
        int place = 1;
        for (Entry other : board.values()) {
            if (other.score > own.score) {
                place++;
            }
        }
        return String.valueOf(place);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
