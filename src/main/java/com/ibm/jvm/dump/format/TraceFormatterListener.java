package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.plugins.CommandPluginResponse;
import com.ibm.jvm.dump.plugins.DvTraceFmtPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.util.Vector;

/**
 * Passes what the trace formatter writes into the pipe on as command output. It
 * answers DvTraceFmtPlugin.waitFlag: 1 once it runs, and 3 once the plugin has
 * set 2 (formatting done) and the pipe is empty.
 */
public class TraceFormatterListener extends Thread {

	PipedInputStream in;
	Vector output;
	CommandPluginResponse cpr;

	public TraceFormatterListener(PipedInputStream in, Vector output, CommandPluginResponse cpr) {
		this.in = in;
		this.output = output;
		this.cpr = cpr;
	}

	public void run() {
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		DvTraceFmtPlugin.waitFlag = 1;
		try {
			while (true) {
				// A line is read only when data is waiting, so the flag is still checked while the
				// formatter is quiet.
				if (in.available() > 0 || r.ready()) {
					String line = r.readLine();
					// Null means the writing end closed the pipe.
					if (null == line) break;
					cpr.output(line);
				} else if (DvTraceFmtPlugin.waitFlag >= 2) {
					break;
				} else {
					Thread.sleep(20);
				}
			}
		} catch (IOException e) {
			cpr.output("ERROR: reading the trace formatter's output: " + e);
		} catch (InterruptedException e) {
			cpr.output("ERROR: " + e);
		}
		// 3 is set after an error as well, so a caller waiting for 3 is not left waiting.
		DvTraceFmtPlugin.waitFlag = 3;
	}
}
