// Stand-in for the PLM platform's checked error: its message is the error code.
package com.taltatro.corba.common;

public class VCIError extends Exception {
	private static final long serialVersionUID = 1L;

	public VCIError(String code, String[] messages) {
		super(code);
	}
}
