package billing;

import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;

/** The parameters of one purchase flow. */
public class BillingFlowParams {

    /** The products come with a package name of their own. */
    public boolean a;
    /** Obfuscated account id ("accountId" of the buy intent). */
    public String b;
    /** Purchase token of the product that this one replaces. */
    public String c;
    /** Obfuscated profile id. */
    public String d;
    /** Proration mode of a replacement (0: none). */
    public int e;
    /** The products to buy; all of one type. */
    public ArrayList<SkuDetails> f;
    /** The flow runs in VR. */
    public boolean g;
}
