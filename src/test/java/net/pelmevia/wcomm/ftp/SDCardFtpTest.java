/*
 * Exercises SD-card file access on a FieldDevice that serves a temporary directory as its card.
 * The first test talks Modbus TCP directly and covers mkdir, listing, a streamed write and read of
 * seeded random bytes, rename and delete. It then checks recovery after a second client breaks a
 * transfer, and that a slice's count byte is read unsigned. The second test starts the gateway
 * with an FTP user bound to the device connection. It checks that FTP login, upload, listing,
 * download, rename and delete act on the card's files.
 */
package net.pelmevia.wcomm.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.usermanager.SaltedPasswordEncryptor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.pelmevia.wcomm.modbus.ModbusHelper;
import net.pelmevia.wcomm.modbus.ModbusPDU;
import net.pelmevia.wcomm.modbus.util.SDCardFileObject;
import net.pelmevia.wcomm.modbus.util.SDCardUtilities;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPHelper;
import net.pelmevia.wcomm.modbus.tcp.client.ModbusTCPMaster;
import net.pelmevia.wcomm.modbus.wrapper.SDCardAccessConfirmationWrapper;
import net.pelmevia.wcomm.server.modbus.tcp.GatewayProcess;
import stub.FieldDevice;

class SDCardFtpTest {

    /**
     * The fixed seed gives the same 1000 bytes on every call, so written data can be compared with
     * a later read.
     */
    private static byte[] content() {
        byte[] data = new byte[1000];
        new Random(7).nextBytes(data);
        return data;
    }

    @Test
    void sdCardOverModbus(@TempDir Path card) throws Exception {
        int port = GatewayProcess.freePort();
        Files.writeString(card.resolve("a.txt"), "a");
        try (FieldDevice device = new FieldDevice(card.toFile())) {
            device.serveTcp(port);
            ModbusHelper client = new ModbusTCPHelper(new ModbusTCPMaster.Builder().hostAddress("127.0.0.1").port(port).build());
            client.connect();

            assertTrue(SDCardUtilities.mkdir(client, "/logs"));
            List<SDCardFileObject> root = SDCardUtilities.listFiles(client, "/");
            // The listing is expected to return the file before the new directory, so entry 1 is
            // logs.
            assertEquals(List.of("a.txt", "logs"), root.stream().map(SDCardFileObject::getFileName).collect(Collectors.toList()));
            // The attribute is cast to byte so it compares equal to the byte constant AM_DIR.
            assertEquals(SDCardFileObject.AM_DIR, (byte) root.get(1).getFileAttrib());

            byte[] data = content();
            ModbusHelper.TransferFactory transfer = client.getTransferFactory();
            // The transfer thread is opened on the path first, and getOutputStream then hands out
            // the stream that feeds it; closing that stream ends the write before the status is
            // read.
            transfer.openOutputStreamThread("/logs/data.bin");
            try (OutputStream out = transfer.getOutputStream()) {
                out.write(data);
            }
            SDCardUtilities.StatusStruct status = SDCardUtilities.readFileStatus(client, "/logs/data.bin");
            assertTrue(status.isFile());
            assertEquals(data.length, status.getFileSize());
            // The read needs the file size, so readFileStatus must come before
            // openInputStreamThread.
            transfer.openInputStreamThread("/logs/data.bin", status.getFileSize());
            try (InputStream in = transfer.getInputStream()) {
                assertArrayEquals(data, in.readAllBytes());
            }

            assertTrue(SDCardUtilities.rename(client, "/logs/data.bin", "/logs/renamed.bin"));
            // Checks the rename on the card directory itself, not only through Modbus.
            assertArrayEquals(data, Files.readAllBytes(card.resolve("logs/renamed.bin")));
            assertTrue(SDCardUtilities.delete(client, "/logs/renamed.bin"));
            assertFalse(SDCardUtilities.readFileStatus(client, "/logs/renamed.bin").doesExist());
            // Deleting a file that no longer exists reports false rather than throwing.
            assertFalse(SDCardUtilities.delete(client, "/logs/renamed.bin"));

            // the device closes the file under a transfer: its slice fails, and a new transfer starts
            transfer.openOutputStreamThread("/logs/broken.bin");
            OutputStream broken = transfer.getOutputStream();
            // A second client on its own connection sends the command while the first client's
            // transfer is still open.
            ModbusHelper other = new ModbusTCPHelper(new ModbusTCPMaster.Builder().hostAddress("127.0.0.1").port(port).build());
            other.connect();
            other.sendFileNameOrDirName("", (byte) 0x08);
            try {
                // A full data-file block may fail at once or be buffered; either way, the failure
                // must surface by close.
                broken.write(new byte[ModbusHelper.MAX_SDCARD_DATA_FILE]);
            } catch (IOException failedAtOnce) {
            }
            // Gives the transfer thread time to hit the error before close is checked.
            Thread.sleep(500);
            assertThrows(IOException.class, broken::close);
            // The first client reconnects before a new transfer, and even an empty write must
            // create the file.
            client.connect();
            transfer.openOutputStreamThread("/logs/next.bin");
            transfer.getOutputStream().close();
            assertTrue(Files.exists(card.resolve("logs/next.bin")));
            client.disconnect();
        }
        // a slice read of 200 bytes: the count byte is unsigned
        byte[] slice = Arrays.copyOf(new byte[]{0x49, 6, (byte) 200}, 3 + 200);
        // A count byte of 200 is -56 when read signed; getting 200 bytes back shows it is taken as
        // 0 to 255.
        assertEquals(200, new SDCardAccessConfirmationWrapper(new ModbusPDU(slice)).getReadBytes().length);
    }

