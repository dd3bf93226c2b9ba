/*
 * Creates the Log for a class: each Log hands its records to the java.util.logging Logger named
 * after that class, with that class as the record's source (info at INFO, debug at FINE, error at
 * SEVERE).
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	public static Log getLog(Class<?> clazz) {
		final String source = clazz.getName();
		final Logger logger = Logger.getLogger(source);
		return new Log() {
			public void info(String msg) {
				logger.logp(Level.INFO, source, null, msg);
			}

			public void debug(String msg) {
				logger.logp(Level.FINE, source, null, msg);
			}

			public void error(String msg) {
				logger.logp(Level.SEVERE, source, null, msg);
			}
		};
	}
}
