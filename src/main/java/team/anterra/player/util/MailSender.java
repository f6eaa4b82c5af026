/*
 * Sends a plain-text email with optional file attachments through JavaMail over SMTP, using the
 * host and port from PlayerFeatures. sendAsync is the usual entry: on a new thread it builds a
 * sender with the logs account credentials, fills recipients, sender, body and a timestamped
 * subject, attaches the file if given, sends, and then runs the callback. The class is its own
 * Authenticator, so the Session it creates asks it for the user name and password. Attachments
 * collect in one multipart, and send appends the body text to it last.
 */
package team.anterra.player.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import team.anterra.player.ApplicationBase;
import team.anterra.player.PlayerFeatures;

public class MailSender extends Authenticator {
    private String host = PlayerFeatures.getSmtpHost();
    private String port = PlayerFeatures.getLogsPort();
    /**
     * Both the SMTP port and the socket factory port come from the same logs port setting.
     */
    private String socketPort = PlayerFeatures.getLogsPort();
    private String user = "";
    private String password = "";
    private String from = "";
    private String subject = "";
    private String body = "";
    private boolean debug = false;
    private boolean smtpAuth = true;

    /**
     * Parts accumulate here across addAttachment and send, in the order they are added.
     */
    private Multipart multipart = new MimeMultipart();

    private String[] recipients;

    ReportCallback callback;

    public interface ReportCallback {
        void onComplete();
    }

    /**
     * Registers JavaMail's content handlers on the process-wide default command map so text and
     * multipart content can be written when the message is sent.
     */
    public MailSender() {
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    public MailSender(String user, String password, ReportCallback callback) {
        this();

        this.user = user;
        this.password = password;
        this.callback = callback;
    }

    /**
     * Returns at once when from is empty, and then the callback never runs. Otherwise the callback
     * runs on the worker thread after the send or after any caught exception, so it signals
     * completion, not success.
     */
    public static void sendAsync(final String from, final String[] recipients, final String subject, final String body, final File attachment, final ReportCallback callback){
        if(TextUtils.isEmpty(from))
            return;

        Log.w("ANT:GMailSender", "Prepare ...");

        new Thread(new Runnable() {
            @Override
            public void run() {
                MailSender sender = new MailSender(PlayerFeatures.getLogsEmailAddress(), PlayerFeatures.getLogsPassword(), callback);

                try {
                	Thread.sleep(300);
                    // Prefixes the subject with the current time, so "logs" becomes the formatted
                    // timestamp, a space, then "logs".
                    String subj = TimeFormatter.formatTimestamp(ApplicationBase.getCurrentTimeMillis()) + " " + subject;

                    sender.setRecipients(recipients);
                    sender.setFrom(from);
                    sender.setBody(body);
                    sender.setSubject(subj);

                    if(attachment != null){
                        // A failing attachment is only logged; the mail still goes out without it.
                        try {
                            sender.addAttachment(attachment.getAbsolutePath());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    sender.send();
                    Log.w("ANT:GMailSender", "Message sended: " + subj);

                } catch (AuthenticationFailedException e) {
                    Log.e("ANT:GMailSender", "Bad account details");

                    e.printStackTrace();
                } catch (MessagingException e) {
                    Log.e("ANT:GMailSender", "Email failed");

                    e.printStackTrace();
                } catch (Exception e) {
                	e.printStackTrace();
                    Log.e("ANT:GMailSender", "Unexpected error occured.");
                }

                if(sender.callback != null)
                    sender.callback.onComplete();
            }
        }).start();
    }

    /**
     * The Session calls this when the server requires login and gets the account passed to the
     * constructor.
     */
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(user, password);
    }

    private Properties buildProperties(){
        Properties props = new Properties();
        props.put("mail.smtp.host", host);

        if (debug) {
            props.put("mail.debug", "true");
        }

        // Logs in with the logs account when it has a password; without one the server is used
        // unauthenticated.
        if (smtpAuth && !TextUtils.isEmpty(password)) {
            props.put("mail.smtp.auth", "true");
        }

        props.put("mail.smtp.port", port);
        props.put("mail.smtp.socketFactory.port", socketPort);
        // With fallback off, JavaMail does not fall back to a plain socket if the configured
        // socket factory fails.
        props.put("mail.smtp.socketFactory.fallback", "false");

        return props;
    }

    /**
     * FileDataSource opens the file only when the message is written, so a missing file fails in
     * send, not here. The part's file name is the full path as given.
     */
    public void addAttachment(String path) throws Exception {
        BodyPart messageBodyPart = new MimeBodyPart();
        DataSource source = new FileDataSource(path);
        messageBodyPart.setDataHandler(new DataHandler(source));
        messageBodyPart.setFileName(path);

        multipart.addBodyPart(messageBodyPart);
    }

    public void setRecipients(String[] recipients){
        this.recipients = recipients;
    }

    /**
     * Sends only when user, from and at least one recipient are set; otherwise returns false
     * without contacting the server. Addresses that fail to parse and server errors surface as
     * MessagingException subclasses.
     */
    public boolean send() throws Exception {
        Properties props = buildProperties();

        if (!TextUtils.isEmpty(user) && (recipients.length > 0) && !TextUtils.isEmpty(from)) {
            Session session = Session.getInstance(props, this);

            MimeMessage msg = new MimeMessage(session);

            msg.setFrom(new InternetAddress(from));
            InternetAddress[] addressTo = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                addressTo[i] = new InternetAddress(recipients[i]);
            }
            msg.setRecipients(Message.RecipientType.TO, addressTo);

            msg.setSubject(subject);
            msg.setSentDate(new Date());

            // Replies go to the logs sender address, not to from.
            msg.setReplyTo(new Address[]{new InternetAddress(PlayerFeatures.getLogsSenderEmail())});

            // setup message body
            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setText(body);
            // Appended after any attachments, so the body text is the last part.
            multipart.addBodyPart(messageBodyPart);

            // X-Priority 1 marks the mail as highest priority for mail clients that read this
            // header.
            msg.setHeader("X-Priority", "1");

            // Put parts in message
            msg.setContent(multipart);

            // send email
            Transport.send(msg);

            return true;
        } else {
            return false;
        }
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
