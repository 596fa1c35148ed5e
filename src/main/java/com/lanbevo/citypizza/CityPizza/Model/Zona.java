/*
 * Plain data holder; ImportoMinZona starts at 0 and the other fields at their defaults.
 */
package com.lanbevo.citypizza.CityPizza.Model;

/** A delivery zone: its extra charge and the order's minimum amount there. */
public class Zona {
    public String id;
    public String nome;
    public double extra;
    public double ImportoMinZona = 0;
}
