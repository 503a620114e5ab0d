package fr.zenbefen;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Stands in for the mail server of the statistics account's domain (smtp.mail.example, reached
 * by services/utils/MailSender on SMTP port 587): GreenMail on 127.0.0.1:587, keeping every
 * message it receives (getReceivedMessages); it takes any account's login. The run's hosts file (stubs/host/hosts, given by
 * -Djdk.net.hosts.file in surefire's argLine) points the name at this machine.
 * Starts and stops around each test as a JUnit rule: {@code @Rule public MailServer mail = new MailServer();}
 */
public class MailServer extends GreenMailRule {

    public MailServer() {
        super(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
    }
}
