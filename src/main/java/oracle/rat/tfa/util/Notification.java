/*
 * Builds and sends one plain-text mail when the thread runs, and reads the SMTP settings from the
 * file anew on each send. The fields are set through the full constructor or the setters before
 * start(). cc and bcc can be set only through the constructor and are skipped when null. Any
 * failure, from reading the settings to sending, is logged and not thrown.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Sends one mail in its own thread through the SMTP server that internal/smtp.properties names
 * (mail session properties: mail.smtp.host, mail.smtp.port, ...). Addresses may be comma separated.
 */
public class Notification extends Thread {
  private String from;
  private String to;
  private String cc;
  private String bcc;
  private String subject;
  private String message;

  public Notification() {
  }

  public Notification(String from, String to, String cc, String bcc, String subject, String message) {
    this.from = from;
    this.to = to;
    this.cc = cc;
    this.bcc = bcc;
    this.subject = subject;
    this.message = message;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public void run() {
    // Properties.internalDir is set when the Properties class loads, which happens no later than
    // this line.
    String smtpFile = Properties.internalDir + File.separator + "smtp.properties";
    try (FileInputStream in = new FileInputStream(smtpFile)) {
      java.util.Properties smtp = new java.util.Properties();
      smtp.load(in);
      MimeMessage mail = new MimeMessage(Session.getInstance(smtp));
      mail.setFrom(new InternetAddress(from));
      // parse splits a comma-separated list into several recipients.
      mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
      if (cc != null) {
        mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
      }
      if (bcc != null) {
        mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
      }
      mail.setSubject(subject);
      mail.setText(message);
      // Transport.send connects with the host and port taken from the loaded session properties.
      Transport.send(mail);
      TFACLogger.logger.info("Notification : sent mail to " + to);
    } catch (Exception e) {
      TFACLogger.logger.error("Notification : failed to send mail to " + to + " using " + smtpFile + " : " + e.getMessage(), e);
    }
  }
}
