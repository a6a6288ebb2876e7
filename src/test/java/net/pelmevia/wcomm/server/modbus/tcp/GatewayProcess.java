/*
 * Starts the Gateway main class in a child JVM that reuses this JVM's java binary, class path and
 * JNA library path, with the keys as arguments and a free port in MODBUS_TCP_PORT. The constructor
 * returns once that port accepts a loopback connection. connect then opens a Modbus TCP client
 * with a 5 s timeout, and close kills the process and waits for it, so instances belong in
 * try-with-resources.
 */
package net.pelmevia.wcomm.server.modbus.tcp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPMaster;

/**
 * Runs the README start (the Gateway main) in its own JVM on a free loopback port.
 */
public class GatewayProcess implements AutoCloseable {

    public final int port;
    private final Process process;

    public GatewayProcess(Map<String, String> env, String... keys) throws IOException, InterruptedException {
        this(new File("."), env, keys);
    }

    public GatewayProcess(File workingDirectory, Map<String, String> env, String... keys) throws IOException, InterruptedException {
        port = freePort();
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djna.library.path=" + System.getProperty("jna.library.path"),
                "-cp", System.getProperty("java.class.path"), Gateway.class.getName()));
        command.addAll(List.of(keys));
        // The relative log path is resolved against this JVM's directory, not workingDirectory, so
        // each run's output lands in target under its port number.
        ProcessBuilder builder = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true)
                .redirectOutput(new File("target/gateway-" + port + ".log"));
        builder.environment().putAll(env);
        // This is put after the caller's env so that the chosen port always wins over an env entry
        // of the same name.
        builder.environment().put("MODBUS_TCP_PORT", String.valueOf(port));
        process = builder.start();
        // Polls for up to 100 × 100 ms = 10 s; a refused connect throws IOException and waits
        // another step.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("gateway did not start");
    }

    public ModbusTCPHelper connect() throws IOException {
        ModbusTCPHelper helper = new ModbusTCPHelper(new ModbusTCPMaster.Builder().hostAddress("127.0.0.1").port(port).build());
        helper.setTimeout(5000);
        helper.connect();
        return helper;
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
