/*
 * Checked exception carrying only the message given at construction; getMessage returns that
 * stored string rather than Throwable's own.
 */
package com.rennetix.lib;

public class ReaderException extends Exception{
	private static final long serialVersionUID = -47858399540475800L;
	private String message;

	public ReaderException(String message){
		this.message=message;
	}
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String  getMessage() {
		return message;
	}
}
