/*
 * Stand-in for a Minecraft game server, which is not rebuilt here. It answers only the
 * server-list status exchange that the launcher's ping uses: it reads the handshake and the status
 * request, sends a status JSON with the player counts given at start, echoes the ping packet and
 * closes the connection.
 * Start: java -cp target/classes:target/test-classes dev.clarity.stubs.GameServerStub [port] [online] [max]
 */
package dev.clarity.stubs;

import dev.clarity.launcher.SimpleJson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class GameServerStub {
    public static void main(String[] args) throws Exception {
        ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 25565,
                args.length > 1 ? Integer.parseInt(args[1]) : 3, args.length > 2 ? Integer.parseInt(args[2]) : 100);
        System.out.println("GAME SERVER 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }

    public static ServerSocket start(int port, int online, int max) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(3000);
                    answer(new DataInputStream(client.getInputStream()), new DataOutputStream(client.getOutputStream()), online, max);
                } catch (IOException ignored) {
                }
            }
        }, "GameServerStub");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void answer(DataInputStream in, DataOutputStream out, int online, int max) throws IOException {
        // The handshake and the status request are read only by their length prefixes and then
        // discarded. No packet id or next state is checked, so a client asking to log in still
        // gets this status reply, where a real server would switch to login.
        in.readNBytes(readVarInt(in));
        in.readNBytes(readVarInt(in));
        byte[] json = SimpleJson.stringify(Map.of("version", Map.of("name", "1.21.11", "protocol", 769),
                "players", Map.of("online", online, "max", max), "description", Map.of("text", "Clarity stand-in")))
                .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream body = new DataOutputStream(packet);
        writeVarInt(body, 0x00);
        writeVarInt(body, json.length);
        body.write(json);
        writeVarInt(out, packet.size());
        out.write(packet.toByteArray());
        out.flush();
        byte[] ping = in.readNBytes(readVarInt(in));
        writeVarInt(out, ping.length);
        out.write(ping);
        out.flush();
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(DataInputStream in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("VarInt too big");
    }
}
