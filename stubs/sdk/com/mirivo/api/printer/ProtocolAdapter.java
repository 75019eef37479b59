/*
 * Stand-in for the Mirivo printer SDK's com.mirivo.api.printer.ProtocolAdapter (not served by any
 * registry): this stand-in speaks no framed protocol, so isProtocolEnabled() is false and the app
 * uses the raw Bluetooth streams; a channel is those same plain streams.
 */
package com.mirivo.api.printer;

import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {

	private final InputStream in;
	private final OutputStream out;

	public ProtocolAdapter(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	public boolean isProtocolEnabled() {
		return false;
	}

	public Channel getChannel(int channel) {
		return new Channel(in, out);
	}

	public static class Channel {

		private final InputStream in;
		private final OutputStream out;

		Channel(InputStream in, OutputStream out) {
			this.in = in;
			this.out = out;
		}

		public InputStream getInputStream() {
			return in;
		}

		public OutputStream getOutputStream() {
			return out;
		}
	}
}
