// Stand-in for the server framework's mail sender: each mail becomes a text file (From, To,
// Subject headers, a blank line, the body) in the outbox folder named by the system property
// mail.outbox.dir (default <java.io.tmpdir>/outbox/mail).
package com.adventnet.zoho;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SendMail {

    private static final Logger LOGGER = Logger.getLogger(SendMail.class.getName());
    private static final AtomicLong COUNT = new AtomicLong();

    public static boolean DO(String from, String to, String subject, String message, String encoding) {
        try {
            Path dir = Paths.get(System.getProperty("mail.outbox.dir", System.getProperty("java.io.tmpdir") + "/outbox/mail"));
            Files.createDirectories(dir);
            Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            String text = "From: " + from + "\nTo: " + to + "\nSubject: " + subject + "\n\n" + message + "\n";
            Files.write(dir.resolve(System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + ".mail"), text.getBytes(charset));
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Mail to " + to + " not written", e);
            return false;
        }
    }
}
