// Stand-in for the Play in-app billing helper; it answers unpaid unless a test has called IabHelper.SetPaidForTest(true).
package util;

public class IabResult {
    private final int response;
    private final String message;

    /**
     * Message kept as given; the real class appends the response description.
     */
    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() { return message; }
    public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "IabResult: " + message; }
}
