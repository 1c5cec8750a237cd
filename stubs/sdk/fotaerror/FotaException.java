package fotaerror;

/** Stand-in for the FOTA SDK's error type (the vendor SDK is not available). */
public class FotaException extends Exception {
    public FotaException(String message) {
        super(message);
    }
}
