/*
 * Accepts SMTP sessions on loopback, one thread each, and writes each DATA body after its
 * X-Rcpt-To lines to a file named mail-<nanoTime>.eml.
 */
package mailserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the outside mail server: an SMTP receiver on loopback that keeps each message it is
 * given as DIRECTORY/mail-N.eml (the envelope recipients first, as "X-Rcpt-To:" lines).
 * Usage: java mailserver.MailServer PORT DIRECTORY
 */
public class MailServer
{
    public static void main(String[] args) throws IOException
    {
        Path dir = Paths.get(args[1]);
        Files.createDirectories(dir);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client, dir)).start();
            }
        }
    }

    private static void serve(Socket client, Path dir)
    {
        try (Socket s = client;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            StringBuilder mail = new StringBuilder();
            out.print("220 localhost stand-in SMTP\r\n");
            out.flush();
            String line;
            while ((line = in.readLine()) != null) {
                String verb = line.length() >= 4 ? line.substring(0, 4).toUpperCase() : line.toUpperCase();
                String reply = "250 OK";
                if (verb.equals("RCPT")) {
                    mail.append("X-Rcpt-To: ").append(line.substring(line.indexOf(':') + 1).trim()).append("\r\n");
                } else if (verb.equals("DATA")) {
                    out.print("354 End data with <CR><LF>.<CR><LF>\r\n");
                    out.flush();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        mail.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                    }
                    Files.write(dir.resolve("mail-" + System.nanoTime() + ".eml"), mail.toString().getBytes(StandardCharsets.UTF_8));
                    mail.setLength(0);
                } else if (verb.equals("QUIT")) {
                    out.print("221 Bye\r\n");
                    break;
                } else if (verb.equals("RSET")) {
                    mail.setLength(0);
                } else if (!verb.equals("HELO") && !verb.equals("EHLO") && !verb.equals("MAIL") && !verb.equals("NOOP")) {
                    reply = "502 Command not implemented";
                }
                out.print(reply + "\r\n");
                out.flush();
            }
        } catch (IOException e) {
            System.err.println("MailServer: " + e.getMessage());
        }
    }
}
