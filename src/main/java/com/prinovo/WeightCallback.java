package com.prinovo;

/**
 * Has a single method, so a lambda can implement it.
 */
public interface WeightCallback {

    // @param weight 重量
    public void callback(Weight weight, String strData);
}
