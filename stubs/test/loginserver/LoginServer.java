/*
 * Stand-in for the app's login server (stubs/), which can't be had here. It serves the two calls
 * that LoginFragment makes, as JSON with retCode (0 = success):
 *   POST logic/user/getVerifyCode  {zpId, phoneNumber}: makes a 4-digit code for the number and
 *                                  prints it as the SMS it would send;
 *   POST logic/user/loginByPhone   {phoneNumber, code}: accepts a login only with that code.
 * Run it with: java stubs/test/loginserver/LoginServer.java PORT
 */
package loginserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoginServer
{
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public LoginServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/logic/user/getVerifyCode", exchange -> answer(exchange,
                body -> sendCode(field(body, "phoneNumber"))));
        server.createContext("/logic/user/loginByPhone", exchange -> answer(exchange,
                body -> login(field(body, "phoneNumber"), field(body, "code"))));
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The code in the last SMS that the number was sent, as its owner reads it on the phone. */
    public String sentCode(String phoneNumber)
    {
        return codes.get(phoneNumber);
    }

    private int sendCode(String phoneNumber)
    {
        if (phoneNumber == null) {
            return 1;
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        codes.put(phoneNumber, code);
        System.out.println("SMS to " + phoneNumber + ": your verification code is " + code);
        return 0;
    }

    private int login(String phoneNumber, String code)
    {
        return phoneNumber != null && code != null && code.equals(codes.get(phoneNumber)) ? 0 : 2;
    }

    private static String field(String body, String name)
    {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}\\s]+)").matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void answer(HttpExchange exchange, ToIntFunction<String> action) throws IOException
    {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = ("{\"retCode\":" + action.applyAsInt(body) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
        }
    }

    public static void main(String[] args) throws IOException
    {
        LoginServer loginServer = new LoginServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Login server stand-in on http://127.0.0.1:" + loginServer.getPort() + "/");
    }
}
