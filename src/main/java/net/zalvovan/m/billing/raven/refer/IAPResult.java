/*
 * Carries a billing outcome as a response code, detail code and message, built from an IAPResponse
 * constant or from raw numbers. The int-only constructor looks its message up in IAPResponse, and
 * success means the code equals RESPONSE_OK's 0.
 */
package net.zalvovan.m.billing.raven.refer;

/**
 * The outcome of a billing call: its response code (0 is success), a detail code (such as the
 * store's own response) and a message.
 */
public class IAPResult {

    /**
     * Fixed response codes: RESPONSE_OK is 0 and the error codes run from 90101 to 90113.
     */
    public enum IAPResponse {
        RESPONSE_OK(0, "Success"),
        PARAMETER_INVALIDATE(90101, "Invalid parameter"),
        INITIALIZE_FAIL(90102, "Initialize failed"),
        MARKET_ERROR(90103, "Market error"),
        ITEM_INVALIDATE(90104, "Invalid item"),
        EXCEPTION_OCCURE(90105, "Exception occurred"),
        BILL_VERIFY_ERROR(90106, "Billing server verification failed"),
        BILL_SERVER_ERROR(90107, "Billing server error"),
        NO_SUPPORTED_API(90108, "Not supported API"),
        PURCHASE_CANCELD(90113, "Purchase cancelled");

        private final int response;
        private final String message;

        IAPResponse(int response, String message) {
            this.response = response;
            this.message = message;
        }

        public int getResponse() {
            return response;
        }

        public String getMessage() {
            return message;
        }
    }

    private final int response;
    /**
     * The only field that is not final, so it can be changed after construction through
     * setDetailCode.
     */
    private int detailCode;
    private final String message;

    public IAPResult(IAPResponse response) {
        this(response.getResponse(), response.getMessage());
    }

    /**
     * new IAPResult(90107) gets the message "Billing server error"; an unknown code gets an empty
     * message.
     */
    public IAPResult(int response) {
        this(response, messageOf(response));
    }

    public IAPResult(int response, String message) {
        this(response, 0, message);
    }

    public IAPResult(int response, int detailCode, String message) {
        this.response = response;
        this.detailCode = detailCode;
        this.message = message;
    }

    /**
     * Linear scan over the constants, returning the first match; the codes are distinct, so at
     * most one matches.
     */
    private static String messageOf(int response) {
        for (IAPResponse each : IAPResponse.values()) {
            if (each.getResponse() == response) {
                return each.getMessage();
            }
        }
        return "";
    }

    public int getResponse() {
        return response;
    }

    public int getDetailCode() {
        return detailCode;
    }

    public void setDetailCode(int detailCode) {
        this.detailCode = detailCode;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the response code counts: a non-zero detail code with response 0 is still success.
     */
    public boolean isSuccess() {
        return response == IAPResponse.RESPONSE_OK.getResponse();
    }

    @Override
    public String toString() {
        return "IAPResult{response=" + response + ", detailCode=" + detailCode + ", message=" + message + "}";
    }
}