    @Test
    void ftpServerOnTheDevicesCard(@TempDir Path work) throws Exception {
        int port = GatewayProcess.freePort();
        File card = Files.createDirectory(work.resolve("card")).toFile();
        // The same connection key names the device in the user file and in the gateway's start
        // arguments.
        String key = "Ethernet/Modbus-TCP/127.0.0.1:" + port + "/@1";
        Files.createDirectory(work.resolve("conf"));
        // The password is stored in the form the server's salted encryptor produces, and the plain
        // text is used only at login.
        Files.writeString(work.resolve("conf/users.properties"), String.join("\n",
                "ftpserver.user.admin.userpassword=" + new SaltedPasswordEncryptor().encrypt("Wc-4dmin"),
                "ftpserver.user.admin.homedirectory=/",
                "ftpserver.user.admin.enableflag=true",
                "ftpserver.user.admin.writepermission=true",
                "ftpserver.user.admin.connection=" + key, ""));
        try (FieldDevice device = new FieldDevice(card); GatewayProcess gateway = new GatewayProcess(work.toFile(), Map.of(), key)) {
            device.serveTcp(port);
            FTPClient ftp = new FTPClient();
            // The gateway's FTP server is expected on port 2221.
            ftp.connect("127.0.0.1", 2221);
            assertFalse(ftp.login("admin", "wrong"));
            assertTrue(ftp.login("admin", "Wc-4dmin"));
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // Binary type keeps the random bytes unchanged, and passive mode lets the client open
            // the data connections.
            ftp.enterLocalPassiveMode();

            byte[] data = content();
            assertTrue(ftp.makeDirectory("docs"));
            assertTrue(ftp.storeFile("docs/report.bin", new ByteArrayInputStream(data)));
            assertArrayEquals(data, Files.readAllBytes(card.toPath().resolve("docs/report.bin")));
            FTPFile[] listed = ftp.listFiles("docs");
            assertEquals(1, listed.length);
            assertEquals("report.bin", listed[0].getName());
            assertEquals(data.length, listed[0].getSize());

            ByteArrayOutputStream back = new ByteArrayOutputStream();
            assertTrue(ftp.retrieveFile("docs/report.bin", back));
            assertArrayEquals(data, back.toByteArray());

            assertTrue(ftp.rename("docs/report.bin", "docs/old.bin"));
            assertTrue(ftp.deleteFile("docs/old.bin"));
            assertEquals(0, ftp.listFiles("docs").length);
            assertFalse(ftp.retrieveFile("docs/old.bin", new ByteArrayOutputStream()));
            ftp.logout();
            ftp.disconnect();
        }
    }
}
