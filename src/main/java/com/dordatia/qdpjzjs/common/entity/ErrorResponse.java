/*
 * Carries a numeric error code and an error message; only the code can be read back here.
 */
package com.dordatia.qdpjzjs.common.entity;

import java.io.Serializable;

/**
 * 发红包等请求的错误信息. Serializable: it is passed as the "error" Intent extra.
 */
public class ErrorResponse implements Serializable {

	/**
	 * An explicit version id, so the stream version does not depend on the computed default.
	 */
	private static final long serialVersionUID = 1L;

	private int code;
	private String error;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void setError(String error) {
		this.error = error;
	}
}
