// Stand-in for the roadside-assistance web service that RaceTransmissionService calls; not the real server.
// Serves its four PUT calls on 127.0.0.1, bodies encrypted as RaceEncrypter does it (AES, Base64 text).
// Cars and tow trucks come from stubs/race-data.txt. Start from the project's root:
//     java stubs/AssistanceServer.java <port> <key>
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.*;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AssistanceServer {

    static final String PATH = "/raceServicesMobileApps";
    static final double REACH_KM = 50, SPEED_KMH = 60;

    record Truck(double latitude, double longitude) {}

    static class Service {
        String vin, number;
        double latitude, longitude;
        Truck truck;
        long assignedAt;

        double km(Truck t) {
            return 111.2 * Math.hypot(t.latitude - latitude, (t.longitude - longitude) * Math.cos(Math.toRadians(latitude)));
        }
    }

    private final SecretKeySpec key;
    private final HttpServer http;
    private final Map<String, LocalDate> coverEnds = new HashMap<>();
    private final Map<Truck, Service> jobs = new HashMap<>();
    private final Map<String, String> phones = new HashMap<>();
    private final Map<String, Service> openByVin = new HashMap<>();
    private final Map<String, Service> byNumber = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new AssistanceServer(Integer.parseInt(args[0]), args[1]);
    }

    public AssistanceServer(int port, String key) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(UTF_8), "AES");
        for (String line : Files.readAllLines(Path.of("stubs/race-data.txt"))) {
            String[] f = line.split(" ");
            if (f[0].equals("car")) {
                coverEnds.put(f[1], LocalDate.parse(f[2]));
            } else if (f[0].equals("truck")) {
                jobs.put(new Truck(Double.parseDouble(f[1]), Double.parseDouble(f[2])), null);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH + "/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = {};
        try {
            Element in = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
                    crypt(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(exchange.getRequestBody().readAllBytes()))))
                    .getDocumentElement();
            String root = in.getTagName().replace("Input", "Output");
            String out = answer(exchange.getRequestURI().getPath().substring(PATH.length()) + " " + in.getTagName(), in);
            body = Base64.getEncoder().encode(crypt(Cipher.ENCRYPT_MODE, ("<" + root + ">" + out + "</" + root + ">").getBytes(UTF_8)));
        } catch (Exception e) {
            // a body it cannot decrypt or read, or a call it does not serve
        }
        exchange.sendResponseHeaders(body.length > 0 ? 200 : 400, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private String answer(String call, Element in) {
        String vin = text(in, "Referencia");
        switch (call) {
            case "/Acceso/registrar InputRegistrar":
                return register(vin, text(in, "TelefonoMovil"));
            case "/RaceSOS/solicitarAsistencia InputSolicitarAsistencia":
                return request(vin, in);
            case "/RaceSOS/servicioAsignado InputServicioAsignado":
                return status(openByVin.get(vin));
            case "/RaceSOS/posicionarAsistencia InputPosicionarAsistencia":
                return track(byNumber.get(text(in, "Servicio")));
            default:
                throw new IllegalArgumentException(call);
        }
    }

    private String register(String vin, String phone) {
        LocalDate end = coverEnds.get(vin);
        if (vin.isEmpty() || phone.isEmpty()) {
            return notice(1, "The VIN and the mobile phone are required");
        } else if (end == null) {
            return notice(1, "Unknown VIN " + vin);
        } else if (end.isBefore(LocalDate.now())) {
            return notice(2, "The cover of this car ended on " + end);
        }
        phones.put(vin, phone);
        return notice(0, "Registered");
    }

    private String request(String vin, Element in) {
        if (!phones.containsKey(vin)) {
            return notice(1, "This car is not registered");
        }
        Service s = openByVin.get(vin);
        if (s == null) {
            s = new Service();
            s.vin = vin;
            s.number = String.valueOf(byNumber.size() + 1);
            s.latitude = Double.parseDouble(text(in, "Latitud"));
            s.longitude = Double.parseDouble(text(in, "Longitud"));
            openByVin.put(vin, s);
            byNumber.put(s.number, s);
        }
        return notice(0, "Assistance requested: service " + s.number);
    }

    private String status(Service s) {
        String state = "Anulado";
        if (s != null && s.truck == null) {
            Optional<Truck> nearest = jobs.keySet().stream().filter(t -> jobs.get(t) == null && s.km(t) <= REACH_KM)
                    .min(Comparator.comparingDouble(s::km));
            if (nearest.isPresent()) {
                s.truck = nearest.get();
                s.assignedAt = System.currentTimeMillis();
                jobs.put(s.truck, s);
            } else if (jobs.keySet().stream().anyMatch(t -> s.km(t) <= REACH_KM)) {
                state = "Pendiente";
            } else {
                openByVin.remove(s.vin);
            }
        }
        if (s != null && s.truck != null) {
            state = "Asignado";
        }
        return "<Estado>" + state + "</Estado><Servicio>" + (s == null ? 0 : s.number) + "</Servicio>";
    }

    private String track(Service s) {
        if (s == null || s.truck == null) {
            return "<disponible>0</disponible>";
        }
        Truck t = s.truck;
        double left = s.km(t) - SPEED_KMH * (System.currentTimeMillis() - s.assignedAt) / 3_600_000;
        if (left <= 0) {
            jobs.replace(t, s, null);
            openByVin.remove(s.vin, s);
            return "<disponible>2</disponible>";
        }
        return "<disponible>1</disponible>";
    }

    private static String notice(int error, String text) {
        return "<error>" + error + "</error><textoAviso>" + text + "</textoAviso>";
    }

    private static String text(Element in, String name) {
        Node node = in.getElementsByTagName(name).item(0);
        return node == null ? "" : node.getTextContent().trim();
    }
}
