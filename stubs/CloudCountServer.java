// Stand-in of the cloud's count service, not the real one: java stubs/CloudCountServer.java DIR PORT
// serves GET /count on localhost:PORT with the number of files in folder DIR, counted at each request.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class CloudCountServer {

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/count", (HttpExchange exchange) -> {
			byte[] body = (dir.listFiles(File::isFile).length + "\n").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}
}
