/*
 * Stand-in for the two outside services that the library asks and that can't be had here: the
 * programme server (protobuf Programs at /programs/<day>/<pid>) and the JSON programme API
 * (/live/v2/tv-programs-data/<id>/<day>). It is not either real service: it answers from a
 * schedule file, one programme a line, "<id> <yyyyMMdd> <HH:mm> <HH:mm> <title>", times in
 * GMT+08:00. It matches on the path alone, so it also answers as a host's HTTP proxy.
 *
 * Run: EpgServer <port> <schedule file>
 */
package epgserver;

import api.live.ProgramOuterClass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpgServer {
    private static final ZoneOffset ZONE = ZoneOffset.ofHours(8);

    /**
     * Each path served, in order, so that a test can tell whether a lookup made a request.
     */
    public static final List<String> served = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("EpgServer on port " + server.getAddress().getPort() + ", schedule " + args[1]);
    }

    /**
     * Listens on the loopback address; port 0 takes a free one. The schedule is read at each
     * request, so it may change while the server runs.
     */
    public static HttpServer start(int port, Path schedule) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path);
            served.add(path);
            String[] parts = path.split("/");
            try {
                if (parts.length == 4 && parts[1].equals("programs")) {
                    ProgramOuterClass.Programs programs = ProgramOuterClass.Programs.newBuilder()
                            .setPid(parts[3])
                            .setDate(parts[2])
                            .addAllPrograms(read(schedule, parts[3], parts[2]))
                            .build();
                    send(exchange, 200, "application/x-protobuf", programs.toByteArray());
                } else if (parts.length == 6 && path.startsWith("/live/v2/tv-programs-data/")) {
                    JSONArray content = new JSONArray();
                    for (ProgramOuterClass.Program program : read(schedule, parts[4], parts[5])) {
                        content.put(new JSONObject()
                                .put("contName", program.getName())
                                .put("startTime", String.valueOf(program.getStart() * 1000L))
                                .put("endTime", String.valueOf(program.getEnd() * 1000L)));
                    }
                    JSONObject body = new JSONObject().put("program", new JSONArray().put(new JSONObject().put("content", content)));
                    send(exchange, 200, "application/json; charset=utf-8",
                            new JSONObject().put("body", body).toString().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 404, "text/plain; charset=utf-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /**
     * The programmes of one id and day, start and end in epoch seconds. An end before its start
     * falls on the next day.
     */
    private static List<ProgramOuterClass.Program> read(Path schedule, String id, String day) throws IOException {
        List<ProgramOuterClass.Program> programs = new ArrayList<>();
        for (String line : Files.readAllLines(schedule, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+", 5);
            if (fields.length == 5 && fields[0].equals(id) && fields[1].equals(day)) {
                LocalDate date = LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE);
                long start = date.atTime(LocalTime.parse(fields[2])).toEpochSecond(ZONE);
                long end = date.atTime(LocalTime.parse(fields[3])).toEpochSecond(ZONE);
                programs.add(ProgramOuterClass.Program.newBuilder()
                        .setName(fields[4])
                        .setStart((int) start)
                        .setEnd((int) (end > start ? end : end + 86400))
                        .build());
            }
        }
        return programs;
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
