/*
 * Intent extra keys for purchase requests: the product id, its SKU type, and a flag that starts
 * the purchase.
 */
package org.ixritra.engine;

public class ConstantsPrivate {
    // One-time / subscription product id
    public static final String EXTRA_PURCHASE_PRODUCT_ID = "org.ixritra.EXTRA_PURCHASE_PRODUCT_ID";
    public static final String EXTRA_PURCHASE_SKU_TYPE = "org.ixritra.EXTRA_PURCHASE_SKU_TYPE";

    // Do purchase action
    public static final String EXTRA_ACTION_DO_PURCHASE = "org.ixritra.EXTRA_ACTION_DO_PURCHASE";
}
