/*
 * Stand-in for the bank's session service and REST services: one small HTTP server on loopback.
 * A POST to a path ending in /session with the form fields user and password signs in, answering a
 * JSON object with the user and a new random token, or 401 when a field is missing or empty. Every
 * other path is an in-memory document store: POST or PUT stores the body and its content type (201),
 * GET answers what was last stored there (200), or 404.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ServiceServer implements HttpHandler
{
    private final Map<String, String[]> m_documents = new ConcurrentHashMap<String, String[]>();
    private final SecureRandom m_random = new SecureRandom();

    public static void main(String[] p_args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(p_args[0]));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int p_port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), p_port), 0);
        server.createContext("/", new ServiceServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange p_exchange) throws IOException
    {
        String method = p_exchange.getRequestMethod();
        String path = p_exchange.getRequestURI().getPath();
        String body = new String(readAll(p_exchange.getRequestBody()), "UTF-8");
        if ("POST".equals(method) && path.endsWith("/session"))
        {
            Map<String, String> fields = new HashMap<String, String>();
            for (String field : body.split("&"))
            {
                int equals = field.indexOf('=');
                if (equals > 0)
                {
                    fields.put(URLDecoder.decode(field.substring(0, equals), "UTF-8"), URLDecoder.decode(field.substring(equals + 1), "UTF-8"));
                }
            }
            String user = fields.get("user");
            String password = fields.get("password");
            if (user == null || user.isEmpty() || password == null || password.isEmpty())
            {
                respond(p_exchange, 401, "application/json", new JSONObject().put("error", "user and password are required").toString());
            }
            else
            {
                String token = String.format("%032x", new BigInteger(1, m_random.generateSeed(16)));
                respond(p_exchange, 200, "application/json", new JSONObject().put("user", user).put("token", token).toString());
            }
        }
        else if ("POST".equals(method) || "PUT".equals(method))
        {
            String contentType = p_exchange.getRequestHeaders().getFirst("Content-Type");
            m_documents.put(path, new String[] { contentType, body });
            respond(p_exchange, 201, contentType, body);
        }
        else if ("GET".equals(method) && m_documents.containsKey(path))
        {
            String[] document = m_documents.get(path);
            respond(p_exchange, 200, document[0], document[1]);
        }
        else
        {
            respond(p_exchange, "GET".equals(method) ? 404 : 405, "text/plain", method + " " + path + ": nothing here");
        }
    }

    private static void respond(HttpExchange p_exchange, int p_status, String p_contentType, String p_body) throws IOException
    {
        byte[] bytes = p_body.getBytes("UTF-8");
        if (p_contentType != null)
        {
            p_exchange.getResponseHeaders().set("Content-Type", p_contentType);
        }
        p_exchange.sendResponseHeaders(p_status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = p_exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream p_in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read = p_in.read(buffer); read >= 0; read = p_in.read(buffer))
        {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
