package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the servers the app talks to, none of which can be had here: the sign-in service,
 * the camera cloud API and, behind /ap/config, the camera's own end of AP Wi-Fi set-up. It listens
 * on 127.0.0.1 and answers from its state and the request alone:
 *
 * <pre>
 * POST /socket/login          password: a success text, or one holding "密码错误"
 * POST /api/lapp/token/get    appKey, appSecret: {"code":"200","data":{"accessToken","expireTime"}}
 * POST /api/lapp/device/info  accessToken, deviceSerial: data {deviceName, status, isEncrypt, signal}
 * POST /api/lapp/device/encrypt/off  accessToken, deviceSerial, validateCode: clears isEncrypt
 * POST /ap/config             hotspotSsid, hotspotPwd, deviceSerial, verifyCode, routerSsid, routerPwd:
 *                             404 no camera has that hotspot, 403 wrong verify code, 200 set up
 *                             (the camera joins the router and is online)
 * </pre>
 *
 * A camera's hotspot is "EZVIZ_" + serial with the password "EZVIZ_" + verify code. The cameras are
 * read at start from a file of lines "serial,verifyCode,name,signal,online,encrypted" (# starts a
 * comment). Usage: java standin.StandInService port password appKey appSecret devicesFile
 */
public class StandInService {

    private static final long TOKEN_LIFE = 7L * 24 * 60 * 60 * 1000;

    private static class Device {
        String serial, verifyCode, name, signal, routerSsid;
        int online, encrypted;
    }

    private final HttpServer server;
    private final String password, appKey, appSecret;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();

    public StandInService(int port, String password, String appKey, String appSecret, String devicesFile)
            throws IOException {
        this.password = password;
        this.appKey = appKey;
        this.appSecret = appSecret;
        for (String line : Files.readAllLines(Paths.get(devicesFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split(",");
            Device device = new Device();
            device.serial = f[0].trim();
            device.verifyCode = f[1].trim();
            device.name = f[2].trim();
            device.signal = f[3].trim();
            device.online = Integer.parseInt(f[4].trim());
            device.encrypted = Integer.parseInt(f[5].trim());
            devices.put(device.serial, device);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/socket/login", handler(form ->
                password.equals(form.get("password")) ? "登录成功" : "登录失败：密码错误"));
        server.createContext("/api/lapp/token/get", handler(this::token));
        server.createContext("/api/lapp/device/info", handler(this::deviceInfo));
        server.createContext("/api/lapp/device/encrypt/off", handler(this::encryptOff));
        server.createContext("/ap/config", handler(this::apConfig));
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInService service = new StandInService(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        System.out.println("stand-in service on http://127.0.0.1:" + service.port());
    }

    private synchronized JsonObject token(Map<String, String> form) {
        if (!appKey.equals(form.get("appKey")) || !appSecret.equals(form.get("appSecret"))) {
            return reply("401", "appKey或appSecret错误");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        long expireTime = System.currentTimeMillis() + TOKEN_LIFE;
        tokens.put(token, expireTime);
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", token);
        data.addProperty("expireTime", expireTime);
        JsonObject reply = reply("200", "操作成功");
        reply.add("data", data);
        return reply;
    }

    private synchronized JsonObject deviceInfo(Map<String, String> form) {
        Object device = device(form);
        if (!(device instanceof Device)) {
            return (JsonObject) device;
        }
        Device d = (Device) device;
        JsonObject data = new JsonObject();
        data.addProperty("deviceName", d.name);
        data.addProperty("status", d.online);
        data.addProperty("isEncrypt", d.encrypted);
        data.addProperty("signal", d.signal);
        JsonObject reply = reply("200", "操作成功");
        reply.add("data", data);
        return reply;
    }

    private synchronized JsonObject encryptOff(Map<String, String> form) {
        Object device = device(form);
        if (!(device instanceof Device)) {
            return (JsonObject) device;
        }
        Device d = (Device) device;
        if (!d.verifyCode.equals(form.get("validateCode"))) {
            return reply("403", "设备验证码错误");
        }
        d.encrypted = 0;
        return reply("200", "操作成功");
    }

    /**
     * The device the form's token and serial name, or the error reply.
     */
    private Object device(Map<String, String> form) {
        Long expireTime = tokens.get(form.get("accessToken"));
        if (expireTime == null || expireTime < System.currentTimeMillis()) {
            return reply("401", "accessToken无效或已过期");
        }
        Device d = devices.get(form.get("deviceSerial"));
        return d != null ? d : reply("404", "设备不存在");
    }

    private synchronized Integer apConfig(Map<String, String> form) {
        for (Device d : devices.values()) {
            if (("EZVIZ_" + d.serial).equals(form.get("hotspotSsid"))) {
                if (!("EZVIZ_" + d.verifyCode).equals(form.get("hotspotPwd"))
                        || !d.serial.equals(form.get("deviceSerial"))
                        || !d.verifyCode.equals(form.get("verifyCode"))) {
                    return 403;
                }
                d.routerSsid = form.get("routerSsid");
                d.online = 1;
                return 200;
            }
        }
        return 404;
    }

    private static JsonObject reply(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private interface Route {
        /**
         * A text or JSON body answered with 200, or an Integer status with an empty body.
         */
        Object answer(Map<String, String> form);
    }

    private static HttpHandler handler(Route route) {
        return exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            Object answer = route.answer(form);
            byte[] bytes = answer instanceof Integer ? new byte[0]
                    : answer.toString().getBytes(StandardCharsets.UTF_8);
            int status = answer instanceof Integer ? (Integer) answer : 200;
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        };
    }
}
