// Stand-in for the contact endpoint http://messages.example/communication/communication.php (stubs/hosts
// points the host name at this machine): it takes the form POST, appends each message to a file and
// answers "OK" when app, mail and mesaj are all given, else an error line.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ContactEndpoint {

    /** Listens on 127.0.0.1:80 until stopped, keeping the messages in the given file. */
    public static HttpServer start(File messages) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/communication/communication.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2)
                    form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
            }
            boolean complete = Stream.of("app", "mail", "mesaj").allMatch(key -> !form.getOrDefault(key, "").isEmpty());
            if (complete)
                Files.writeString(messages.toPath(), form.get("app") + " " + form.get("mail") + ": " + form.get("mesaj") + "\n",
                        UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            byte[] reply = (complete ? "OK\n" : "Eksik alan\n").getBytes(UTF_8);
            exchange.sendResponseHeaders(complete ? 200 : 400, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }
}
