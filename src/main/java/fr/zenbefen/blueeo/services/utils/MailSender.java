/*
 * Builds and sends one two-part MIME mail, a UTF-8 text body followed by one attachment, over an
 * authenticated SMTP session whose host comes from the user address given at construction. The
 * session's authenticator answers with that same user and password. Any failure, from the
 * attachment to the address parsing to the send, surfaces as the thrown Exception.
 */
package fr.zenbefen.blueeo.services.utils;

import java.io.File;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends a mail with one attached file through the SMTP server of the account's domain:
 * smtp.&lt;domain of user&gt;, port 587 with STARTTLS, authenticated as user. Sending blocks, so it
 * must not run on the main thread.
 */
public class MailSender {

    private final String user;
    private final String password;

    public MailSender(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public void sendMail(String subject, String body, String from, String to, File attachment) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", "smtp." + user.substring(user.indexOf('@') + 1));
        props.put("mail.smtp.port", "587");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");

        Session session = Session.getInstance(props, new javax.mail.Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(user, password);
            }
        });

        MimeBodyPart text = new MimeBodyPart();
        text.setText(body, "UTF-8");
        MimeBodyPart file = new MimeBodyPart();
        file.attachFile(attachment);
        Multipart content = new MimeMultipart();
        content.addBodyPart(text);
        content.addBodyPart(file);

        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(from));
        // The to string may hold several comma-separated addresses; InternetAddress.parse splits
        // them, and a malformed one throws AddressException.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        message.setSubject(subject, "UTF-8");
        message.setContent(content);
        // Transport.send connects, sends the message and closes the connection within this one
        // call.
        Transport.send(message);
    }
}
