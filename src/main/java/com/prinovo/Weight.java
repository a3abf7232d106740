/*
 * Holds one scale reading filled from WeightData, without unit or timestamp.
 */
package com.prinovo;

public class Weight {

    public double netWeight;
    public double tareWeight;
    public boolean stabled;
    public boolean netFlag;
    public boolean zeroFlag;

}
