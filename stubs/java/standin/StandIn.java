/*
 * STAND-IN: not the maker's servers. One small program standing in, on this
 * machine, for the servers that the T.O.V.A. program talks to:
 *  - the update server: GET /update/<file> serves the folder stubs/update
 *    (system property standin.update), whose version.txt names the version
 *    on offer and its installer;
 *  - the tech support endpoint: POST /support/upload stores each upload in a
 *    folder (standin.uploads) and answers what it received;
 *  - the credit order endpoint /cgi-bin/order-credits: always refuses, it
 *    sells no credits;
 *  - the local PTE service (TCP port tova.pte.port, default 7007):
 *    "GETLOG<path>" writes its log to the path, "PREPARE" prepares nothing;
 *    both answer DONE.
 * HTTP listens on standin.port, default 80 (the port ui.CreditsFrame names).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandIn {
    private final HttpServer http;
    private final ServerSocket pte;
    private final File updates;
    private final File uploads;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    public StandIn(int httpPort, int ptePort, File updates, File uploads) throws IOException {
        this.updates = updates;
        this.uploads = uploads;
        InetAddress local = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/update/", this::update);
        http.createContext("/support/upload", this::upload);
        http.createContext("/cgi-bin/order-credits", this::order);
        pte = new ServerSocket(ptePort, 0, local);
    }

    public void start() {
        http.start();
        Thread t = new Thread(this::servePTE, "PTE service");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        pte.close();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getPTEPort() {
        return pte.getLocalPort();
    }

    private void note(String line) {
        log.add(line);
        System.out.println(line);
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private void update(HttpExchange ex) throws IOException {
        File file = new File(updates, new File(ex.getRequestURI().getPath()).getName());
        note("update: " + ex.getRequestURI().getPath());
        if (file.isFile())
            answer(ex, 200, Files.readAllBytes(file.toPath()));
        else
            answer(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
    }

    private void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        uploads.mkdirs();
        File saved = File.createTempFile("upload", ".txt", uploads);
        Files.write(saved.toPath(), body);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        StringBuilder reply = new StringBuilder("Received your request (" + body.length + " bytes)");
        Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(text);
        while (m.find())
            reply.append(", file ").append(m.group(1));
        reply.append(". Stored as ").append(saved.getName()).append('.');
        note("support: " + reply);
        answer(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void order(HttpExchange ex) throws IOException {
        String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        note("order refused: " + request);
        answer(ex, 200, "refused: this stand-in server sells no credits\n".getBytes(StandardCharsets.UTF_8));
    }

    private void servePTE() {
        while (!pte.isClosed()) {
            try (Socket s = pte.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                String command = in.readLine();
                note("PTE: " + command);
                if (command == null) {
                    continue;
                } else if (command.startsWith("GETLOG")) {
                    synchronized (log) {
                        Files.write(new File(command.substring(6)).toPath(), log);
                    }
                    out.println("DONE");
                } else if (command.equals("PREPARE")) {
                    out.println("DONE");
                } else {
                    out.println("ERROR unknown command");
                }
            } catch (IOException e) {
                if (!pte.isClosed())
                    note("PTE: " + e);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StandIn s = new StandIn(Integer.getInteger("standin.port", 80), Integer.getInteger("tova.pte.port", 7007),
                new File(System.getProperty("standin.update", "stubs/update")),
                new File(System.getProperty("standin.uploads", System.getProperty("java.io.tmpdir") + "/tova-uploads")));
        s.start();
        System.out.println("Stand-in servers: HTTP on localhost:" + s.getHttpPort() + ", PTE service on localhost:" + s.getPTEPort());
    }
}
