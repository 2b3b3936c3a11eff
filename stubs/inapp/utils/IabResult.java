// Stand-in for the billing helper's IabResult: a response code (0 means success) and a message.
package inapp.utils;

public class IabResult {

    /** Response code the store uses for an item the user already owns. */
    static final int ITEM_ALREADY_OWNED = 7;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public boolean alreadyPurchased() {
        return response == ITEM_ALREADY_OWNED;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
