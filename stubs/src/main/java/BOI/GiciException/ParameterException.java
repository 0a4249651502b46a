/*
 * Replacement, written for this project, of BOI.GiciException.ParameterException: a wrong coding parameter.
 */
package BOI.GiciException;

public class ParameterException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParameterException(String message) {
		super(message);
	}
}
