package com.zalvovan;

/**
 * The outcome of an SDK call: code 0 is success; a failure carries its code, a detail code (such
 * as a server's error code) and, for a network call, the HTTP status.
 */
public class Result {

    public static final int SUCCESS = 0;

    private final String domain;
    private final int code;
    private final int detailCode;
    private final String message;
    private int httpStatusCode;

    public Result(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.detailCode = 0;
        this.message = message;
    }

    public Result(int code, String message) {
        this(code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this.domain = null;
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    public String getDomain() {
        return domain;
    }

    public int getCode() {
        return code;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public String getMessage() {
        return message;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        return "Result{domain=" + domain + ", code=" + code + ", detailCode=" + detailCode
                + ", message=" + message + ", httpStatusCode=" + httpStatusCode + "}";
    }
}
