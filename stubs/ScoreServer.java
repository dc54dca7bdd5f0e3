import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in, written for this project, for the game's score server that RankingCanvas reaches
 * through a WAP gateway: a small HTTP server on 127.0.0.1 that keeps the uploads in memory.
 * Start: java -cp target/classes ScoreServer 8080; start the game with -Dgateway=127.0.0.1:8080.
 *
 * upload.aspx   phone=N&str=ZZ 0*SCO_<time stamp>_<game id>_N7210_<score>_<name>_<key> -> OK
 *               (the time stamp is the phone's id; an upload beating every earlier score wins a prize)
 * download.aspx mc=<time stamp>&score=<score>&gameid=<game id> -> the reply parseRanking reads:
 *               score:|<phone's best score>:<its rank>|<rank of score>:\r\n
 *               <rank>|<name>|<score>| for the top five (one table for every game id), then
 *               \r\nP1:<prize id>|1|<text> (a prize won by this phone with this score) or P0:0|0|,
 *               \r\nR1:\r\n<activity text> (parseRanking drops the two characters after R1:).
 * sure.aspx     phone=N&id=<prize id> -> OK for a prize won, else refused
 * Bodies come unencoded, in the phone's platform encoding: read as UTF-8, else as GBK.
 */
public final class ScoreServer implements HttpHandler {
	private static final String PRIZE = "恭喜！您的成绩排名第一，获得奖品一份。请留下手机号码，客服会与您联系。";
	private static final String ACTIVITY = "上传成绩即参加抽奖：成绩超过所有玩家、排名第一的上传可获得奖品一份。";

	/** The uploads, best score first: { phone id, game id, name } and their scores. */
	private final Vector entries = new Vector();
	private final Vector scores = new Vector();
	/** "<phone id>_<score>" -> prize id. */
	private final Hashtable prizes = new Hashtable();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/scorewithprize/", new ScoreServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
		System.out.println("score server on 127.0.0.1:" + args[0]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = decode(exchange.getRequestBody());
		String reply = null;
		if (path.endsWith("/upload.aspx"))
			reply = upload(body);
		else if (path.endsWith("/download.aspx"))
			reply = download(body);
		else if (path.endsWith("/sure.aspx") && prizes.contains(new Integer(number(param(body, "id")))))
			reply = "OK";
		System.out.println(path + " " + body + (reply == null ? " -> refused" : ""));
		byte[] bytes = reply == null ? new byte[0] : reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(reply == null ? 400 : 200, reply == null ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String upload(String body) {
		int at = body.indexOf("&str=ZZ 0*SCO_");
		if (at < 0)
			return null;
		String text = body.substring(at + 14);
		String[] fields = new String[4];
		for (int i = 0; i < 4; i++) {
			int end = text.indexOf('_');
			if (end < 0)
				return null;
			fields[i] = text.substring(0, end);
			text = text.substring(end + 1);
		}
		// The name may hold '_' itself: it runs to the last '_', before the key
		int keyAt = text.lastIndexOf('_');
		int score = number(fields[3]);
		if (keyAt < 0 || score < 0)
			return null;
		if (scores.isEmpty() || score > score(0))
			prizes.put(fields[0] + "_" + score, new Integer(prizes.size() + 1));
		int i = 0;
		while (i < scores.size() && score(i) >= score)
			i++;
		// ':', '|' and line ends would break the reply's fields
		String name = text.substring(0, keyAt).replace(':', ' ').replace('|', ' ').replace('\r', ' ').replace('\n', ' ');
		entries.insertElementAt(new String[] { fields[0], fields[1], name }, i);
		scores.insertElementAt(new Integer(score), i);
		return "OK";
	}

	private String download(String body) {
		String phone = param(body, "mc");
		int best = -1;
		for (int i = entries.size() - 1; i >= 0; i--)
			if (((String[]) entries.elementAt(i))[0].equals(phone))
				best = score(i);
		int score = number(param(body, "score"));
		StringBuffer reply = new StringBuffer("score:|");
		reply.append(best < 0 ? "0" : String.valueOf(best)).append(':').append(best < 0 ? "无" : String.valueOf(rank(best)));
		reply.append('|').append(rank(score)).append(":\r\n");
		for (int i = 0; i < 5 && i < entries.size(); i++)
			reply.append(rank(score(i))).append('|').append(((String[]) entries.elementAt(i))[2]).append('|').append(score(i)).append('|');
		Object prize = prizes.get(phone + "_" + score);
		reply.append(prize == null ? "\r\nP0:0|0|" : "\r\nP1:" + prize + "|1|" + PRIZE);
		return reply.append("\r\nR1:\r\n").append(ACTIVITY).toString();
	}

	private int score(int i) {
		return ((Integer) scores.elementAt(i)).intValue();
	}

	/** 1 + the number of uploads with a higher score. */
	private int rank(int score) {
		int i = 0;
		while (i < scores.size() && score(i) > score)
			i++;
		return i + 1;
	}

	private static int number(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The value of name=value in an unencoded form body ("" when missing). */
	private static String param(String body, String name) {
		String text = "&" + body;
		int at = text.indexOf("&" + name + "=");
		if (at < 0)
			return "";
		int end = text.indexOf('&', at + 1);
		return text.substring(at + name.length() + 2, end < 0 ? text.length() : end);
	}

	private static String decode(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int read;
		while ((read = in.read(chunk)) > 0)
			buffer.write(chunk, 0, read);
		byte[] bytes = buffer.toByteArray();
		try {
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, "GBK");
		}
	}
}
