/*
 * Checked exception that carries only a message; DBConnect and InfluxDBConnect rethrow database
 * failures as this type.
 */
package common;

public class YosException extends Exception {
	public YosException(String message) {
		super(message);
	}
}
