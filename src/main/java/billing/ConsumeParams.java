package billing;

/** The parameters of a consume call. */
public class ConsumeParams {

    /** Purchase token of the product to consume. */
    public String a;
}
