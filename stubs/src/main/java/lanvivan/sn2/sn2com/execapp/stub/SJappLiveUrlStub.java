package lanvivan.sn2.sn2com.execapp.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import lanvivan.sn2.sn2com.execapp.SJappDefConst;

/**
 * Stand-in for the SVP web application's live URL, which an SVP application launcher
 * (SJappLiveNotifier) posts its status words to. It records, per ticket, each status it is told
 * with the global session, and answers every post with the status word it is set to give
 * (LIVE at first; an empty word gives an empty answer).
 * <p>
 * Run: {@code SJappLiveUrlStub [port]}; each line read from standard input then sets the answer.
 */
public class SJappLiveUrlStub {

	private final HttpServer server;

	private final Map<String, List<String>> received = new HashMap<>();

	private volatile String answer = SJappDefConst.SVP_STS_LIVE;

	/**
	 * Starts the stand-in on a loopback port.
	 *
	 * @param port the port, 0 for a free one
	 * @throws IOException if the port cannot be bound
	 */
	public SJappLiveUrlStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** @return the live URL to give the launcher */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
	}

	/** @param word the status word to answer from now on, "" for an empty answer */
	public void setAnswer(String word) {
		answer = word;
	}

	/**
	 * @param ticket a ticket ID
	 * @return what was told under the ticket so far, each as "status globalSession"
	 */
	public synchronized List<String> getReceived(String ticket) {
		return new ArrayList<>(received.getOrDefault(ticket, List.of()));
	}

	/** Stops the stand-in. */
	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String said = params.get(SJappDefConst.SVP_APP_STS) + " " + params.get(SJappDefConst.SVP_APP_GLOBALID);
		synchronized (this) {
			received.computeIfAbsent(params.get(SJappDefConst.SVP_APP_TICKETID), k -> new ArrayList<>()).add(said);
		}
		String reply = answer;
		System.out.println("ticket " + params.get(SJappDefConst.SVP_APP_TICKETID) + ": " + said + " -> " + reply);
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * Runs the stand-in until standard input ends.
	 *
	 * @param args [port] (default 8090)
	 * @throws IOException if the port cannot be bound
	 */
	public static void main(String[] args) throws IOException {
		SJappLiveUrlStub stub = new SJappLiveUrlStub(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println("live URL: " + stub.getUrl() + " (type a status word to answer, or an empty line)");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			stub.setAnswer(line.trim());
			System.out.println("answer: \"" + line.trim() + "\"");
		}
		stub.stop();
	}
}
