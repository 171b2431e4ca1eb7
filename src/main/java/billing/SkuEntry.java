package billing;

/** One product id of a product details query. */
public class SkuEntry {

    public final String sku;

    public SkuEntry(String sku) {
        this.sku = sku;
    }
}
