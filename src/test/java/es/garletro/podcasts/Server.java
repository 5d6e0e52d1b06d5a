/*
 * A local HTTPS server for tests that answers fixed replies registered by path and logs each
 * request it receives. The constructor makes a fresh key pair with the JDK keytool and uses it for
 * both the server and the default client socket factory. It then starts one handler for every
 * path. That handler serves ranges and can cut a body short.
 */
package es.garletro.podcasts;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A local HTTPS server for the tests, on localhost with a certificate made for it that the client
 * side trusts. An answer honours "Range: bytes=N-" with 206 while If-Range, when sent, matches its
 * ETag; cut sends that many bytes of the body, then drops the connection.
 */
final class Server implements AutoCloseable {
  /**
   * A registered reply. The handler reads its fields on each request, so a test can change etag or
   * cut after registering it.
   */
  static final class Answer {
    int status;
    String type;
    String etag;
    byte[] body;
    /**
     * -1 sends the whole body; zero or more sends only that many bytes.
     */
    int cut = -1;

    Answer(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }
  }

  /**
   * Concurrent collections, because the server's thread and the test thread both use them.
   */
  final Map<String, Answer> answers = new ConcurrentHashMap<>();
  /**
   * Each entry is the path, plus the Range and If-Range values when a range was asked for, e.g.
   * /a.mp3 bytes=100000- "v1".
   */
  final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpsServer server;

  Server() throws Exception {
    // Port 0 lets the system pick a free port, which url() reads back.
    this(0);
  }

  Server(int port) throws Exception {
    File store = File.createTempFile("onda", ".p12");
    // Only the unique name is kept, and keytool creates the store at that path.
    store.delete();
    String keytool = System.getProperty("java.home") + "/bin/keytool";
    // The certificate names localhost in both CN and SAN so hostname checks pass. waitFor blocks
    // until keytool exits.
    new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
      "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "password").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(store)) {
      keys.load(input, "password".toCharArray());
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, "password".toCharArray());
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same store serves as the trust store, so the client accepts this self-signed
    // certificate.
    trust.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    // Set process-wide, so HttpsURLConnections opened afterwards use this context by default.
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      String range = exchange.getRequestHeaders().getFirst("Range");
      String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
      requests.add(path + (range == null ? "" : " " + range + " " + ifRange));
      // Unknown paths get a 404 with an empty body.
      Answer answer = answers.getOrDefault(path, new Answer(404, "text/plain", new byte[0]));
      int status = answer.status;
      byte[] body = answer.body;
      // A 206 is sent only when a Range was asked for, the answer is a 200 with an ETag, and
      // If-Range is absent or equal to that ETag. Otherwise the full body goes out. Only the
      // digits are read, so "bytes=100000-" starts at 100000, and a 300000-byte body gets
      // Content-Range "bytes 100000-299999/300000".
      if (range != null && status == 200 && answer.etag != null && (ifRange == null || ifRange.equals(answer.etag))) {
        int from = Integer.parseInt(range.replaceAll("[^0-9]", ""));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        body = Arrays.copyOfRange(body, from, body.length);
        status = 206;
      }
      if (answer.type != null) exchange.getResponseHeaders().set("Content-Type", answer.type);
      if (answer.etag != null) exchange.getResponseHeaders().set("ETag", answer.etag);
      // -1 announces no body for an empty answer. Otherwise the full length is announced even when
      // cut sends less.
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      // Closing short of the announced length drops the connection.
      try (OutputStream output = exchange.getResponseBody()) {
        // cut counts from the start of the body actually sent, so on a ranged answer it counts
        // from the range start.
        output.write(body, 0, answer.cut >= 0 ? answer.cut : body.length);
      }
    });
    server.start();
  }

  String url(String path) {
    // Uses the bound port, so URLs hold the real port even when 0 was asked for.
    return "https://localhost:" + server.getAddress().getPort() + path;
  }

  Answer answer(String path, String type, byte[] body) {
    // Registered answers are always 200 and replace any earlier answer for the same path. The
    // Answer is returned so the test can tune it further.
    Answer answer = new Answer(200, type, body);
    answers.put(path, answer);
    return answer;
  }

  @Override
  public void close() {
    // Stops at once, with no delay for open exchanges.
    server.stop(0);
  }
}
