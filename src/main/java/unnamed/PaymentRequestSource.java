package unnamed;

/**
 * A request whose reply is signed with the merchant secret key, so the reply can be verified.
 */
public interface PaymentRequestSource {
    String getSecretKey();
}
