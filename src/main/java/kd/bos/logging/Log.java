/*
 * The logging facade that BaseFacade writes through. LogFactory hands out the implementation.
 */
package kd.bos.logging;

public interface Log {

	void info(String msg);

	void debug(String msg);

	void error(String msg);
}
