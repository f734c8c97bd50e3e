/*
 * Gives every implementing class one shared SLF4J logger named "yos" through an interface
 * constant.
 */
package common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface YosLogger {
	Logger logger = LoggerFactory.getLogger("yos");
}
