package com.zenlatec.classes;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A plain-text e-mail sent through the SMTP server in the mobile settings (Common.KCSSMTP*).
 */
public class Mail {

	private static final String TIMEOUT = "30000";	// ms, for connecting, reading and writing

	private final String[] to;
	private final String subject;
	private final String body;

	public Mail(String[] to, String subject, String body) {
		this.to = to;
		this.subject = subject;
		this.body = body;
	}

	/**
	 * Sends the mail from the settings' SMTP account. Waits until the server has taken it;
	 * false when it could not be sent.
	 */
	public boolean send() {
		final boolean[] sent = { false };
		// Android refuses network use on the main thread, where this is called from
		Thread sender = new Thread(new Runnable() {
			public void run() {
				sent[0] = send(Common.KCSSMTPUserName, Common.KCSSMTPPassword);
			}
		});
		sender.start();
		try {
			sender.join();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
		return sent[0];
	}

	/**
	 * Sends the mail from the given account on the calling thread. An empty user name sends
	 * without logging in.
	 */
	boolean send(final String userName, final String password) {
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", Common.KCSSMTPServerName);
			if (Common.KCSSMTPPort != null && Common.KCSSMTPPort.trim().length() > 0) {
				props.put("mail.smtp.port", Common.KCSSMTPPort.trim());
			}
			if (Common.KCSSMTPUseSSL) {
				props.put("mail.smtp.ssl.enable", "true");
			} else {
				// encrypts after connecting when the server offers it
				props.put("mail.smtp.starttls.enable", "true");
			}
			props.put("mail.smtp.connectiontimeout", TIMEOUT);
			props.put("mail.smtp.timeout", TIMEOUT);
			props.put("mail.smtp.writetimeout", TIMEOUT);

			boolean logIn = userName != null && userName.trim().length() > 0;
			props.put("mail.smtp.auth", String.valueOf(logIn));
			Session session = Session.getInstance(props, !logIn ? null : new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(userName, password);
				}
			});

			MimeMessage message = new MimeMessage(session);
			if (logIn) {
				message.setFrom(new InternetAddress(userName.trim()));
			} else {
				message.setFrom();
			}
			InternetAddress[] recipients = new InternetAddress[to.length];
			for (int i = 0; i < to.length; i++) {
				recipients[i] = new InternetAddress(to[i].trim());
			}
			message.setRecipients(Message.RecipientType.TO, recipients);
			message.setSubject(subject);
			message.setText(body);
			message.setSentDate(new Date());

			Transport.send(message);
			return true;
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "Mail.send", false);
			return false;
		}
	}
}
